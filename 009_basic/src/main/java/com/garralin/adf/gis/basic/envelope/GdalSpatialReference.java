/*
 * Wraps a GDAL/OGR SpatialReference as an ISpatialReferenceSystem and caches its WKT, display
 * name, SRID and geographic/projected type. The static factories build the native object from an
 * existing reference, WKT, an SRID or proj4 text, then call initialize() to fill the cached fields
 * from it. When neither the caller nor the native authority code supplies an SRID, initialize()
 * falls back to a table of common names. fromNative and parseWkt then also ask
 * SpatialReferenceRegistry.findSrid to match by proj4 parameters. A license check runs when the
 * class is loaded.
 */
package com.garralin.adf.gis.basic.envelope;

import com.garralin.adf.gis.basic.LicChecker;
import com.garralin.adf.gis.basic.gdalFunc;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemType;
import com.garralin.atlas.license.authorize.LicenseCheck;

import org.gdal.osr.SpatialReference;

public class GdalSpatialReference implements ISpatialReferenceSystem {

    static {
        // Locks on the same monitor that the static blocks of ProjSpatialReference and
        // SpatialReferenceRegistry use, so those license checks never run at the same time.
        synchronized (LicenseCheck.class) {
            LicenseCheck.isValid(LicChecker.EnumModule.modGIS.value);
        }
    }

    /**
     * Zero means "unknown". The factories and initialize() treat any value of 0 or less as unset
     * and try to derive one.
     */
    private int srid = 0;
    private String wkt;
    private String name;

    private SpatialReferenceSystemType type = SpatialReferenceSystemType.Unknown;

    /**
     * The native object that exportToProj4, equality and initialize() read. It is null when built
     * with the no-argument constructor, and initialize() then leaves the defaults untouched.
     */
    SpatialReference reference;

    GdalSpatialReference() {

    }

    GdalSpatialReference(SpatialReference ogrSpatialReference) {
        this.reference = ogrSpatialReference;
    }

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
        // Asked from GDAL on each call rather than cached. SpatialReferenceRegistry.findSrid
        // parses this text to match registry entries.
        return reference.ExportToProj4();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public SpatialReferenceSystemType getType() {
        return type;
    }

    @Override
    public boolean equalsSpatialReferenceSystem(ISpatialReferenceSystem srs) {
        if(srs == null)
            return false;
        if(getSrid() > 0 && getSrid() == srs.getSrid())
            return true;
        if(getWkt()!= null && getWkt().length()>0 && getWkt().equals(srs.getWkt()))
            return true;

        // This step is reached only when neither SRID nor WKT matched. Only another
        // GdalSpatialReference can be compared natively; any other implementation is not equal.
        if(!(srs instanceof GdalSpatialReference))
            return false;
        return this.getReference().IsSame(((GdalSpatialReference)srs).getReference()) == 1;
    }

    public SpatialReference getReference() {
        return reference;
    }

    /**
     * 利用SpatialReference创建ISpatialReference对象
     * @param spatialReference gdal SpatialReference对象
     * @return ISpatialReference对象
     */
    public static ISpatialReferenceSystem fromNative(SpatialReference spatialReference){
        GdalSpatialReference sr = new GdalSpatialReference(spatialReference);
        sr.initialize();

        // Runs only when neither the caller, the authority code nor the name table gave an SRID.
        // findSrid returns 0 when nothing matches, and the last match when several entries match.
        if(sr.srid == 0)
            sr.srid = SpatialReferenceRegistry.findSrid(sr);

        return sr;
    }

    /**
     * 利用WKT创建ISpatialReference对象
     * @param strWKT wkt字符串
     * @return ISpatialReference对象
     */
    public static GdalSpatialReference parseWkt(String strWKT){

        // Checked before any native object is created, so callers get this error up front.
        if(!gdalFunc.isAvailable())
            throw new UnsatisfiedLinkError("Native library load failed.");

        SpatialReference reference = new SpatialReference(strWKT);

        GdalSpatialReference sr = new GdalSpatialReference(reference);
        sr.initialize();

        if(sr.srid == 0)
            sr.srid = SpatialReferenceRegistry.findSrid(sr);
        return sr;
    }

    /**
     * 利用SRID创建ISpatialReference对象
     * @param srid SRID
     * @return ISpatialReference对象
     */
    public static GdalSpatialReference fromSrid(int srid){

        if(!gdalFunc.isAvailable())
            throw new UnsatisfiedLinkError("Native library load failed.");

        GdalSpatialReference result = null;

        // Registry keys are SRIDs written as decimal strings. A registered non-EPSG SRID is built
        // from the registry's own WKT or proj4 text. EPSG entries and unregistered SRIDs go to
        // GDAL's EPSG import instead.
        SpatialReferenceRegistry regInfo = SpatialReferenceRegistry.registry.get(String.valueOf(srid));
        if(regInfo!=null && !"EPSG".equals(regInfo.authority)){

            //优先使用WKT
            SpatialReference reference = new SpatialReference(regInfo.wkt);
            // An entry without WKT is built from its proj4 text.
            if(regInfo.wkt == null)
                reference.ImportFromProj4(regInfo.params.proj4Text);

            GdalSpatialReference sr = new GdalSpatialReference(reference);
            // Setting wkt and srid before initialize() makes initialize() keep this WKT and skip
            // SRID derivation.
            sr.wkt = regInfo.wkt;
            sr.srid = srid;
            sr.initialize();
            return sr;
        }
        else{
            SpatialReference reference = new SpatialReference(null);
            // ImportFromEPSG returns 0 on success. Any other code leaves result null, so callers
            // must handle a null return for an SRID GDAL does not know.
            if(reference.ImportFromEPSG(srid) == 0){
                result =  new GdalSpatialReference(reference);
                result.initialize();
            }
        }

        return result;
    }

