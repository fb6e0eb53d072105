/*
 * Builds small PNG byte arrays and TileData values for the tile store tests. The seed picks the
 * colour, so tests can compare bytes from different seeds to see which write was kept.
 */
package com.garralin.adf.gis.tile;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * Small PNG tiles and TileData for the tile store tests.
 */
public final class TileTestData {

    /**
     * A 4 x 4 PNG in one colour, so different seeds give different bytes
     */
    public static byte[] png(int seed) {
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                // Each channel is the seed times a constant mod 256: seed 1 gives (37, 91, 13),
                // and seed 2 gives (74, 182, 26). A negative seed gives a negative channel, which
                // Color rejects.
                image.setRGB(x, y, new Color(seed * 37 % 256, seed * 91 % 256, seed * 13 % 256).getRGB());
            }
        }
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static TileData tile(int level, int row, int col, byte[] data) {
        TileData tile = new TileData();
        tile.setLevel(level);
        tile.setRow(row);
        tile.setCol(col);
        // The format is always png, so file stores write these tiles with the png extension.
        tile.setFormat("png");
        tile.setData(data);
        return tile;
    }

    private TileTestData() {
    }
}
