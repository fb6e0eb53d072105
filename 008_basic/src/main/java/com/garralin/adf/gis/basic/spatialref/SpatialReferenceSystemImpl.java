/*
 * Wraps a GDAL/OGR SpatialReference behind ISpatialReferenceSystem and resolves it lazily. An
 * instance starts from an SRID, a WKT string or an existing OGR object, and the getters call
 * resolveSpatialReference to build the OGR object the first time it is needed.
 * setOgrSpatialReference fills the cached wkt, name and type. When no SRID was given, it also
 * derives one from the authority code, a table of common datum names, or a unique proj4 match. A
 * static registry, loaded from the proj4text.txt classpath resource, backs the EPSG fallback and
 * the matching of projected systems.
 */
package com.garralin.adf.gis.basic.spatialref;

import com.garralin.adf.gis.basic.LicChecker;
import com.garralin.adf.gis.basic.gdalFunc;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemType;
import com.garralin.atlas.license.authorize.LicenseCheck;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.gdal.osr.SpatialReference;

// 基于GDAL/OGR的空间参考系统实现
public class SpatialReferenceSystemImpl implements ISpatialReferenceSystem
{
    /**
     * A positive value is taken as an EPSG code by resolveSpatialReference and stops
     * setOgrSpatialReference from deriving another code; any nonzero value stops getSrid from
     * resolving.
     */
    private int srid = 0;// ESPG编码
    private String wkt;// WellKnown文本
    private String name;// 参考系统名称
    private SpatialReferenceSystemType type = SpatialReferenceSystemType.Unknown;// 参考系统类型

    /**
     * Null until a factory or resolveSpatialReference sets it; once set, resolveSpatialReference
     * returns it unchanged.
     */
    SpatialReference ogrSrs;

    /**
     * Keyed by the SRID as text, so a later line with the same SRID replaces the earlier entry;
     * filled in the static block and only read afterwards.
     */
    private static final Map<String, RegistryEntry> srsRegistry = new LinkedHashMap<>();
    static
    {
        // The license check runs before the registry loads, while holding the LicenseCheck class
        // lock.
        synchronized (LicenseCheck.class)
        {
            // 许可校验
            LicenseCheck.isValid(LicChecker.EnumModule.modGIS.value);

            try
            {
                InputStream resource = SpatialReferenceSystemImpl.class.getClassLoader().getResourceAsStream("proj4text.txt");
                try (BufferedReader readTxt = new BufferedReader(new InputStreamReader(resource)))
                {
                    String strSrs = readTxt.readLine();
                    String arrSrs[] = null;
                    RegistryEntry entry =  null;
                    while (strSrs != null)
                    {
                        // Fields are pipe-separated, and the \Q|\E quoting makes the pipe literal
                        // rather than regex alternation. Field 0 is the SRID, field 2 the proj4
                        // text and optional field 3 a WKT; field 1 is not read.
                        arrSrs = strSrs.split("\\Q|\\E");
                        if (!arrSrs[0].startsWith("#"))//过滤掉注释所在的行
                        {
                            entry = new RegistryEntry();
                            entry.srid = Integer.parseInt(arrSrs[0]);
                            entry.wkt = arrSrs.length > 3 ? arrSrs[3] : null;
                            entry.projParams = new ProjParams(arrSrs[2]);
                            entry.proj4 = arrSrs[2];
                            srsRegistry.put(String.valueOf(entry.srid), entry);
                        }
                        strSrs = readTxt.readLine();
                    }
                }
            }
            catch(Exception ex)
            {
                // Any failure, including a missing resource (a null stream) or a non-numeric SRID,
                // stops loading and leaves only the entries read so far.
                ex.printStackTrace();
            }
           
        }
    }

    /**
     * Both constructors refuse to build an instance when the GDAL native library is unavailable,
     * throwing UnsatisfiedLinkError.
     */
    SpatialReferenceSystemImpl()
    {
        if (!gdalFunc.isAvailable())
            throw new UnsatisfiedLinkError("Native library load failed.");

    }

    SpatialReferenceSystemImpl(int srid, String wkt)
    {
        if (!gdalFunc.isAvailable())
            throw new UnsatisfiedLinkError("Native library load failed.");
        this.srid = srid;
        this.wkt = wkt;
        // The name is taken from the WKT text at once, while the OGR object stays unresolved until
        // it is needed.
        this.name = extractName(wkt);
    }

    @Override
    public String toString()
    {
        return getName();
    }

