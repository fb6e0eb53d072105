/*
 * Loads SRID definitions when the class is initialised, into a map keyed by SRID string. Each
 * entry holds an authority, an optional WKT and parsed proj4 parameters. The bundled
 * spatial_ref.txt is read first. spatial_ref_custom.txt is read next, from the working directory,
 * else config/, else the classpath, and its entries replace bundled ones with the same SRID. Each
 * line has the form "srid|authority|proj4[|wkt]"; blank lines and lines starting with '#' are
 * skipped. findSrid maps a spatial reference back to an SRID by comparing its proj4 parameters
 * with every entry, using Proj4Parameters.equals.
 */
package com.garralin.adf.gis.basic.envelope;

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
 * 当前所有坐标系的注册表
 */
class SpatialReferenceRegistry{
    private  static final Logger log = LoggerFactory.getLogger(GdalSpatialReference.class);
    /**
     * Insertion-ordered, so findSrid and the WKT lookup in ProjSpatialReference iterate entries in
     * file order.
     */
    final static Map<String, SpatialReferenceRegistry> registry;
    static {
        registry=  new LinkedHashMap<>();

        synchronized (LicenseCheck.class) {
            LicenseCheck.isValid(LicChecker.EnumModule.modGIS.value);
            // A missing bundled resource makes loadEntries print an exception and load nothing,
            // and the custom file is still tried. Any exception here is printed, entries already
            // loaded are kept, and class initialisation still completes.
            try {
                InputStream resourceStream = SpatialReferenceRegistry.class.getClassLoader().getResourceAsStream("spatial_ref.txt");
                loadEntries(resourceStream);

                String registryFileName = "spatial_ref_custom.txt";
                InputStream inputStream;
                //优先读取程序目录下的坐标系注册文件
                if(new File(registryFileName).exists())
                    inputStream = new FileInputStream(registryFileName);
                else if(new File("config", registryFileName).exists())
                    inputStream = new FileInputStream(new File("config", registryFileName));
                else
                    inputStream = SpatialReferenceRegistry.class.getClassLoader().getResourceAsStream(registryFileName);
                loadEntries(inputStream);
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }

    private static void loadEntries(InputStream inputStream) {
        // Decoded with the platform default charset.
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line = bufferedReader.readLine();
            while (line != null) {
                line = line.trim();
                if (line.length() > 0) {
                    // \Q|\E quotes the pipe so it splits literally. "4326|EPSG|+proj=longlat
                    // +datum=WGS84|GEOGCS[...]" gives four fields. Trailing empty fields are
                    // dropped, so "x|y|z|" gives three and a null WKT.
                    String[] values = line.split("\\Q"+"|"+"\\E");
                    if(!values[0].startsWith("#")) {
                        // A bad line (non-numeric SRID, fewer than three fields, a malformed proj4
                        // number) is printed and skipped, and the following lines still load.
                        try{
                            SpatialReferenceRegistry reg = new SpatialReferenceRegistry();
                            reg.srid = Integer.parseInt(values[0]);
                            reg.authority = values[1];
                            // With no fourth field, GdalSpatialReference.fromSrid builds the
                            // reference from the proj4 text instead.
                            reg.wkt = values.length > 3? values[3] : null;
                            reg.params = new Proj4Parameters(values[2]);
                            // put replaces any earlier entry with the same SRID, which lets the
                            // custom file override the bundled one.
                            registry.put(String.valueOf(reg.srid), reg);
                        }
                        catch (Exception e){
                            System.out.println("Error: " + line);
                            e.printStackTrace();
                        }
                    }
                }

                line = bufferedReader.readLine();
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        } finally {
            if(inputStream!=null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 按proj4参数在注册表中匹配SRID，未匹配到时返回0
    public static int findSrid(ISpatialReferenceSystem sr){
        // Returns 0 when no entry matches. When several match, the last one in iteration order is
        // returned and only a warning notes the ambiguity. Any exception, such as a failure inside
        // exportToProj4 or a bad number in the text, is logged and also gives 0.
        int foundCount = 0;
        int foundSrid = 0;

        String srName = sr.getWkt();
        try {
            String proj4Text = sr.exportToProj4().trim();
            // Comparing parsed parameters rather than raw text lets the same +key=value tokens
            // match in a different order.
            Proj4Parameters srParam = new Proj4Parameters(proj4Text);
            for(SpatialReferenceRegistry regInfo:SpatialReferenceRegistry.registry.values()){
                if(regInfo.params.equals(srParam)){
                    foundCount++;
                    foundSrid = regInfo.srid;
                }
            }
            if(foundCount == 0){
                log.warn("未匹配到坐标参考系：" + srName);
            }
            else if(foundCount>1){
                log.warn("匹配到多个坐标参考系：" + srName);
            }
        }
        catch (Exception e){
            log.error("匹配坐标参考系：" + srName, e);
            return 0;
        }
        return foundSrid;
    }

    int srid;
    String authority;
    String wkt;
    Proj4Parameters params;

    /**
     * Holds a parsed subset of proj4 keys. Keys not listed, such as +no_defs, play no part in
     * equality unless the whole text is identical.
     */
    static class Proj4Parameters{
        public  String projection;
        public Double semiMajorAxis;
        public Double semiMinorAxis;
        public String axis;
        public String datum;
        public String ellipsoid;
        public Double scaleFactor;
        public Double latOrigin;
        public Double standardParallel;
        public Double centralMeridian;
        public String toWgs84;
        public String units;
        public Double falseEasting;
        public Double falseNorthing;
        public String zone;

        public String proj4Text;

        public Proj4Parameters(String proj4Text){
            this.proj4Text = proj4Text;

            // Splits on single spaces and ignores tokens that lack a leading '+' or an '='.
            // split("=", 2) keeps any later '=' inside the value. A bad number makes
            // Double.valueOf throw out of the constructor.
            for (String str : proj4Text.split(" ")) {
                if(str.startsWith("+")){
                    String[] value = str.substring(1).split("=", 2);
                    if(value.length==2){
                        switch (value[0]){
                            case "proj":
                                projection = value[1];
                                break;
                            case "a":
                                semiMajorAxis = Double.valueOf(value[1]);
                                break;
                            case "b":
                                semiMinorAxis = Double.valueOf(value[1]);
                                break;
                            case "axis":
                                axis = value[1];
                                break;
                            case "datum":
                                datum = value[1];
                                break;
                            case "ellps":
                                ellipsoid = value[1];
                                break;
                            // Both spellings set the scale factor. If both appear, the later token
                            // wins.
                            case "k":
                            case "k_0":
                                scaleFactor = Double.valueOf(value[1]);
                                break;
                            case "lat_0":
                                latOrigin= Double.valueOf(value[1]);
                                break;
                            case "lat_ts":
                                standardParallel= Double.valueOf(value[1]);
                                break;
                            case "lon_0":
                                centralMeridian= Double.valueOf(value[1]);
                                break;
                            case "towgs84":
                                toWgs84 = value[1];
                                break;
                            case "units":
                                units = value[1];
                                break;
                            case "x_0":
                                falseEasting= Double.valueOf(value[1]);
                                break;
                            case "y_0":
                                falseNorthing= Double.valueOf(value[1]);
                                break;
                            case "zone":
                                zone = value[1];
                                break;
                        }
                    }
                }
            }
        }

        @Override
        public boolean equals(Object obj) {
            if(!(obj instanceof Proj4Parameters))
                return false;

            Proj4Parameters param2 = (Proj4Parameters)obj;

            // Identical raw text matches at once, even when it holds keys that are not parsed.
            if(proj4Text.equals(param2.proj4Text))
                return true;

            // Every field must match. A string missing on one side matches only "0" on the other,
            // and toWgs84 matches only "0,0,0,0,0,0,0" in that case. A number missing on one side
            // never matches, so +lat_0=0 against no lat_0 is unequal.
            return matchString(this.projection, param2.projection)
                    && matchDouble(this.semiMajorAxis, param2.semiMajorAxis)
                    && matchDouble(this.semiMinorAxis, param2.semiMinorAxis)
                    && matchString(this.axis, param2.axis)
                    && matchString(this.datum, param2.datum)
                    && matchString(this.ellipsoid, param2.ellipsoid)
                    && matchDouble(this.scaleFactor, param2.scaleFactor)
                    && matchDouble(this.latOrigin, param2.latOrigin)
                    && matchDouble(this.standardParallel, param2.standardParallel)
                    && matchDouble(this.centralMeridian, param2.centralMeridian)
                    && matchStringWithDefault(this.toWgs84, param2.toWgs84, "0,0,0,0,0,0,0")
                    && matchString(this.units, param2.units)
                    && matchDouble(this.falseEasting, param2.falseEasting)
                    && matchDouble(this.falseNorthing, param2.falseNorthing)
                    && matchString(this.zone, param2.zone);
        }

        private boolean matchString(String str1, String str2){
            return matchStringWithDefault(str1, str2, "0");
        }

        /**
         * A null on one side matches only when the other side equals defValue exactly. For
         * example, absent towgs84 against "0,0,0" does not match.
         */
        private boolean matchStringWithDefault(String str1, String str2, String defValue){
            if(str1==null && str2==null)
                return true;
            if(str1==null && str2.equals(defValue))
                return true;
            if(str2==null && str1.equals(defValue))
                return true;
            if(str1!=null && str2!=null)
                return str1.equals(str2);
            return false;
        }

        /**
         * Double.equals compares exactly. 6378137 and 6378137.0 parse to the same value and match,
         * but 0.9996 and 0.99960001 do not.
         */
        private boolean matchDouble(Double v1, Double v2){
            if(v1 == null && v2 == null)
                return true;
            if(v1 == null || v2 == null)
                return false;
            return v1.equals(v2);
        }
    }

}
