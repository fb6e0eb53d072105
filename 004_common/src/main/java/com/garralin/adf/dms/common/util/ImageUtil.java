/*
 * Helpers that sniff an image format from its leading bytes, wrap image bytes in a base64 data
 * URI, look for fully transparent pixels, and overlay one image on another. toBase64DataUri calls
 * getImageType when no type is given, and getImageType reads its hex through bytesToHex. The two
 * pixel methods read through getPixel, which returns 0 for coordinates outside the image.
 */
package com.garralin.adf.dms.common.util;

import java.awt.image.BufferedImage;
import java.util.Base64;
import java.util.stream.IntStream;

import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;

public class ImageUtil {
	public static String toBase64DataUri(byte[] imageBytes,String imageType) {
		// An empty type is sniffed from the bytes first, and "png" is used when sniffing finds
		// nothing.
		if(StringUtil.isEmpty(imageType)) {
			imageType=getImageType(imageBytes);
			if(StringUtil.isEmpty(imageType)) {
				imageType="png";
			}
		}
		// The type is looked up as a file extension, and an unknown one falls back to image/png;
		// for example "jpg" gives a prefix of "data:image/jpeg;base64,".
		MediaType mediaType = MediaTypeFactory.getMediaType("."+imageType).orElse(MediaType.IMAGE_PNG);
        String contentType = mediaType.toString();
		String base64Str = Base64.getEncoder().encodeToString(imageBytes);
		base64Str = "data:"+ contentType +";base64," + base64Str;
		return base64Str;
	}

	
	/**
	 * Compares the lowercase hex of at most the first eight bytes with fixed prefixes, in order;
	 * an empty or unmatched array returns null.
	 */
	public static String getImageType(byte[] imageBytes) {
		String typeHexStr = bytesToHex(imageBytes,8);
		if (typeHexStr.startsWith("ffd8ff")) {
			return "jpg";
		} else if (typeHexStr.startsWith("89504e47")) {
			return "png";
		} else if (typeHexStr.startsWith("4749463837") || typeHexStr.startsWith("4749463839")) {
			return "gif";
		} else if (typeHexStr.startsWith("424d")) {
			return "bmp";
		} else if (typeHexStr.startsWith("0000010001002020")) {
			return "ico";
		} else if (typeHexStr.startsWith("3c73766720")) {
			return "svg";
		} else if (typeHexStr.startsWith("52494646")) {
			return "webp";
		}
		return null;
	}
	
	/**
	 * Walks every pixel row by row, not only the border, and stops at the first one whose alpha
	 * byte is 0.
	 */
	public static boolean hasTransparentBounds(BufferedImage source) {
        for (int y = 0; y < source.getHeight(); y++) {
            for (int x = 0; x < source.getWidth(); x++) {
                int pixel = getPixel(source, x, y);
                int alpha = (pixel >> 24) & 0xFF;
                if(alpha==0) {
                	return true;
                }
            }
        }
        return false;
	}

	/**
	 * Mismatched height or width throws before any new image is allocated.
	 */
	public static BufferedImage combineImage(BufferedImage updateImage, BufferedImage sourceImage) {
        if(updateImage.getHeight()!=sourceImage.getHeight()) {
        	throw new RuntimeException("图片高度不一致！");
        }
        if(updateImage.getWidth()!=sourceImage.getWidth()) {
        	throw new RuntimeException("图片宽度不一致！");
        }
        int width = sourceImage.getWidth();
        int height = sourceImage.getHeight();

        // Create a new ARGB image of the same size
        BufferedImage mergedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        // Take the update pixel unless it is fully transparent, then fall back to the source pixel
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sourcePixel = getPixel(sourceImage, x, y);
                int updatePixel = getPixel(updateImage, x, y);
                int alpha = (updatePixel >> 24) & 0xFF;
                // Only alpha exactly 0 falls back to the source, so a partly transparent update
                // pixel replaces the source pixel without blending.
                if(alpha==0) {
                	mergedImage.setRGB(x, y, sourcePixel);
                }else {
                	mergedImage.setRGB(x, y, updatePixel);
                }
            }
        }

        return mergedImage;
	} 
    
	private static String bytesToHex(byte[] bytes, int lenth) {
		StringBuilder builder = new StringBuilder();
		IntStream.range(0, Math.min(bytes.length, lenth)).forEach(i -> {
			// Masking with 0xFF stops sign extension, so byte -1 becomes "ff"; single digits are
			// padded, so 10 becomes "0a".
			String hex = Integer.toHexString(bytes[i] & 0xFF);
			if (hex.length() == 1) {
				hex = "0".concat(hex);
			}
			builder.append(hex);
		});
		return builder.toString().toLowerCase();
	}

    private static int getPixel(BufferedImage image, int x, int y) {
        // Make sure the pixel coordinates are within the image bounds
        if (x >= 0 && x < image.getWidth() && y >= 0 && y < image.getHeight()) {
            return image.getRGB(x, y);
        }
        return 0;
    }
}