    @Override
    public int getSrid()
    {
        // A positive SRID returns directly. A negative SRID, or 0 once an OGR object exists, is
        // returned as is. Only 0 with no OGR object resolves from the WKT, which may fill the code
        // in.
        if (srid > 0)
            return srid;
        if (ogrSrs != null || srid != 0)
            return srid;
        resolveSpatialReference(); // 根据WKT解析EPSG
        return srid;
    }

    @Override
    public String getWkt()
    {
        // A non-blank cached WKT wins; otherwise resolution exports it from the OGR object, and if
        // nothing resolves, the original null or blank value comes back.
        if (wkt!=null && wkt.trim().length()>0)
        {
            return wkt;
        }
        if (ogrSrs == null)
            resolveSpatialReference();// 解析WKT
        return wkt;
    }

    @Override
    public String exportToProj4()
    {
        // Null results when no OGR object can be built, for example when the EPSG import fails or
        // both SRID and WKT are missing.
        if (ogrSrs == null)
            resolveSpatialReference();// 解析WKT
        if (ogrSrs != null)
        {
            return ogrSrs.ExportToProj4();
        } else
        {
            return null;
        }
    }

    @Override
    public String getName()
    {
        if (name!=null && name.trim().length()>0)
        {
            return name;
        }
        if (ogrSrs == null)
            resolveSpatialReference();// 解析WKT
        return name;
    }

    @Override
    public SpatialReferenceSystemType getType()
    {
        // The type stays Unknown when nothing resolves or when OGR reports the system as neither
        // geographic nor projected.
        if (ogrSrs == null)
            resolveSpatialReference();// 解析WellKnown
        return type;
    }

    /**
     * 判断是否为相同的空间参考系
     */
    @Override
    public boolean equalsSpatialReferenceSystem(ISpatialReferenceSystem other)
    {
        // Null never matches. Cheap checks come next, equal positive SRIDs and then equal
        // non-empty WKT text, before any OGR comparison.
        if (other == null)
            return false;
        // 如果判断是srid相同，则SpatialReference值相同，不需要往下判断
        if (getSrid() > 0 && getSrid() == other.getSrid())
            return true;

        // 如果两个都是相同的wkt,也直接判断为相同,不需要进行ImportFromEPSG过程
        if (getWkt() != null && getWkt().length() > 0 && getWkt().equals(other.getWkt()))
            return true;

        // Resolving may build OGR objects on both sides. other is cast to this class, so this step
        // expects the same implementation, and IsSame returns 1 for equivalent systems.
        SpatialReference mine = resolveSpatialReference();
        SpatialReference theirs = ((SpatialReferenceSystemImpl) other).resolveSpatialReference();
        if (mine == null || theirs == null)
            return false;
        return mine.IsSame(theirs) == 1 ? true : false;
    }

    SpatialReference resolveSpatialReference()
    {
        // A cached object is reused. Otherwise a positive SRID is preferred over the WKT, and a
        // nonzero ImportFromEPSG result caches nothing and yields null.
        if (ogrSrs != null)
        {
            return ogrSrs;
        }

        if (srid > 0)
        {
            SpatialReference sr = new SpatialReference(null);
            if(sr.ImportFromEPSG(srid)==0)
            {
                this.setOgrSpatialReference(sr);
            }
        } else if (wkt != null && wkt.trim().length() > 0)
        {
            // This path runs only when the SRID is 0 or below, and setOgrSpatialReference then
            // replaces wkt with OGR's own export.
            this.setOgrSpatialReference(new SpatialReference(wkt));
        }

        return ogrSrs;
    }

    public static ISpatialReferenceSystem fromOgrSpatialReference(SpatialReference ogrSR)
    {
        // The new instance has srid 0, so setOgrSpatialReference derives the code from the given
        // object; a null argument leaves the instance empty.
        ISpatialReferenceSystem spatialRef = new SpatialReferenceSystemImpl();
        ((SpatialReferenceSystemImpl) spatialRef).setOgrSpatialReference(ogrSR);
        return spatialRef;
    }

    public static ISpatialReferenceSystem createSpatialReference(String strWkt)
    {
        // GDAL parses the WKT, and setOgrSpatialReference derives the SRID from the parsed object.
        SpatialReference sr = new SpatialReference(strWkt);

        SpatialReferenceSystemImpl spatialRef = new SpatialReferenceSystemImpl();

        spatialRef.setOgrSpatialReference(sr);

        return spatialRef;
    }

