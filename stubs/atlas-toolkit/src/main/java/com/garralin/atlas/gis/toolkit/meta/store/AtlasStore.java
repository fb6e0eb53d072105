package com.garralin.atlas.gis.toolkit.meta.store;

import com.garralin.atlas.gis.toolkit.meta.bean.FeatureField;
import com.garralin.atlas.gis.toolkit.meta.bean.SpatialRef;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.gdal.gdal.gdal;
import org.gdal.ogr.DataSource;
import org.gdal.ogr.Driver;
import org.gdal.ogr.Feature;
import org.gdal.ogr.FeatureDefn;
import org.gdal.ogr.FieldDefn;
import org.gdal.ogr.Geometry;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.gdal.osr.SpatialReference;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.io.WKBReader;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.GeometryDescriptor;

/**
 * Part of the stand-in for the Atlas GIS toolkit: the local store that takes the place of the
 * HBase pools. A pool {@code hbase://host:port/path} is a folder under the store root, a dataset is
 * one GeoPackage file in it and a feature class is one layer of that file. The store root is named
 * by the system property {@value #STORE_PROPERTY} (or the environment variable ATLAS_TOOLKIT_STORE),
 * by default {@code atlas-store} in the working folder. Files and databases are read and written
 * through GDAL/OGR.
 */
public final class AtlasStore {
    public static final String STORE_PROPERTY = "atlas.toolkit.store";
    public static final String POOL_SCHEME = "hbase://";
    public static final String POOL_FORMAT = "gw-vector";

    /** Field type codes as the callers read them (the geodb part's FieldType values). */
    static final int FIELD_DATETIME = 3;
    static final int FIELD_DOUBLE = 5;
    static final int FIELD_INT = 7;
    static final int FIELD_LONG = 8;
    static final int FIELD_STRING = 10;
    static final int FIELD_SHAPE = 14;

    static {
        ogr.RegisterAll();
        gdal.AllRegister();
    }

    private AtlasStore() {
    }

    public static Path root() {
        String root = System.getProperty(STORE_PROPERTY);
        if (root == null || root.trim().isEmpty()) {
            root = System.getenv("ATLAS_TOOLKIT_STORE");
        }
        if (root == null || root.trim().isEmpty()) {
            root = "atlas-store";
        }
        return Paths.get(root).toAbsolutePath();
    }

    /** The GeoPackage that holds dataset {@code dataSetName} of pool {@code rawUrl}. */
    public static File datasetFile(String rawUrl, String dataSetName) {
        if (rawUrl == null || !rawUrl.startsWith(POOL_SCHEME)) {
            throw new IllegalArgumentException("not an Atlas pool: " + rawUrl);
        }
        if (dataSetName == null || dataSetName.isEmpty() || dataSetName.contains("/") || dataSetName.contains("\\")) {
            throw new IllegalArgumentException("bad dataset name: " + dataSetName);
        }
        String pool = rawUrl.substring(POOL_SCHEME.length()).replaceAll("[^A-Za-z0-9._-]", "_");
        return root().resolve(pool).resolve(dataSetName + ".gpkg").toFile();
    }

    /** Opens a pool dataset; null when it does not exist. */
    public static DataSource openDataset(String rawUrl, String dataSetName, boolean update) {
        File file = datasetFile(rawUrl, dataSetName);
        return file.isFile() ? ogr.Open(file.getPath(), update ? 1 : 0) : null;
    }

    /** A feature class named by a data line URL: where it lives and the name of its layer. */
    public static final class Location {
        public final String connection;
        public final String layer;
        public final String driver;

        Location(String connection, String layer, String driver) {
            this.connection = connection;
            this.layer = layer;
            this.driver = driver;
        }
    }

    /**
     * Resolves a data line URL {@code <container>/<feature class>} of a format: "gw-vector"
     * (hbase://pool/dataset/fc), "shapefile" (folder/name), "geojson" (folder/name), "filegdb"
     * (folder.gdb/fc) or "jdbc" (postgresql://user/password@host:port/db/table,
     * highgo://..., or geopkg:/file.gpkg/layer).
     */
    public static Location locate(String format, String url) {
        int cut = url.lastIndexOf('/');
        if (cut <= 0 || cut == url.length() - 1) {
            throw new IllegalArgumentException("no feature class in " + url);
        }
        String container = url.substring(0, cut);
        String name = url.substring(cut + 1);
        switch (format) {
            case POOL_FORMAT: {
                int dsCut = container.lastIndexOf('/');
                File file = datasetFile(container.substring(0, dsCut), container.substring(dsCut + 1));
                return new Location(file.getPath(), name, "GPKG");
            }
            case "shapefile":
                return new Location(container + File.separator + name + ".shp", name, "ESRI Shapefile");
            case "geojson":
                return new Location(container + File.separator + name + ".geojson", name, "GeoJSON");
            case "filegdb":
                return new Location(container, name, "OpenFileGDB");
            case "jdbc":
                return locateJdbc(container, name);
            default:
                throw new IllegalArgumentException("unsupported format: " + format);
        }
    }

