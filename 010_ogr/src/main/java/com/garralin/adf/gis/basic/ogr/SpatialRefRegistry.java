/*
 * Builds a table of coordinate-system codes from pipe-separated text lines and matches a spatial
 * reference against it by its proj4 parameters. A static initializer first loads the built-in
 * classpath file "spatial_ref.txt" and then an optional custom file whose entries replace built-in
 * ones with the same code. All loaded entries live in the shared static map keyed by the code's
 * text. matchCode turns the given reference into proj4, parses it into ProjParams, and returns the
 * code of the last entry whose parameters compare equal, or 0 when there is none.
 */
package com.garralin.adf.gis.basic.ogr;

import com.garralin.adf.gis.basic.LicChecker;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.atlas.license.authorize.LicenseCheck;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 空间参考项列表
 */
class SpatialRefRegistry {
    /**
     * 投影参数
     */
    ProjParams params;

    /**
     * 坐标系代码
     */
    int code;

    /**
     * 别名
     */
    String alias;

    /**
     * 名称
     */
    String name;

    /**
     * Shared by every static method here; matchCode uses it for its warnings and errors.
     */
    private static final Logger log = LoggerFactory.getLogger(OgrSpatialReference.class);

    /**
     * 条目集合
     */
    static final Map<String, SpatialRefRegistry> entries = new LinkedHashMap<>();

