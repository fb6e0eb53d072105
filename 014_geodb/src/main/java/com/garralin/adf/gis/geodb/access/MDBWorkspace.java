/*
 * Opens a Microsoft Access database file through JDBC using the UCanAccess driver. When the class
 * is first initialized, a static block runs a module licence check before any instance exists.
 * createConnection loads the driver class, builds the JDBC URL from the stored file path and
 * passes credentials only when a user name is present. close releases the inherited connection and
 * clears it. getDatasets scans the table metadata of that connection, and the typed variants
 * filter its result. Most open and create methods return null, false or throw
 * UnsupportedOperationException.
 */
package com.garralin.adf.gis.geodb.access;

import com.garralin.adf.gis.basic.LicChecker;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureDataset;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.ITableView;
import com.garralin.adf.gis.geodb.RDBMSWorkspace;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.raster.info.PixelDataType;
import lombok.SneakyThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class MDBWorkspace extends RDBMSWorkspace {

    static {
        // Runs once per class load, so it precedes every constructor call.
        LicChecker.check(LicChecker.EnumModule.modGIS.value);
    }

    /**
     * 构造函数
     *
     * @param connectionStr mdb文件路径
     * @param username 用户名
     * @param password 密码
     * @param properties 其他连接属性 以key/value形式指定
     */
    public MDBWorkspace(String connectionStr, String username, String password, Map properties) {
        // The raw Map of extra properties is passed up unchanged.
        super(connectionStr, username, password, properties);
    }

    @Override
    @SneakyThrows
    public Connection createConnection() {
        Connection con = null;
        try {
            String conStr = getJdbcUrl();
            // Loads and registers the UCanAccess driver, and throws ClassNotFoundException if it
            // is not on the classpath.
            Class.forName(getDriverClassName());
            // A null or empty user name selects the URL-only overload. For example, userName ""
            // calls getConnection(conStr) and ignores password.
            if (userName != null && userName.length() > 0) {
                con = DriverManager.getConnection(conStr, userName, password);
            } else {
                con = DriverManager.getConnection(conStr);
            }
        } catch (SQLException e) {
            throw e;
        }catch (ClassNotFoundException e){
            throw e;
        }
        return con;
    }

    @Override
    public String getDriverClassName() {
        return "net.ucanaccess.jdbc.UcanaccessDriver";
    }

    @Override
    public String getJdbcUrl() {
        return String.format("jdbc:ucanaccess://%s;memory=false", url);
    }

    @Override
    public String getConnectionString() {
        // Returns the bare file path, not the JDBC URL built by getJdbcUrl.
        return url;
    }

    @Override
    public String getName() {
        return "access";
    }

    @Override
    public void close()
    {
        // Close failures are logged and not rethrown.
        try {
            if(connection!=null)
                connection.close();
        } catch (Exception e){
            log.error(e.getMessage(),e);
        }finally {
            // Clearing the field in finally means a second close() finds null and does nothing.
            connection=null;
        }

    }

    /**
     * Does nothing, so calling it has no effect on the connection or datasets.
     */
    @Override
    public void synchronize() {

    }

    /**
     * 当前只读取表名,总是返回null
     */
    @Override
    @SneakyThrows
    public List<IGeoDataset> getDatasets()
    {
        Statement statement=null;
        ResultSet rs=null;
        java.util.List<String> geoDatasets = new java.util.ArrayList<String>();
        try {
            // Uses the inherited connection field. Because close() sets that field to null, an
            // open connection is needed here.
            statement = connection.createStatement();
            // The null catalog, null schema and "%" pattern, with null types, list every table of
            // every type. Column 3 of each result row is TABLE_NAME.
            rs =  connection.getMetaData().getTables(null, null, "%", null);

            while (rs.next()) {
                String tableName = rs.getString(3);
                if (tableName.equalsIgnoreCase("GDB_GeomColumns")) {
                }
                // 跳过系统表和空间索引表
                if(tableName.startsWith("GDB_")||tableName.endsWith("_SHAPE_Index")){
                    continue;
                }
                geoDatasets.add(rs.getString(3));
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            // Both objects are closed on success and on failure, via the inherited closeObject.
            closeObject(statement);
            closeObject(rs);
        }
        return null;
    }

    @Override
    public java.util.List<IGeoDataset> getDatasets(GeoDatasetType... datasetTypes)
    {
        java.util.List<IGeoDataset> geoDatasets= getDatasets();
        // A bare getDatasets() call passes an empty array, not null, so it reaches the filter.
        // Only an explicit (GeoDatasetType[]) null returns the unfiltered list.
        if(datasetTypes == null)
            return geoDatasets;
        // With getDatasets() as shown returning null, any non-null type array ends here with an
        // empty list.
        if(geoDatasets == null)
            return new java.util.ArrayList<IGeoDataset>();
        java.util.List<GeoDatasetType> typeList = java.util.Arrays.asList(datasetTypes);
        // Keeps a dataset when its getType() equals one of the requested types. A dataset with a
        // null type matches only if null was requested.
        return geoDatasets.stream().filter(dataset -> typeList.contains(dataset.getType())).collect(Collectors.toList());
    }

    @Override
    public java.util.List<String> getDatasetNames(GeoDatasetType datasetType){
        // A single argument is wrapped into a one-element array, even when it is null. The varargs
        // array is therefore never null, and with getDatasets() as shown the result is always an
        // empty list.
        java.util.List<IGeoDataset> geoDatasets= getDatasets(datasetType);
        java.util.List<String> nameList = new java.util.ArrayList<String>();
        for(int i=0;i< geoDatasets.size();i++){
            nameList.add(geoDatasets.get(i).getName());
        }
        return nameList;
    }

    @Override
    public boolean datasetExist(String datasetName) {
        // Reports false for every name, whether or not the table exists.
        return false;
    }

    @Override
    public IGeoDataset openGeoDataset(String datasetName){
        // Returns null for any name, so callers must check before use.
        return null;
    }

    @Override
    public ICursor excuteQuerySql(String sql){
        return null;
    }

    @Override
    public IFeatureDataset openFeatureDataset(String datasetName){
        // Unlike the MDBTable methods, these UnsupportedOperationExceptions carry no message.
        throw new UnsupportedOperationException();
    }

    @Override
    public IFeatureDataset createFeatureDataset(String datasetName, ISpatialReferenceSystem spatialReferenceSystem){
        throw new UnsupportedOperationException();
    }

    @Override
    public IFeatureClass openFeatureClass(String datasetName){
        // Returns null rather than an MDBFeatureClass, whatever the name.
        return null;
    }

    @Override
    public IFeatureClass createFeatureClass(String datasetName,IFields fields,FeatureType featureType,String shapeFieldName, String tagFieldName){
        throw new UnsupportedOperationException();
    }

    @Override
    public ITable openTable(String datasetName){
        // Returns null rather than an MDBTable, whatever the name.
        return null;
    }

    @Override
    public ITable createTable(String datasetName, IFields fields){
        throw new UnsupportedOperationException();
    }

    @Override
    public ITableView openTableView(String datasetName){
        throw new UnsupportedOperationException();
    }

    @Override
    public ITableView createTableView(String datasetName, String sql){
        throw new UnsupportedOperationException();
    }

    @Override
    public IMosaicDataset openMosaicDataset(String datasetName){
        throw new UnsupportedOperationException();
    }

    @Override
    public IMosaicDataset createMosaicDataset(String datasetName, IFields fields,
                                              ISpatialReferenceSystem spatialReferenceSystem, int bandSize, PixelDataType pixelDataType){
        throw new UnsupportedOperationException();
    }
}
