/*
 * Exposes a single CSV, XLS or XLSX file, read from a local path or through an IFileStorage, as a
 * feature workspace whose datasets are its sheets; a CSV file gives one dataset named after the
 * file. The constructors fix the format from the file extension. open() checks that the file
 * exists and detects the text charset, which readSheet later uses for CSV input. Each sheet is
 * wrapped as an ExcelTable with FID as its OID field, rows are pushed into a caller's ReadListener
 * by readSheet, and createTable writes a header row and uploads the result when storage is in use.
 * SQL, transactions, feature classes and raster calls either do nothing, return null or throw
 * UnsupportedOperationException.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelReader;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.read.listener.ReadListener;
import com.alibaba.excel.read.metadata.ReadSheet;
import com.alibaba.excel.support.ExcelTypeEnum;
import com.garralin.adf.gis.basic.LicChecker;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureDataset;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.IGroupDataset;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.ITableView;
import com.garralin.adf.gis.geodb.IWorkspaceFactory;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.excel.ExcelWorkspaceFactory;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.raster.info.PixelDataType;
import com.garralin.atlas.license.authorize.LicenseCheck;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName ExcelWorkspace
 * @Description Excel文件工作空间
 */
public class ExcelWorkspace implements IFeatureWorkspace {
    protected final Logger log = LoggerFactory.getLogger(getClass());

    static {
        // Runs the GIS module licence check once, when the class is initialised, while holding the
        // LicenseCheck class lock.
        synchronized (LicenseCheck.class) {
            LicenseCheck.isValid(LicChecker.EnumModule.modGIS.value);
        }
    }

    /**
     * Every table opened by openSheet uses this name as its OID field, and createTable adds an OID
     * field with this name when the caller's fields contain none.
     */
    public static final String OID_FIELD_NAME = "FID";
    private IWorkspaceFactory workspaceFactory;
    /**
     * Holds the local path or the storage key of the file, depending on whether fileStorage is
     * set.
     */
    protected String connectionString;
    protected ExcelTypeEnum excelType;
    /**
     * Only set for CSV files, where it becomes the single dataset name; it stays null for
     * workbooks.
     */
    protected String fileBaseName = null;
    /**
     * Stays UTF-8 until open() replaces it with the detected charset; it affects only CSV reads.
     */
    protected String charset = "UTF-8";
    /**
     * While non-null, every read and write goes through this storage; close() sets it to null,
     * after which connectionString is treated as a local path.
     */
    protected IFileStorage fileStorage;

    /**
     * @param szConnString 连接字符串（csv、xls或xlsx文件路径）
     */
    public ExcelWorkspace(IWorkspaceFactory workspaceFactory, String szConnString, String userName, String password, Map options) {
        this.workspaceFactory = workspaceFactory;
        this.connectionString = szConnString;
        File file = new File(connectionString);
        // The extension test ignores case, and any name that ends neither in .csv nor in .xls,
        // including one with no extension, is treated as XLSX. For "data/points.csv" the base name
        // is "points".
        if (file.getName().toLowerCase().endsWith(".csv")) {
            this.excelType = ExcelTypeEnum.CSV;
            int index = file.getName().lastIndexOf(".");
            fileBaseName = file.getName().substring(0, index);
        } else if (file.getName().toLowerCase().endsWith(".xls")) {
            this.excelType = ExcelTypeEnum.XLS;
        } else {
            this.excelType = ExcelTypeEnum.XLSX;
        }
    }

    /**
     * Detects the format the same way as the other constructor, but keeps the storage so the file
     * is read and written through it.
     */
    public ExcelWorkspace(IWorkspaceFactory workspaceFactory, String szConnString, IFileStorage fileStorage, Map options) {
        this.workspaceFactory = workspaceFactory;
        this.connectionString = szConnString;
        this.fileStorage = fileStorage;
        File file = new File(connectionString);
        if (file.getName().toLowerCase().endsWith(".csv")) {
            this.excelType = ExcelTypeEnum.CSV;
            int index = file.getName().lastIndexOf(".");
            fileBaseName = file.getName().substring(0, index);
        } else if (file.getName().toLowerCase().endsWith(".xls")) {
            this.excelType = ExcelTypeEnum.XLS;
        } else {
            this.excelType = ExcelTypeEnum.XLSX;
        }
    }

