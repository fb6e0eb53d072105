/*
 * Pure-Java counterpart of the GDAL wrapper, backed by a proj4j CoordinateReferenceSystem. The
 * SRID, WKT and proj4 factories lean on SpatialReferenceRegistry. An SRID must be registered. WKT
 * is resolved to an SRID through a common-name table, or by an exact text match against registered
 * WKT. Only proj4 text with an unregistered SRID builds a CRS outside the registry.
 * initialize(crs) sets the type and name, and fills an empty WKT from the registry entry when the
 * SRID is registered. Unsupported input is logged and yields null.
 */
package com.garralin.adf.gis.basic.envelope;

import com.garralin.adf.gis.basic.LicChecker;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemType;
import com.garralin.atlas.license.authorize.LicenseCheck;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjSpatialReference implements ISpatialReferenceSystem {
    static {
        synchronized (LicenseCheck.class) {
            LicenseCheck.isValid(LicChecker.EnumModule.modGIS.value);
        }
    }
    private int srid = 0;
    private String wkt;
    private String name;

    private SpatialReferenceSystemType type = SpatialReferenceSystemType.Unknown;
    private  static final Logger log = LoggerFactory.getLogger(GdalSpatialReference.class);
    /**
     * One factory is shared by all the static creation methods.
     */
    private static final CRSFactory crsFactory = new CRSFactory();

    ProjSpatialReference() {
    }

    ProjSpatialReference(CoordinateReferenceSystem spatialReference) {
        this.crs = spatialReference;
    }

    CoordinateReferenceSystem crs;

    @Override
    public String toString(){
        return getName();
    }

    @Override
    public int getSrid() {
        return srid;
    }

    @Override
    public String getWkt() {
        return wkt;
    }

    @Override
    public String exportToProj4() {
        // The proj4j parameter string. findSrid compares it with the registry entries when fromCrs
        // needs an SRID.
        return crs.getParameterString();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public SpatialReferenceSystemType getType() {
        return type;
    }

    CoordinateReferenceSystem getCrs() {
        return crs;
    }

    @Override
    public boolean equalsSpatialReferenceSystem(ISpatialReferenceSystem srs) {
        if(srs == null)
            return false;
        if(getSrid() > 0 && getSrid() == srs.getSrid())
            return true;
        if(getWkt()!= null && getWkt().length()>0 && getWkt().equals(srs.getWkt()))
            return true;

        // This step is reached only when SRID and WKT did not match. Any other implementation
        // then counts as not equal.
        if(!(srs instanceof ProjSpatialReference))
            return false;
        return this.getCrs().equals(((ProjSpatialReference)srs).getCrs());
    }

    public static ISpatialReferenceSystem fromCrs(CoordinateReferenceSystem spatialReference){

        ProjSpatialReference sr = new ProjSpatialReference(spatialReference);
        sr.initialize(spatialReference);

        // initialize(crs) never derives an SRID itself, so here the SRID comes only from findSrid,
        // or stays 0.
        if(sr.srid == 0)
            sr.srid = SpatialReferenceRegistry.findSrid(sr);

        return sr;
    }

    /**
     * 利用WKT创建ISpatialReference对象
     * @param strWKT wkt字符串
     * @return ISpatialReference对象
     */
    public static ISpatialReferenceSystem createSpatialReference(String strWKT){
        int srid = 0;
        // extractName runs before any other check, so strWKT must be non-null and contain a '['
        // before its first ','. The name table matches the one in GdalSpatialReference.
        switch (extractName(strWKT).toUpperCase()){
            case "CGCS 2000":
            case "CGCS_2000":
            case "GCS_CGCS_2000":
            case "GCS_CHINA_GEODETIC_COORDINATE_SYSTEM_2000":
            case "CHINA GEODETIC COORDINATE SYSTEM 2000":
                srid = 4490;
                break;
            case "WGS 84":
            case "GCS_WGS_1984":
                srid = 4326;
                break;
            case "GCS_XIAN_1980":
            case "XIAN 1980":
                srid = 4610;
                break;
            case "GCS_BEIJING_1954":
            case "BEIJING 1954":
                srid = 4214;
                break;
        }
        // A recognised name discards strWKT and rebuilds the object from the registry entry. The
        // result is null if that SRID is not registered.
        if(srid > 0)
            return createSpatialReference(srid);

        // Fallback: a case-insensitive whole-text match against registered WKT. The first entry in
        // registry order wins.
        for(SpatialReferenceRegistry regInfo:SpatialReferenceRegistry.registry.values()){
            if(regInfo.wkt!=null && regInfo.wkt.equalsIgnoreCase(strWKT))
                return createSpatialReference(regInfo.srid);
        }
        log.error("不支持的空间参考系：" + strWKT);
        return null;
    }

    /**
     * 利用SRID创建ISpatialReference对象
     * @param srid SRID
     * @return ISpatialReference对象
     */
    public static ISpatialReferenceSystem createSpatialReference(int srid){
        ISpatialReferenceSystem result = null;
        // An srid of 0 or less returns null without logging. An unregistered positive srid is
        // logged and also returns null.
        if(srid > 0){
            SpatialReferenceRegistry regInfo = SpatialReferenceRegistry.registry.get(String.valueOf(srid));
            if(regInfo != null){
                // The CRS is named authority:srid and built from the entry's proj4 text, not its
                // WKT. For example, an EPSG entry with SRID 3857 becomes "EPSG:3857".
                CoordinateReferenceSystem crs =  crsFactory.createFromParameters(regInfo.authority + ":" +regInfo.srid, regInfo.params.proj4Text);
                ProjSpatialReference sr = new ProjSpatialReference(crs);
                // Setting these before initialize() makes the display name come from the registry
                // WKT instead of the CRS name.
                sr.wkt = regInfo.wkt;
                sr.srid = srid;
                sr.initialize(crs);
                result = sr;
            }
            else{
                log.error("不支持的空间参考系：" + srid);
                return null;
            }
        }
        return result;
    }

    public static ISpatialReferenceSystem createSpatialReferenceByWkt(String strWKT, Integer srid){
        if(srid == null || srid <= 0){
            ProjSpatialReference result = (ProjSpatialReference)createSpatialReference(strWKT);
            if(result!=null){
                // The SRID found from the WKT is kept. A positive srid takes the other branch and
                // ignores strWKT.
                return result;
            }
            else
                return null;
        }
        else{
            return createSpatialReference(srid);
        }
    }

    public static ISpatialReferenceSystem createSpatialReferenceByProj4Text(String strProj4Text, Integer srid){
        CoordinateReferenceSystem crs = null;

        // A registered positive SRID takes precedence, and strProj4Text is then ignored.
        if(srid != null && srid > 0 && SpatialReferenceRegistry.registry.containsKey(String.valueOf(srid))) {
            return createSpatialReference(srid);
        }
        else{
            // An unregistered CRS is named "Custom", or "Custom:<srid>" when a positive SRID is
            // given. For example, SRID 900 gives "Custom:900".
            String name = "Custom";
            if(srid != null && srid > 0)
                name = name + ":" + srid;

            crs =  crsFactory.createFromParameters(name, strProj4Text);
            ProjSpatialReference sr = new ProjSpatialReference(crs);
            // The empty WKT sends initialize() to the registry. This SRID is unregistered there,
            // so wkt stays "" and the name stays the CRS name. An empty WKT also skips the WKT
            // step of equality.
            sr.wkt = "";
            sr.srid = srid == null ? 0 : srid.intValue();
            sr.initialize(crs);
            return sr;
        }
    }

    /**
     * For a non-null CRS the type is always Geographic or Projected, never Unknown. The name
     * starts as the CRS name and is replaced by the name parsed from the WKT whenever a WKT is
     * available.
     */
    private void initialize(CoordinateReferenceSystem sr){
        if(sr == null)
            return;

        if(sr.isGeographic()){
            this.type = SpatialReferenceSystemType.Geographic;
        }
        else {
            this.type = SpatialReferenceSystemType.Projected;
        }

        name = sr.getName();

        if(wkt==null || wkt.trim().length()==0){
            //没有wkt,从注册表中获取
            if(srid > 0 && SpatialReferenceRegistry.registry.containsKey(String.valueOf(srid))){
                SpatialReferenceRegistry regInfo = SpatialReferenceRegistry.registry.get(String.valueOf(srid));
                wkt = regInfo.wkt;
                if(wkt != null)
                    name = extractName(wkt);
            }
        }
        else {
            name = extractName(wkt);
        }
    }

    private static  String extractName(String wkt){
        String str = wkt.substring(wkt.indexOf("[")+1,wkt.indexOf(","));
        if(str.startsWith("\""))
            str = str.substring(1);
        if(str.endsWith("\""))
            str = str.substring(0, str.length()-1);
        return str;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((getSrid() == 0) ? 0 : Integer.valueOf(getSrid()).hashCode());
        result = prime * result + ((getWkt() == null) ? 0 : getWkt().hashCode());

        return result;
    }
}