    public static ISpatialReferenceSystem createSpatialReference(int srid)
    {
        SpatialReferenceSystemImpl spatialReference = null;
        try
        {
            SpatialReference sr = new SpatialReference(null);
            // A return of 0 means success; any other code leaves the result null without
            // consulting the registry.
            int res = sr.ImportFromEPSG(srid);
            if (res == 0)
            {
                spatialReference = new SpatialReferenceSystemImpl();
                spatialReference.setOgrSpatialReference(sr);
            } 
        }
        catch (Exception ex)
        {
            // The registry is used only when the import throws: its WKT, or else its proj4 text,
            // builds the object. An SRID missing from the registry rethrows the original
            // exception.
            if (srsRegistry.containsKey(String.valueOf(srid)))
            {
                RegistryEntry entry = srsRegistry.get(String.valueOf(srid));
                if (entry.wkt != null)
                {
                    spatialReference = (SpatialReferenceSystemImpl) createSpatialReference(entry.wkt);
                }
                else
                {
                    SpatialReference proj4Sr = new SpatialReference(null);
                    proj4Sr.ImportFromProj4(entry.proj4);
                    spatialReference = new SpatialReferenceSystemImpl();
                    spatialReference.setOgrSpatialReference(proj4Sr);
                }
                // Set after setOgrSpatialReference, so it overrides any code that method derived.
                spatialReference.srid = srid;
            }
            else
            {
                throw ex;
            }
        }
        return spatialReference;
    }

    private void setOgrSpatialReference(SpatialReference sr)
    {
        // A null object is ignored and leaves every cached field unchanged.
        if (sr == null)
            return;
        ogrSrs = sr;
        // WKT and name are always refreshed from the OGR object; type keeps its previous value
        // when OGR reports neither geographic nor projected.
        wkt = sr.ExportToWkt();

        if (sr.IsGeographic() == 1)
        {
            type = SpatialReferenceSystemType.Geographic;
        } else if (sr.IsProjected() == 1)
        {
            type = SpatialReferenceSystemType.Projected;
        }
        name = extractName(wkt);

        // 只有当srid未指定时候才进行获取
        if (srid <= 0)
        {
            // 获取srid
            String strCode = sr.GetAuthorityCode(null);
            // Derivation runs only when the SRID is 0 or below. The authority code is tried first,
            // and a missing or non-numeric code counts as 0.
            int nCode = 0;

            try
            {
                nCode = (strCode != null) ? Integer.parseInt(strCode) : 0;
            } catch (Exception e)
            {
            }

            // Without an authority code, the root name is upper-cased and matched against common
            // spellings of four datums. Example: GCS_WGS_1984 maps to 4326.
            if (nCode == 0)
            {
                // 为了避免WKT中的信息与EPSG不服的问题，直接按照坐标系/基准面的名称进行匹配
                switch (getName().toUpperCase())
                {
                case "WGS 84":
                case "GCS_WGS_1984":
                    nCode = 4326;
                    break;
                case "BEIJING 1954":
                case "GCS_BEIJING_1954":
                    nCode = 4214;
                    break;
                case "XIAN 1980":
                case "GCS_XIAN_1980":
                    nCode = 4610;
                    break;
                case "CHINA GEODETIC COORDINATE SYSTEM 2000":
                case "GCS_CHINA_GEODETIC_COORDINATE_SYSTEM_2000":
                case "GCS_CGCS_2000":
                case "CGCS 2000":
                case "CGCS_2000":
                    nCode = 4490;
                    break;
                }
            }

            try
            {
                // 对于投影坐标系，特殊处理
                if (nCode == 0 && sr.IsProjected() == 1)
                {
                    // Projected systems that still have no code are compared with registry entries
                    // by their parsed proj4 parameters. Only a unique match is accepted. The loop
                    // stops at the second hit, and an ambiguous match is reported on standard
                    // output with the code left at 0.
                    String proj4 = sr.ExportToProj4().trim();
                    ProjParams params = new ProjParams(proj4);
                    int matchCount = 0;
                    int matchSrid = 0;
                    for (RegistryEntry entry : srsRegistry.values())
                    {
                        if (entry.projParams.equals(params))
                        {
                            matchCount ++;
                            if (matchCount > 1)
                            {
                                break;
                            }
                            matchSrid = entry.srid;
                        }
                    }

                    if (matchCount == 1)
                    {
                        nCode = matchSrid;
                    }
                    else if (matchCount > 1)
                    {
                        System.out.println("匹配到多个坐标系对象：" + wkt);
                    }
                }
            }
            catch(Exception ex)
            {
                // A failure here, such as a non-numeric proj4 value, is printed and the code
                // derived so far is kept.
                ex.printStackTrace();
            }

            // The derived value, possibly 0, replaces srid.
            srid = nCode;
        }
    }