    /**
     * 返回此对象连接的连接字符串
     *
     * @return 连接字符串
     */
    @Override
    public String getConnectionString() {
        return connectionString;
    }

    /**
     * 返回当前打开的工作空间所属的工作空间工厂
     *
     * @return 当前打开的工作空间所属的工作空间工厂
     */
    @Override
    public IWorkspaceFactory getWorkspaceFactory() {
        return workspaceFactory;
    }

    /**
     * 返回是否已打开
     *
     * @return 是否已打开
     */
    @Override
    public boolean getOpened() {
        // Returns false whether or not open() has run.
        return false;
    }

    /**
     * 打开工作空间（会检测文件编码）
     *
     * @return 操作是否成功
     */
    @SneakyThrows
    @Override
    public boolean open() {
        try {
            // A local file must exist and be a regular file, otherwise an IOException carrying the
            // path is thrown.
            if (this.fileStorage == null) {
                File file = new File(connectionString);
                if (!file.exists() || !file.isFile()) {
                    throw new IOException(connectionString + "不存在");
                }
                charset = readCharset(file);
            } else {
                // With storage, only the existence check is fatal; a charset detection failure is
                // logged and the charset keeps its current value.
                if (!this.fileStorage.fileExist(connectionString)) {
                    throw new IOException(connectionString + "不存在");
                }
                try (InputStream inputStream = fileStorage.openFileStream(connectionString)) {
                    charset = detectCharset(inputStream);
                } catch (Exception e) {
                    log.error("读取文件编码异常", e);
                }
            }
            return true;
        } catch (Exception e) {
            // The exception is rethrown unchanged; @SneakyThrows lets the checked IOException
            // leave a method that declares none.
            throw e;
        }
    }

    /**
     * 关闭工作空间
     */
    @Override
    public void close() {
        // The storage reference is dropped even when closing it fails, and the failure is only
        // logged.
        try {
            if (fileStorage != null)
                fileStorage.close();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            fileStorage = null;
        }
    }

    /**
     * 复制一个当前对象
     *
     * @return 当前对象
     */
    @Override
    public IFeatureWorkspace clone() {
        // With a fileStorage the clone reads through the same storage; otherwise it is opened by
        // a new factory from the connection string alone and reads it as a local path.
        if (fileStorage != null) {
            // The clone shares this workspace's fileStorage object, and it is opened so its
            // charset is detected.
            ExcelWorkspace workspace = new ExcelWorkspace(this.workspaceFactory, connectionString, fileStorage, null);
            workspace.open();
            return workspace;
        }
        // Without storage, a new factory opens the connection string as a local path; the charset
        // is then whatever that factory's openWorkspace leaves.
        ExcelWorkspaceFactory workspaceFactory = new ExcelWorkspaceFactory();
        return workspaceFactory.openWorkspace(connectionString, null,null,null);
    }

    /**
     * 同步工作空间下的数据（不做处理）
     */
    @Override
    public void synchronize() {

    }

    @Override
    public void synchronizeDataset(String szDatasetName) {

    }

    /**
     * 返回工作空间下所有数据集
     *
     * @return 工作空间下所有数据集
     */
    @Override
    public List<IGeoDataset> getDatasets() {
        List<IGeoDataset> datasets = new ArrayList<>();
        // A CSV file has no sheet list, so its only dataset is named after the file.
        if (excelType == ExcelTypeEnum.CSV) {
            IGeoDataset feature = openSheet(fileBaseName);
            if (feature != null) {
                datasets.add(feature);
            }
            return datasets;
        }
        // Each sheet of the workbook becomes a dataset in the order of EasyExcel's sheet list, and
        // the reader is closed once the names have been read.
        if (this.fileStorage == null) {
            try (ExcelReader excelReader = EasyExcel.read(connectionString).build()) {
                List<ReadSheet> sheetList = excelReader.excelExecutor().sheetList();
                for (ReadSheet readSheet : sheetList) {
                    IGeoDataset feature = openSheet(readSheet.getSheetName());
                    if (feature != null) {
                        datasets.add(feature);
                    }
                }
            }
        } else {
            // A storage stream carries no file name, so the format found in the constructor is
            // passed explicitly; the storage is connected before the stream is opened.
            fileStorage.connect();
            try (ExcelReader excelReader = EasyExcel.read(fileStorage.openFileStream(connectionString)).excelType(excelType).build()) {
                List<ReadSheet> sheetList = excelReader.excelExecutor().sheetList();
                for (ReadSheet readSheet : sheetList) {
                    IGeoDataset feature = openSheet(readSheet.getSheetName());
                    if (feature != null) {
                        datasets.add(feature);
                    }
                }
            }
        }
        return datasets;
    }