    private static Location locateJdbc(String container, String name) {
        if (container.startsWith("geopkg:")) {
            String file = container.substring("geopkg:".length());
            while (file.startsWith("//")) {
                file = file.substring(1);
            }
            return new Location(file, name, "GPKG");
        }
        int scheme = container.indexOf("://");
        String kind = scheme < 0 ? "" : container.substring(0, scheme);
        if (!"postgresql".equals(kind) && !"highgo".equals(kind)) {
            throw new IllegalArgumentException("unsupported database: " + kind);
        }
        String rest = container.substring(scheme + 3);
        int at = rest.lastIndexOf('@');
        String[] login = rest.substring(0, at).split("/", 2);
        String[] address = rest.substring(at + 1).split("/", 2);
        String[] hostPort = address[0].split(":", 2);
        StringBuilder pg = new StringBuilder("PG:host='").append(hostPort[0]).append("'");
        if (hostPort.length > 1) {
            pg.append(" port='").append(hostPort[1]).append("'");
        }
        pg.append(" dbname='").append(address.length > 1 ? address[1] : "").append("'");
        pg.append(" user='").append(login[0]).append("'");
        if (login.length > 1) {
            pg.append(" password='").append(login[1]).append("'");
        }
        return new Location(pg.toString(), name, "PostgreSQL");
    }

    /** Names of the layers of an open data source. */
    public static String[] layerNames(DataSource dataSource) {
        String[] names = new String[dataSource.GetLayerCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = dataSource.GetLayer(i).GetName();
        }
        return names;
    }

    /** Takes down the schema, extent and size of a layer. */
    public static SimpleFeatureType describe(Layer layer) {
        StoreFeatureType type = new StoreFeatureType();
        type.typeName = layer.GetName();
        FeatureDefn defn = layer.GetLayerDefn();
        List<FeatureField> fields = new ArrayList<>();
        for (int i = 0; i < defn.GetFieldCount(); i++) {
            FieldDefn fieldDefn = defn.GetFieldDefn(i);
            FeatureField field = new FeatureField();
            field.setName(fieldDefn.GetName());
            String alias = fieldDefn.GetAlternativeName();
            field.setAliasName(alias == null || alias.isEmpty() ? fieldDefn.GetName() : alias);
            field.setFieldType(fieldType(fieldDefn.GetFieldType()));
            field.setLength(fieldDefn.GetWidth());
            field.setScale(fieldDefn.GetPrecision());
            field.setNullable(fieldDefn.IsNullable() != 0);
            fields.add(field);
        }
        int geometryType = layer.GetGeomType();
        type.geometryName = geometryName(layer);
        if (type.geometryName != null) {
            FeatureField shape = new FeatureField();
            shape.setName(type.geometryName);
            shape.setAliasName(type.geometryName);
            shape.setFieldType(FIELD_SHAPE);
            shape.setNullable(true);
            fields.add(shape);
            type.geometryType = geometryType(geometryType);
        }
        type.fields = fields.toArray(new FeatureField[0]);
        SpatialReference srs = layer.GetSpatialRef();
        if (srs != null) {
            SpatialRef spatialRef = new SpatialRef();
            srs.AutoIdentifyEPSG();
            String code = srs.GetAuthorityCode(null);
            spatialRef.setSrid(code == null ? null : Integer.valueOf(code));
            spatialRef.setName(srs.GetName());
            spatialRef.setWkt(srs.ExportToWkt());
            type.spatialRef = spatialRef;
        }
        type.count = layer.GetFeatureCount();
        if (type.count > 0 && geometryType != ogr.wkbNone) {
            double[] extent = layer.GetExtent(true);
            if (extent != null) {
                type.envelope = new Envelope(extent[0], extent[1], extent[2], extent[3]);
            }
        }
        return type;
    }

    /** Reads up to {@code rows} features from {@code offset} on. */
    public static void readFeatures(Layer layer, long offset, int rows, List<SimpleFeature> features) {
        layer.ResetReading();
        if (offset > 0 && layer.SetNextByIndex(offset) != 0) {
            return;
        }
        FeatureDefn defn = layer.GetLayerDefn();
        String geometryName = geometryName(layer);
        WKBReader wkbReader = new WKBReader();
        for (int n = 0; n < rows; n++) {
            Feature feature = layer.GetNextFeature();
            if (feature == null) {
                break;
            }
            StoreFeature storeFeature = new StoreFeature(String.valueOf(feature.GetFID()));
            for (int i = 0; i < defn.GetFieldCount(); i++) {
                storeFeature.attributes.put(defn.GetFieldDefn(i).GetName(), value(feature, i));
            }
            if (geometryName != null) {
                Geometry geometry = feature.GetGeometryRef();
                try {
                    storeFeature.attributes.put(geometryName, geometry == null ? null : wkbReader.read(geometry.ExportToWkb()));
                } catch (org.locationtech.jts.io.ParseException e) {
                    throw new IllegalStateException("unreadable geometry in feature " + feature.GetFID(), e);
                }
            }
            features.add(storeFeature);
            feature.delete();
        }
    }