    // 根据WKT提取名称
    private static String extractName(String wkt)
    {
        // The name is the text between the first [ and the first comma, with surrounding quotes
        // removed. Example: GEOGCS["WGS 84",DATUM[...] gives WGS 84.
        String name = wkt.substring(wkt.indexOf("[") + 1, wkt.indexOf(","));
        if (name.startsWith("\""))
            name = name.substring(1);
        if (name.endsWith("\""))
            name = name.substring(0, name.length() - 1);
        return name;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Both parts come through getters, so hashing can trigger lazy resolution and update the
        // cached fields.
        result = prime * result + ((getSrid() == 0) ? 0 : Integer.valueOf(getSrid()).hashCode());
        result = prime * result + ((getWkt() == null) ? 0 : getWkt().hashCode());
        return result;
    }

    /**
     * One line of proj4text.txt; wkt is null when the line has fewer than four fields.
     */
    static class RegistryEntry
    {
        private int srid;
        private String wkt;
        private String proj4;
        private ProjParams projParams;
    }

    /**
     * Parsed proj4 parameters, compared field by field so that token order and unrecognised keys
     * do not affect the match.
     */
    static class ProjParams
    {
        public String projection;
        public Double semiMajorAxis;
        public Double semiMinorAxis;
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

        public ProjParams(String proj4)
        {
            // Tokens are split on single spaces, and only +name=value tokens count, so flags such
            // as +no_defs and unlisted keys are ignored. The split limit of 2 keeps any further =
            // inside the value. Example: +x_0=500000 sets falseEasting to 500000.0, while a
            // non-numeric value in a numeric field throws NumberFormatException.
            String[] parts = proj4.split(" ");
            for (String part : parts)
            {
                if (part.startsWith("+"))
                {
                    String[] nameValue = part.substring(1).split("=", 2);
                    if (nameValue.length == 2)
                    {
                        String name = nameValue[0];
                        String value = nameValue[1];
                        switch (name)
                        {
                        case "a": this.semiMajorAxis = Double.valueOf(value); break;
                        case "b": this.semiMinorAxis = Double.valueOf(value); break;
                        case "ellps": this.ellipsoid = value; break;
                        case "datum": this.datum = value; break;
                        case "proj": this.projection = value; break;
                        case "units": this.units = value; break;
                        case "x_0": this.falseEasting = Double.valueOf(value); break;
                        case "y_0": this.falseNorthing = Double.valueOf(value); break;
                        // Both k and k_0 fill scaleFactor.
                        case "k": case "k_0": this.scaleFactor = Double.valueOf(value); break;
                        case "lat_0": this.latOrigin = Double.valueOf(value); break;
                        case "lat_ts": this.latTrueScale = Double.valueOf(value); break;
                        case "lon_0": this.lonOrigin = Double.valueOf(value); break;
                        case "zone": this.zone = value; break;
                        case "axis": this.axis = value; break;
                        case "towgs84": this.towgs84 = value; break;
                        }
                    }
                }
            }
        }

        @Override
        public boolean equals(Object obj)
        {
            // Every field must match, with null matching only null. Numbers compare through
            // Double.equals, so 500000 and 500000.0 match but any rounding difference does not.
            ProjParams other = (ProjParams) obj;
            return equalStrings(this.projection, other.projection)
                && equalDoubles(this.semiMajorAxis, other.semiMajorAxis)
                && equalDoubles(this.semiMinorAxis, other.semiMinorAxis)
                && equalStrings(this.axis, other.axis)
                && equalStrings(this.datum, other.datum)
                && equalStrings(this.ellipsoid, other.ellipsoid)
                && equalDoubles(this.scaleFactor, other.scaleFactor)
                && equalDoubles(this.latOrigin, other.latOrigin)
                && equalDoubles(this.latTrueScale, other.latTrueScale)
                && equalDoubles(this.lonOrigin, other.lonOrigin)
                && equalStrings(this.towgs84, other.towgs84)
                && equalStrings(this.units, other.units)
                && equalDoubles(this.falseEasting, other.falseEasting)
                && equalDoubles(this.falseNorthing, other.falseNorthing)
                && equalStrings(this.zone, other.zone);
        }

        private boolean equalStrings(String str1, String str2)
        {
            if (str1 == null && str2 == null)
            {
                return true;
            }
            if (str1 != null && str2 != null)
            {
                return str1.equals(str2);
            }
            return false;
        }

        private boolean equalDoubles(Double d1, Double d2)
        {
            if (d1 == null && d2 == null)
            {
                return true;
            }
            if (d1 != null && d2 != null)
            {
                return d1.equals(d2);
            }
            return false;
        }
    }
}