    /**
     * 返回指定类型的数据集
     *
     * @param eTypes 数据集类型
     * @return 指定类型的数据集
     */
    @Override
    public List<IGeoDataset> getDatasets(GeoDatasetType... eTypes) {
        List<IGeoDataset> datasets = getDatasets();
        // A null type array returns every dataset, while an empty one matches nothing and returns
        // an empty list.
        if (eTypes == null) {
            return datasets;
        }
        List<GeoDatasetType> typeList = Arrays.asList(eTypes);
        return datasets.stream().filter(dataset -> typeList.contains(dataset.getType())).collect(Collectors.toList());
    }

    /**
     * 返回指定类型的数据集名称
     *
     * @param eType 数据集类型
     * @return 指定类型的数据集名称
     */
    @Override
    public List<String> getDatasetNames(GeoDatasetType eType) {
        List<String> list = new ArrayList<>();
        // Names are listed only for Table; any other type gives an empty list. For a CSV file the
        // list holds just fileBaseName.
        if (eType == GeoDatasetType.Table) {
            if (excelType == ExcelTypeEnum.CSV) {
                list.add(fileBaseName);
                return list;
            } else if (this.fileStorage == null) {
                try (ExcelReader excelReader = EasyExcel.read(connectionString).build()) {
                    List<ReadSheet> sheetList = excelReader.excelExecutor().sheetList();
                    for (ReadSheet readSheet : sheetList) {
                        list.add(readSheet.getSheetName());
                    }
                }
            } else {
                fileStorage.connect();
                try (ExcelReader excelReader = EasyExcel.read(fileStorage.openFileStream(connectionString)).excelType(excelType).build()) {
                    List<ReadSheet> sheetList = excelReader.excelExecutor().sheetList();
                    for (ReadSheet readSheet : sheetList) {
                        list.add(readSheet.getSheetName());
                    }
                }
            }
        }
        return list;
    }

    /**
     * 返回指定名称的数据集是否存在
     *
     * @param name 数据集名称
     * @return 指定名称的数据集是否存在
     */
    @Override
    public boolean datasetExist(String name) {
        // Names are compared ignoring case, so "sheet1" finds a sheet named "Sheet1"; each call
        // reads the sheet list again.
        for (String datasetName : getDatasetNames(GeoDatasetType.Table)) {
            if (datasetName.equalsIgnoreCase(name))
                return true;
        }
        return false;
    }

    /**
     * 打开指定名称的地理数据集对象
     *
     * @param name 数据集名称，如果为空则打开第一个数据集
     * @return 地理数据集对象
     */
    @Override
    public IGeoDataset openGeoDataset(String name) {
        for (String datasetName : getDatasetNames(GeoDatasetType.Table)) {
            // A null or blank name opens the first listed sheet; otherwise the first name that
            // matches ignoring case is opened. No match, or no sheets, returns null.
            if (datasetName.equalsIgnoreCase(name) || name == null || name.trim().isEmpty()) {
                return openSheet(datasetName);
            }
        }
        return null;
    }

    /**
     * 返回是否处于事务状态
     *
     * @return 是否处于事务状态
     */
    @Override
    public boolean getInTransaction() {
        return false;
    }

    /**
     * 开启事务
     */
    @Override
    public void beginTransaction() {

    }

    /**
     * 提交事务
     */
    @Override
    public void commitTransaction() {

    }

    /**
     * 回滚事务
     */
    @Override
    public void rollbackTransaction() {

    }