    public static ISpatialReferenceSystem createSpatialReferenceByWkt(String strWKT, Integer srid){
        if(!gdalFunc.isAvailable())
            throw new UnsatisfiedLinkError("Native library load failed.");

        // For an SRID registered under EPSG, strWKT is ignored and the reference is rebuilt from
        // GDAL's EPSG data. The cached WKT then comes from ExportToWkt, not from the caller.
        if(srid!=null && srid > 0){
            SpatialReferenceRegistry regInfo = SpatialReferenceRegistry.registry.get(String.valueOf(srid));
            if(regInfo!=null && "EPSG".equals(regInfo.authority)){
                SpatialReference reference = new SpatialReference(null);
                reference.ImportFromEPSG(srid);

                GdalSpatialReference sr = new GdalSpatialReference(reference);
                sr.srid = srid;
                sr.initialize();

                return sr;
            }
        }

        SpatialReference reference = new SpatialReference(strWKT);

        GdalSpatialReference sr = new GdalSpatialReference(reference);
        // The caller's text is kept verbatim, so the WKT step of equalsSpatialReferenceSystem
        // compares against exactly this string.
        sr.wkt = strWKT;
        sr.initialize();

        // This runs after initialize(), so a positive srid replaces the derived one.
        if(srid!=null && srid > 0)
            sr.srid = srid;

        return sr;
    }

    public static ISpatialReferenceSystem createSpatialReferenceByProj4Text(String strProj4Text, Integer srid){

        if(!gdalFunc.isAvailable())
            throw new UnsatisfiedLinkError("Native library load failed.");

        SpatialReference reference;

        // Same EPSG shortcut as createSpatialReferenceByWkt: strProj4Text is ignored when it
        // applies.
        if(srid!=null && srid > 0){
            SpatialReferenceRegistry regInfo = SpatialReferenceRegistry.registry.get(String.valueOf(srid));
            if(regInfo!=null && "EPSG".equals(regInfo.authority)){
                reference = new SpatialReference(null);
                reference.ImportFromEPSG(srid);

                GdalSpatialReference sr = new GdalSpatialReference(reference);
                sr.srid = srid;
                sr.initialize();
                return sr;
            }
        }

        reference = new SpatialReference(null);
        reference.ImportFromProj4(strProj4Text);

        GdalSpatialReference sr = new GdalSpatialReference(reference);
        // A positive value set here makes initialize() skip derivation. Zero or a negative value
        // still lets initialize() overwrite it with a derived SRID. A null srid leaves the field
        // at 0.
        if(srid!=null)
            sr.srid = srid;
        sr.initialize();
        return sr;
    }

    /**
     * Fills wkt (unless already set), type, name and, when srid <= 0, the SRID. The order matters:
     * name is parsed from wkt, and the name table below reads name. Type stays Unknown if GDAL
     * reports neither geographic nor projected.
     */
    private void initialize(){
        if(reference == null)
            return;

        if(wkt==null)
            this.wkt = reference.ExportToWkt();

        if(reference.IsGeographic()==1){
            this.type = SpatialReferenceSystemType.Geographic;
        }else if(reference.IsProjected()==1){
            this.type = SpatialReferenceSystemType.Projected;
        }

        this.name = extractName(wkt);

        if(this.srid <= 0){
            int newSrid = 0;
            // Reads the authority code of the root node. A non-numeric code is swallowed and
            // leaves newSrid at 0.
            String sId = reference.GetAuthorityCode(null);
            try {
                if(sId!=null)
                    newSrid = Integer.parseInt(sId);
            }
            catch (Exception e){
            }

            if(newSrid==0){
                //兼容一些常见的坐标系名称
                switch (getName().toUpperCase()){
                    case "CGCS 2000":
                    case "CGCS_2000":
                    case "GCS_CGCS_2000":
                    case "GCS_CHINA_GEODETIC_COORDINATE_SYSTEM_2000":
                    case "CHINA GEODETIC COORDINATE SYSTEM 2000":
                        newSrid = 4490;
                        break;
                    case "WGS 84":
                    case "GCS_WGS_1984":
                        newSrid = 4326;
                        break;
                    case "GCS_XIAN_1980":
                    case "XIAN 1980":
                        newSrid = 4610;
                        break;
                    case "GCS_BEIJING_1954":
                    case "BEIJING 1954":
                        newSrid = 4214;
                        break;
                }
            }

            // If this stays 0, fromNative and parseWkt still try a registry match afterwards.
            srid = newSrid;
        }
    }

    /**
     * Takes the text between the first '[' and the first ',' and strips surrounding double quotes.
     * For example, GEOGCS["GCS_WGS_1984",DATUM[...]] gives GCS_WGS_1984. wkt must be non-null and
     * have a '[' before its first ','.
     */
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
