/*
 * Turns a map sheet number into a MapNumber. It first checks the 1:1,000,000 prefix, then
 * optionally narrows that cell by a scale code followed by a row and a column. For a valid number
 * it fills the extent, a WKT polygon and the projection zone. The SCALES table, searched by
 * findScale, gives each scale's denominator, subdivision count and digit width, and parseNumber
 * accepts only non-empty digit strings. Any failed check returns early with only mapNo set, so
 * valid stays false and no extent or geometry is filled.
 */
package com.garralin.adf.dms.common.util;

import com.garralin.adf.dms.common.dto.MapNumber;

import java.util.Locale;

/**
 * 国家基本比例尺地形图图幅编号（GB/T 13989）解析：由图幅号求比例尺、经纬度范围（CGCS2000 经纬度，4490）
 * 与高斯-克吕格投影分带。
 * 1:100万图幅号为 行号字母（A-V，自赤道起每4°一行）+ 两位列号（1-60，自180°W起每6°一列），如 J50；
 * 更大比例尺在其后加 比例尺代码 + 行号 + 列号（行自北向南、列自西向东，自1起），
 * B-H（1:50万-1:5000）与 I（1:2000）各为3位行号、3位列号，J、K（1:1000、1:500）各为4位。
 * 1:2.5万及更小比例尺按6°分带，1:1万及更大比例尺按3°分带。不合规的图幅号得到 valid 为 false 的结果。
 */
public class MapIDUtil {

    /**
     * 比例尺代码、分母、每个1:100万图幅内的行（列）数、行列号位数
     */
    private static final Object[][] SCALES = {
            {'B', 500000, 2, 3},
            {'C', 250000, 4, 3},
            {'D', 100000, 12, 3},
            {'E', 50000, 24, 3},
            {'F', 25000, 48, 3},
            {'G', 10000, 96, 3},
            {'H', 5000, 192, 3},
            {'I', 2000, 576, 3},
            {'J', 1000, 1152, 4},
            {'K', 500, 2304, 4},
    };

    public static MapNumber getMapNumber(String mapNo) {
        MapNumber mapNumber = new MapNumber();
        // mapNo is stored before any check and without trimming, so even an invalid result carries
        // the caller's exact text.
        mapNumber.setMapNo(mapNo);
        if (mapNo == null) {
            return mapNumber;
        }
        // Trimming and locale-neutral upper-casing let " j50d010010 " parse the same as J50D010010
        // under any default locale.
        String code = mapNo.trim().toUpperCase(Locale.ROOT);
        if (code.length() < 3) {
            return mapNumber;
        }
        char rowLetter = code.charAt(0);
        // Characters 1 and 2 must both be digits: "J5" already failed the length check, and "J5A"
        // gives null here.
        Integer column = parseNumber(code.substring(1, 3));
        if (rowLetter < 'A' || rowLetter > 'V' || column == null || column < 1 || column > 60) {
            return mapNumber;
        }
        // 1:100万图幅的西南角
        double west = (column - 31) * 6.0;
        // Row letter A is the band 0°-4°N, so J (index 9) starts at 36°. Column 31 begins at 0°,
        // so column 50 gives west = (50-31)*6 = 114°.
        double south = (rowLetter - 'A') * 4.0;
        double width = 6.0;
        double height = 4.0;
        int scale = 1000000;
        // xMin and yMax track the northwest corner, because sub-sheet rows are counted from the
        // north edge.
        double xMin = west;
        double yMax = south + height;
        if (code.length() > 3) {
            Object[] scaleInfo = findScale(code.charAt(3));
            if (scaleInfo == null) {
                return mapNumber;
            }
            int count = (Integer) scaleInfo[2];
            int digits = (Integer) scaleInfo[3];
            // Total length is prefix 3 + code 1 + two number fields: 10 for B-I and 12 for J and
            // K, so "J50E01001" (9) is refused.
            if (code.length() != 4 + digits * 2) {
                return mapNumber;
            }
            Integer row = parseNumber(code.substring(4, 4 + digits));
            Integer col = parseNumber(code.substring(4 + digits));
            // Both numbers must lie in 1..count; for B the count is 2, so "J50B003001" fails on
            // row 3.
            if (row == null || col == null || row < 1 || row > count || col < 1 || col > count) {
                return mapNumber;
            }
            scale = (Integer) scaleInfo[1];
            // Worked example, D row 10 col 10: count is 12, so width = 0.5 and height = 1/3. That
            // gives xMin = 114 + 9*0.5 = 118.5 and yMax = 40 - 9/3 = 37.
            width = 6.0 / count;
            height = 4.0 / count;
            xMin = west + (col - 1) * width;
            yMax = south + 4.0 - (row - 1) * height;
        }
        double xMax = xMin + width;
        double yMin = yMax - height;

        mapNumber.setScale(scale);
        mapNumber.setxMin(xMin);
        mapNumber.setxMax(xMax);
        mapNumber.setyMin(yMin);
        mapNumber.setyMax(yMax);
        // The ring runs counter-clockwise from the southwest corner and repeats it at the end to
        // close. %s prints each double via Double.toString, giving values such as "114.0".
        mapNumber.setGeometry(String.format("POLYGON((%s %s,%s %s,%s %s,%s %s,%s %s))",
                xMin, yMin, xMax, yMin, xMax, yMax, xMin, yMax, xMin, yMin));

        // 按图幅中心经度分带：6°带号 = floor(经度/6)+1，中央经线 = 带号*6-3；3°带号 = round(经度/3)，中央经线 = 带号*3
        double centerLongitude = (xMin + xMax) / 2;
        // 1:25,000 and every smaller scale (larger denominator) take 6° zones; J50 has centre 117,
        // so zone = floor(19.5)+1 = 20 and the meridian is 117.
        if (scale >= 25000) {
            int zone = (int) Math.floor(centerLongitude / 6) + 1;
            mapNumber.setZoneWidth(6);
            mapNumber.setZoneNumber(zone);
            mapNumber.setCentroidLongitude(zone * 6 - 3);
        } else {
            // floor((c+1.5)/3) rounds c/3 to the nearest integer. For J50H001192, c ≈ 119.984,
            // giving floor(40.49) = 40 and a meridian of 120.
            int zone = (int) Math.floor((centerLongitude + 1.5) / 3);
            mapNumber.setZoneWidth(3);
            mapNumber.setZoneNumber(zone);
            mapNumber.setCentroidLongitude(zone * 3);
        }
        mapNumber.setValid(true);
        return mapNumber;
    }

    private static Object[] findScale(char scaleCode) {
        for (Object[] scaleInfo : SCALES) {
            // The Character is unboxed, so this compares char values rather than object identity.
            if ((Character) scaleInfo[0] == scaleCode) {
                return scaleInfo;
            }
        }
        return null;
    }

    private static Integer parseNumber(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return null;
            }
        }
        // An empty field gives null instead of letting Integer.valueOf throw. A non-digit such as
        // the A in "J50E0A1001" was already turned away by the loop.
        return text.isEmpty() ? null : Integer.valueOf(text);
    }
}