    /** Creates a data source of an OGR driver, or opens it for update where it stands. */
    public static DataSource openForWrite(Location location) {
        if (!"PostgreSQL".equals(location.driver)) {
            File file = new File(location.connection);
            if (file.exists()) {
                DataSource existing = ogr.Open(location.connection, 1);
                if (existing != null) {
                    return existing;
                }
            }
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
        } else {
            DataSource existing = ogr.Open(location.connection, 1);
            if (existing != null) {
                return existing;
            }
        }
        Driver driver = ogr.GetDriverByName(location.driver);
        if (driver == null) {
            throw new IllegalStateException("no OGR driver " + location.driver);
        }
        DataSource created = driver.CreateDataSource(location.connection);
        if (created == null) {
            throw new IllegalStateException("cannot create " + location.connection + ": " + gdal.GetLastErrorMsg());
        }
        return created;
    }

    /** Index of the layer with this name in a data source, or -1. */
    public static int layerIndex(DataSource dataSource, String name) {
        for (int i = 0; i < dataSource.GetLayerCount(); i++) {
            if (dataSource.GetLayer(i).GetName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Name of a layer's geometry attribute ("geometry" when OGR gives none), or null when it has no geometry. */
    private static String geometryName(Layer layer) {
        if (layer.GetGeomType() == ogr.wkbNone) {
            return null;
        }
        String column = layer.GetGeometryColumn();
        return column == null || column.isEmpty() ? "geometry" : column;
    }

    private static Object value(Feature feature, int i) {
        if (!feature.IsFieldSetAndNotNull(i)) {
            return null;
        }
        int type = feature.GetFieldType(i);
        if (type == ogr.OFTInteger) {
            return feature.GetFieldAsInteger(i);
        } else if (type == ogr.OFTInteger64) {
            return feature.GetFieldAsInteger64(i);
        } else if (type == ogr.OFTReal) {
            return feature.GetFieldAsDouble(i);
        }
        return feature.GetFieldAsString(i);
    }

    private static Integer fieldType(int ogrType) {
        if (ogrType == ogr.OFTInteger) {
            return FIELD_INT;
        } else if (ogrType == ogr.OFTInteger64) {
            return FIELD_LONG;
        } else if (ogrType == ogr.OFTReal) {
            return FIELD_DOUBLE;
        } else if (ogrType == ogr.OFTDate || ogrType == ogr.OFTDateTime || ogrType == ogr.OFTTime) {
            return FIELD_DATETIME;
        }
        return FIELD_STRING;
    }

    /** Geometry family in the bits above the lowest two: 0-3 point, 4-7 line, 8-11 polygon. */
    private static Byte geometryType(int ogrType) {
        int flat = ogr.GT_Flatten(ogrType);
        if (flat == ogr.wkbPoint) {
            return 0;
        } else if (flat == ogr.wkbMultiPoint) {
            return 1;
        } else if (flat == ogr.wkbLineString) {
            return 4;
        } else if (flat == ogr.wkbMultiLineString) {
            return 5;
        } else if (flat == ogr.wkbPolygon) {
            return 8;
        } else if (flat == ogr.wkbMultiPolygon) {
            return 9;
        }
        return null;
    }

    /** Schema of a feature class as it stood when it was read. */
    public static final class StoreFeatureType implements SimpleFeatureType {
        String typeName;
        String geometryName;
        FeatureField[] fields;
        SpatialRef spatialRef;
        Envelope envelope;
        Byte geometryType;
        long count;

        @Override
        public String getTypeName() {
            return typeName;
        }

        @Override
        public GeometryDescriptor getGeometryDescriptor() {
            return geometryName == null ? null : () -> geometryName;
        }

        public FeatureField[] getFields() {
            return fields;
        }

        public SpatialRef getSpatialRef() {
            return spatialRef;
        }

        public Envelope getEnvelope() {
            return envelope;
        }

        public Byte getGeometryType() {
            return geometryType;
        }

        public long getCount() {
            return count;
        }
    }

    /** One feature read from the store. */
    static final class StoreFeature implements SimpleFeature {
        private final String id;
        final Map<String, Object> attributes = new LinkedHashMap<>();

        StoreFeature(String id) {
            this.id = id;
        }

        @Override
        public String getID() {
            return id;
        }

        @Override
        public Object getAttribute(String name) {
            return attributes.get(name);
        }
    }
}