    /**
     * 执行sql语句
     *
     * @param szSql 带占位符的sql语句
     * @return 受到影响的行数
     */
    @Override
    public int excuteSql(String szSql) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public int excuteSql(String szSql, Object... args) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    /**
     * 执行sql查询语句
     *
     * @param szSql 带占位符的sql语句
     * @return 查询的结果
     */
    @Override
    public ICursor excuteQuerySql(String szSql) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public ICursor excuteQuerySql(String szSql, Object... args) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    /**
     * 执行scalar查询
     *
     * @param szSql 带占位符的sql语句
     * @return 查询的结果
     */
    @Override
    public Object queryScalar(String szSql, Object... args) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    /**
     * 执行单条查询
     *
     * @param szSql 带占位符的sql语句
     * @return 查询的结果
     */
    @Override
    public Map<String, Object> queryOne(String szSql, Object... args) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    /**
     * 执行列表查询
     *
     * @param szSql 带占位符的sql语句
     * @return 查询的结果
     */
    @Override
    public List<Map<String, Object>> queryList(String szSql, Object... args) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    /**
     * sql语句所查询的数据是否存在
     *
     * @param szSql 带占位符的sql语句
     * @return sql语句所查询的数据是否存在
     */
    @Override
    public boolean dataExist(String szSql, Object... args) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    /**
     * 打开要素数据集
     *
     * @param szName 名称
     * @return 要素数据集
     */
    @Override
    public IFeatureDataset openFeatureDataset(String szName) {
        return null;
    }

    /**
     * 创建数据集
     *
     * @param name                  名称
     * @param spatialReferenceSystem 坐标系
     * @return 要素数据集
     */
    @Override
    public IFeatureDataset createFeatureDataset(String name, ISpatialReferenceSystem spatialReferenceSystem) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    /**
     * 打开要素类
     *
     * @param name 名称
     * @return 要素类
     */
    @Override
    public IFeatureClass openFeatureClass(String name) {
        return null;
    }

    /**
     * 创建要素类
     *
     * @param name           名称
     * @param fields         字段信息
     * @param eType          要素类型
     * @param shapeFieldName 形状字段名称
     * @param subtypeName    子类型名称
     * @return 要素类
     */
    @Override
    public IFeatureClass createFeatureClass(String name, IFields fields, FeatureType eType, String shapeFieldName, String subtypeName) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    /**
     * 打开表
     *
     * @param name 名称
     * @return 表
     */
    @Override
    public ITable openTable(String name) {
        // Returns null both when no sheet matches and when the dataset found is not an ITable.
        IGeoDataset dataset = openGeoDataset(name);
        return dataset instanceof ITable ? (ITable) dataset : null;
    }