    static {
        // The license check and both loads run once, at class initialization, while holding the
        // lock on LicenseCheck.class.
        synchronized (LicenseCheck.class) {
            LicenseCheck.isValid(LicChecker.EnumModule.modGIS.value);
            // A missing built-in resource gives a null stream; the InputStreamReader constructor
            // then fails, and loadEntries's own catch reports it, so initialization still
            // completes.
            try {
                // 按行读取。忽略空行和注释行（以#开头）
                loadEntries(SpatialRefRegistry.class.getClassLoader().getResourceAsStream("spatial_ref.txt"));
                // 如果存在自定义投影参考系，需要读取、并且覆盖内置投影参考系
                String pathCustom = "spatial_ref_custom.txt";

                // The custom file is looked for in the working directory first, then in the
                // "config" subdirectory, and last on the classpath.
                InputStream stream;
                if (new File(pathCustom).exists()) {
                    stream = new FileInputStream(pathCustom);
                } else if (new File("config", pathCustom).exists()) {
                    stream = new FileInputStream(new File("config", pathCustom));
                } else {
                    stream = SpatialRefRegistry.class.getClassLoader().getResourceAsStream(pathCustom);
                }
                // Runs after the built-in load, so a custom line with an existing code replaces
                // that entry. The map keeps the key's original position, so the order of the
                // matchCode scan does not change.
                loadEntries(stream);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each line has the form code|name|proj4|alias, and the alias is optional. A line that fails
     * to parse is printed and skipped, and the remaining lines are still read.
     */
    private static void loadEntries(InputStream inputStream) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line = reader.readLine();
            while (line != null) {
                String text = line.trim();
                // 空行跳过去
                if (text.length() > 0) {
                    // 按竖线分割：代码、名称、参数、别名（可选）
                    String[] fields = text.split("\\Q|\\E");
                    // 注释行，跳过
                    if (!fields[0].startsWith("#")) {
                        try {
                            // A line with fewer than three fields, or a code that is not an
                            // integer, throws here. For example, "4326|WGS 84" fails at fields[2],
                            // so the entry is never stored.
                            SpatialRefRegistry c = new SpatialRefRegistry();
                            c.code = Integer.parseInt(fields[0]);
                            c.name = fields[1];
                            c.alias = fields.length > 3 ? fields[3] : null;
                            // 投影参数提取为字段
                            c.params = new ProjParams(fields[2]);
                            // Keyed by the parsed number, so "04326" and "4326" both end up under
                            // "4326".
                            entries.put(String.valueOf(c.code), c);
                        } catch (Exception e) {
                            System.out.println("Error: " + text);
                            e.printStackTrace();
                        }
                    }
                }
                line = reader.readLine();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Also closes the raw stream when the reader was never built; the null check covers a
            // resource that was not found.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 从已有字典中，匹配一个和指定WKT坐标系统一致的代码
     */
    public static int matchCode(ISpatialReferenceSystem sr0) {
        // The WKT text is read before the try only so that each log message can include it.
        String wkt = sr0.getWkt();
        try {
            // 使用proj4格式进行比较
            String proj4 = sr0.exportToProj4().trim();
            ProjParams params0 = new ProjParams(proj4);

            // 查找参数一致的条目，匹配到多个时取最后一个
            int result = 0;
            // Counts matches so that zero matches and duplicate matches are logged differently.
            // The result still comes from the last match in map order.
            int found = 0;
            for (SpatialRefRegistry c : entries.values()) {
                if (c.params.equals(params0)) {
                    found++;
                    result = c.code;
                }
            }

            if (found == 0) {
                log.warn("\u672a\u5339\u914d\u5230\u5750\u6807\u53c2\u8003\u7cfb\uff1a" + wkt);
            } else if (found > 1) {
                log.warn("\u5339\u914d\u5230\u591a\u4e2a\u5750\u6807\u53c2\u8003\u7cfb\uff1a" + wkt);
            }
            // Returns 0 when nothing matched, the same value as on failure, so callers cannot tell
            // the two cases apart.
            return result;
        } catch (Exception e) {
            // Any exception, including a null proj4 export or a number field that does not parse,
            // is logged and mapped to 0.
            log.error("\u5339\u914d\u5750\u6807\u53c2\u8003\u7cfb\uff1a" + wkt, e);
            return 0;
        }
    }

    /**
     * Holds a proj4 string, its raw text, and the selected +key=value parameters parsed as text or
     * Double. Keys that are not listed below are ignored.
     */
    static class ProjParams {
        public String proj4;

        public String projection;
        public Double semiMajor;
        public Double semiMinor;
        public String axis;
        public String datum;
        public String ellipsoid;
        public Double scaleFactor;
        public Double latOrigin;
        public Double latTrueScale;
        public Double lonOrigin;
        public String towgs84;
        public String units;
        public Double falseEasting;
        public Double falseNorthing;
        public String zone;

        public ProjParams(String proj4_) {
            proj4 = proj4_;

            // Runs of spaces give empty items, which are dropped because they do not start with
            // "+".
            String[] items = proj4.split(" ");
            for (String item : items) {
                if (item.startsWith("+")) {
                    // The limit of 2 keeps any later "=" inside the value. Flag items such as
                    // "+no_defs" have no "=", give a single part, and are skipped.
                    String[] kv = item.substring(1).split("=", 2);
                    if (kv.length == 2) {
                        String k = kv[0], v = kv[1];
                        switch (k) {
                            case "proj":
                                projection = v;
                                break;
                            case "a":
                                semiMajor = Double.valueOf(v);
                                break;
                            case "b":
                                semiMinor = Double.valueOf(v);
                                break;
                            case "axis":
                                axis = v;
                                break;
                            case "datum":
                                datum = v;
                                break;
                            case "ellps":
                                ellipsoid = v;
                                break;
                            case "k":
                            case "k_0":
                                // "k" and "k_0" both fill the scale factor, so whichever of them
                                // appears later wins.
                                scaleFactor = Double.valueOf(v);
                                break;
                            case "lat_0":
                                latOrigin = Double.valueOf(v);
                                break;
                            case "lat_ts":
                                latTrueScale = Double.valueOf(v);
                                break;
                            case "lon_0":
                                lonOrigin = Double.valueOf(v);
                                break;
                            case "towgs84":
                                towgs84 = v;
                                break;
                            case "units":
                                units = v;
                                break;
                            case "x_0":
                                falseEasting = Double.valueOf(v);
                                break;
                            case "y_0":
                                falseNorthing = Double.valueOf(v);
                                break;
                            case "zone":
                                zone = v;
                                break;
                        }
                    }
                }
            }
        }

        @Override
        public boolean equals(Object obj) {
            // hashCode is not overridden alongside this method.
            if (!(obj instanceof ProjParams)) {
                return false;
            }
            ProjParams p = (ProjParams) obj;

            // 如果proj4完全一样，直接可以判断为一致
            if (proj4.equals(p.proj4)) {
                // Identical raw text is a fast path. Otherwise only the parsed fields decide, so
                // "+proj=longlat +datum=WGS84 +no_defs" equals "+datum=WGS84 +proj=longlat",
                // because order and ignored flags do not matter.
                return true;
            }

            // Numbers compare by value after parsing, so "+k=1" equals "+k=1.0". The comparison
            // has no tolerance, so 0.9996 differs from 0.99960001.
            return sameText(projection, p.projection) &&
                    sameValue(semiMajor, p.semiMajor) &&
                    sameValue(semiMinor, p.semiMinor) &&
                    sameText(axis, p.axis) &&
                    sameText(datum, p.datum) &&
                    sameText(ellipsoid, p.ellipsoid) &&
                    sameValue(scaleFactor, p.scaleFactor) &&
                    sameValue(latOrigin, p.latOrigin) &&
                    sameValue(latTrueScale, p.latTrueScale) &&
                    sameValue(lonOrigin, p.lonOrigin) &&
                    sameText(towgs84, p.towgs84) &&
                    sameText(units, p.units) &&
                    sameValue(falseEasting, p.falseEasting) &&
                    sameValue(falseNorthing, p.falseNorthing) &&
                    sameText(zone, p.zone);
        }

        /**
         * 比较两个文本是否一模一样
         */
        private boolean sameText(String a, String b) {
            // Both null counts as equal, meaning a key absent from both strings. An absent key
            // never matches a present one.
            if (a == null && b == null) {
                return true;
            } else if (a == null || b == null) {
                return false;
            } else {
                return a.equals(b);
            }
        }

        /**
         * 比较二值是否一模一样（不考虑精度）
         */
        private boolean sameValue(Double a, Double b) {
            // Double.equals treats NaN as equal to NaN and 0.0 as different from -0.0, unlike the
            // == operator.
            if (a == null && b == null) {
                return true;
            } else if (a == null || b == null) {
                return false;
            } else {
                return a.equals(b);
            }
        }

    }
}