    /**
     * Copies the storage's file, where it exists, to a new local temp file whose name ends with
     * suffix. Writers fill that copy and upload it in the file's place.
     */
    File copyFromStorage(String suffix) throws IOException {
        // The random UUID prefix keeps the name from clashing with an existing temp file, and the
        // suffix keeps the original name and extension at the end.
        File file = new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID() + suffix);
        fileStorage.connect();
        // When the storage has no such file, nothing is copied and the returned path does not
        // exist yet, so callers write a new file there.
        if (fileStorage.fileExist(connectionString)) {
            try (InputStream inputStream = fileStorage.openFileStream(connectionString)) {
                Files.copy(inputStream, file.toPath());
            }
        }
        return file;
    }

    /**
     * 创建表
     *
     * @param name   名称
     * @param fields 字段信息
     * @return 表
     */
    @SneakyThrows
    @Override
    public ITable createTable(String name, IFields fields) {
        List<IField> excelFields = new ArrayList<>();
        List<String> headerFields = new ArrayList<>();
        String oid = null;
        boolean hasFidField = false;
        // When several fields have type OID, the last one becomes the OID field; every field, OID
        // included, keeps its place in the header row.
        for (IField field : fields) {
            if (field.getFieldType() == FieldType.OID) {
                hasFidField = true;
                oid = field.getName();
            }
            excelFields.add(field);
            headerFields.add(field.getName());
        }
        if (!hasFidField) {
            // A missing OID field is added only to the table's field list, at index 0, and never
            // to the header row written to the sheet; hasFidField passes on whether the caller
            // supplied one.
            excelFields.add(0, new Field(OID_FIELD_NAME, OID_FIELD_NAME, FieldType.OID));
            oid = OID_FIELD_NAME;
        }
        // With a fileStorage the file is written as a local copy that is then uploaded in its
        // place. The header names are written as a single data row of the sheet. An existing
        // workbook is the template of the new file, so its other sheets are kept.
        File file = new File(connectionString);
        if (fileStorage != null) {
            // The local copy's name ends with the original file name, so its extension still
            // matches the workbook type when it is written.
            file = copyFromStorage(file.getName());
        }
        // An existing workbook is written to a temp file first because it is also the template
        // being read; only after the writer closes is the result copied back over the original.
        if (excelType != ExcelTypeEnum.CSV && file.isFile()) {
            File tempFile = File.createTempFile("excel", null);
            try {
                try (ExcelWriter excelWriter = EasyExcel.write(tempFile).excelType(excelType).withTemplate(file).build()) {
                    excelWriter.write(Arrays.asList(headerFields), EasyExcel.writerSheet(name).build());
                }
                Files.copy(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // The temp file is removed whether or not writing or copying succeeded.
                Files.deleteIfExists(tempFile.toPath());
            }
        } else {
            // A CSV file, or a workbook that does not exist yet, is written from scratch with the
            // single header row.
            EasyExcel.write(file).sheet(name).doWrite(Arrays.asList(headerFields));
        }
        if (fileStorage != null) {
            // The local copy is uploaded under connectionString and then deleted.
            fileStorage.upload(file.getPath(), connectionString, true);
            Files.delete(file.toPath());
        }
        // The table's name and alias are both the sheet name, and its OID field, fields and
        // hasFidField come from the loop above rather than from reading the sheet.
        ExcelTable table = new ExcelTable(this, name, name);
        table.oidFieldName = oid;
        table.fields = new Fields(excelFields);
        table.hasFidField = hasFidField;
        return table;
    }

    /**
     * 打开表视图
     *
     * @param name 名称
     * @return 表视图
     */
    @Override
    public ITableView openTableView(String name) {
        return null;
    }

    /**
     * 创建表视图
     *
     * @param name              名称
     * @param szCreateViewSql 创建视图的sql语句
     * @return 表视图
     */
    @Override
    public ITableView createTableView(String name, String szCreateViewSql) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    /**
     * 打开栅格数据集
     *
     * @param name 名称
     * @return 栅格数据集
     */
    @Override
    public IMosaicDataset openMosaicDataset(String name) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    /**
     * 创建栅格数据集
     *
     * @param name                   名称
     * @param exFields               字段信息
     * @param spatialReferenceSystem 坐标系
     * @param nBandCount             波段数
     * @param nPixelDataType         像元类型
     * @return 栅格数据集
     */
    @Override
    public IMosaicDataset createMosaicDataset(String name, IFields exFields, ISpatialReferenceSystem spatialReferenceSystem, int nBandCount, PixelDataType nPixelDataType) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public IGroupDataset createGroupDataset(String name, String aliasName) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public IGroupDataset openGroupDataset(String name) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    /**
     * Builds the table without reading the file, so it succeeds even for a sheet name that does
     * not exist.
     */
    private IGeoDataset openSheet(String sheetName) {
        ExcelTable excelTable = new ExcelTable(this, sheetName, sheetName);
        excelTable.oidFieldName = OID_FIELD_NAME;
        return excelTable;
    }

    /**
     * headRowNumber tells EasyExcel how many leading rows to treat as header, and doReadSync
     * returns only after every row has been handed to readListener. A CSV read ignores sheetName
     * and decodes with the charset set by open(), or with UTF-8 if open() has not run.
     */
    protected void readSheet(ReadListener readListener, String sheetName, int headRowNumber) {
        if (this.fileStorage == null) {
            if (excelType == ExcelTypeEnum.CSV) {
                EasyExcel.read(connectionString, readListener).excelType(excelType).charset(Charset.forName(charset)).sheet().headRowNumber(headRowNumber).doReadSync();
            } else {
                EasyExcel.read(connectionString, readListener).excelType(excelType).sheet().sheetName(sheetName).headRowNumber(headRowNumber).doReadSync();
            }
        } else {
            // Any failure while reading from storage is rethrown as a RuntimeException naming the
            // sheet and the file, whereas local reads pass exceptions through unchanged.
            fileStorage.connect();
            try (InputStream inputStream = fileStorage.openFileStream(connectionString);) {
                if (excelType == ExcelTypeEnum.CSV) {
                    EasyExcel.read(inputStream, readListener).excelType(excelType).charset(Charset.forName(charset)).sheet().headRowNumber(headRowNumber).doReadSync();
                } else {
                    EasyExcel.read(inputStream, readListener).excelType(excelType).sheet().sheetName(sheetName).headRowNumber(headRowNumber).doReadSync();
                }
            } catch (Exception e) {
               throw new RuntimeException(sheetName + "读取失败："+ connectionString ,e);
            }
        }
    }

    /**
     * Falls back to UTF-8 when the file cannot be opened or read, which differs from
     * detectCharset's GB2312 default.
     */
    String readCharset(File sourceFile) {
        try (InputStream inputStream = Files.newInputStream(sourceFile.toPath());) {
            return detectCharset(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "UTF-8";
    }

    private String detectCharset(InputStream inputStream) {
        // GB2312 is the result unless a byte order mark or a valid three-byte UTF-8 sequence is
        // found, so an empty or all-ASCII input also gives GB2312.
        String charset = "GB2312";
        byte[] first3Bytes = new byte[3];
        try {
            boolean checked = false;
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            // Marks the start of the stream so reset() can return to the first byte after the
            // three bytes used for the byte order mark test.
            bis.mark(0);
            int read = bis.read(first3Bytes, 0, 3);
            if (read == -1) {
                return charset;
            }
            // A byte order mark is recognised from its leading bytes: FF FE gives UTF-16LE, FE FF
            // gives UTF-16BE, and EF BB BF gives UTF-8.
            if (first3Bytes[0] == (byte) 0xFF && first3Bytes[1] == (byte) 0xFE) {
                charset = "UTF-16LE";
                checked = true;
            } else if (first3Bytes[0] == (byte) 0xFE && first3Bytes[1] == (byte) 0xFF) {
                charset = "UTF-16BE";
                checked = true;
            } else if (first3Bytes[0] == (byte) 0xEF && first3Bytes[1] == (byte) 0xBB
                && first3Bytes[2] == (byte) 0xBF) {
                charset = "UTF-8";
                checked = true;
            }
            // Goes back to the start, so when no mark was found the scan below also covers the
            // first three bytes.
            bis.reset();
            if (!checked) {
                int loc = 0;
                int i = 0;
                // ASCII bytes (below 0x80) are skipped. The scan stops at the first byte from 0xF0
                // up, or at a stray continuation byte (0x80 to 0xBF), keeping GB2312.
                while ((i = bis.read()) != -1) {
                    loc++;
                    if (i >= 0xF0) {
                        break;
                    }
                    if (0x80 <= i && i <= 0xBF) {
                        break;
                    }
                    // A two-byte lead (0xC0 to 0xDF) followed by a continuation byte lets the scan
                    // go on without choosing UTF-8; any other next byte stops it.
                    if (0xC0 <= i && i <= 0xDF) {
                        i = bis.read();
                        if (0x80 <= i && i <= 0xBF) {
                        } else {
                            break;
                        }
                    } else if (0xE0 <= i && i <= 0xEF) {
                        // A three-byte lead decides the result. For 41 E4 B8 AD, 41 is skipped and
                        // E4 B8 AD gives UTF-8, while E4 41 stops with GB2312.
                        i = bis.read();
                        if (0x80 <= i && i <= 0xBF) {
                            i = bis.read();
                            if (0x80 <= i && i <= 0xBF) {
                                charset = "UTF-8";
                            }
                        }
                        break;
                    }
                }
            }
            // Closing the buffered stream also closes the caller's stream.
            bis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return charset;
    }
}
