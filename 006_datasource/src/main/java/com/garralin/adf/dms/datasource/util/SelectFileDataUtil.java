/*
 * Classifies entries of an IFileStorage by directory marker files or file extension and builds
 * SelectFileDataDTO rows for a data-picker tree. getSelectFileData turns one path into at most one
 * row. getDataFromFile lists the children of a row: folder entries, the datasets inside a
 * geodatabase-like file, or the sheets of a workbook. getDataFromFolderRecursion flattens a whole
 * subtree through those two methods. Every decision goes through canDisplayFilter, which ORs
 * per-filter FilterResult flags across the requested filterTypes; together those flags decide
 * whether a row appears, can be expanded, and can be picked.
 */
package com.garralin.adf.dms.datasource.util;

import com.garralin.adf.dms.common.util.ExcelUtil;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ObjectCloseUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.dto.file.FileDataTypeEnum;
import com.garralin.adf.dms.datasource.dto.file.SelectFileDataDTO;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.ITable;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * 文件选取工具类
 */
public class SelectFileDataUtil {
    private static final Logger log = LoggerFactory.getLogger(SelectFileDataUtil.class);

    /**
     * Returns the plain classification of a path, with no filtering. It checks directories for
     * marker files and maps regular files by lowercased extension. A missing path yields File, not
     * null. Unlike getSelectFileData, this method skips the isGridInfo check, and it maps fewer
     * extensions. Anything unlisted, ".shp" and ".tif" included, stays File.
     */
    public static FileDataTypeEnum getDataType(IFileStorage fileStorage, String filePath) {
        // File is the fallback for a missing path, for a regular file with an unlisted extension,
        // and for an unmatched directory that ends up as Folder.
        FileDataTypeEnum typeEnum = FileDataTypeEnum.File;
        IFileset file = fileStorage.getFile(filePath);
        if (file != null) {
            if (file.getIsDirectory()) {
                // The order matters: a directory that carries markers for several kinds takes the
                // first match, and FileGDB wins over grid, tile and 3D Tiles.
                if (isFileGDB(fileStorage, file)) {
                    typeEnum = FileDataTypeEnum.FileGDB;
                } else if (isGridFile(fileStorage, file)) {
                    typeEnum = FileDataTypeEnum.RasterGridFile;
                } else if (isArcgisTileFile(fileStorage, file)) {
                    typeEnum = FileDataTypeEnum.ArcgisTile;
                } else if (is3dTilesFile(fileStorage, file)) {
                    typeEnum = FileDataTypeEnum.Tiles3d;
                } else {
                    typeEnum = FileDataTypeEnum.Folder;
                }
            } else {
                // The extension comes from the fileset and is matched with its leading dot, e.g.
                // "Roads.GPKG" gives ".gpkg" and so GeoPackage.
                String ext = file.getExt().toLowerCase();
                switch (ext) {
                    case ".gpkg":
                        typeEnum = FileDataTypeEnum.GeoPackage;
                        break;
                    case ".db":
                        typeEnum = FileDataTypeEnum.SQLite;
                        break;
                    case ".mdb":
                        typeEnum = FileDataTypeEnum.MDB;
                        break;
                    case ".geojson":
                        typeEnum = FileDataTypeEnum.GeoJSON;
                        break;
                    case ".gml":
                        typeEnum = FileDataTypeEnum.GML;
                        break;
                    case ".kml":
                        typeEnum = FileDataTypeEnum.KML;
                        break;
                    case ".000":
                        typeEnum = FileDataTypeEnum.S57;
                        break;
                    case ".xlsx":
                    case ".xls":
                        typeEnum = FileDataTypeEnum.Excel;
                        break;
                    case ".csv":
                        typeEnum = FileDataTypeEnum.Csv;
                        break;
                    case ".dbf":
                        typeEnum = FileDataTypeEnum.Dbf;
                        break;
                    case ".txt":
                        typeEnum = FileDataTypeEnum.Txt;
                        break;
                    default:
                        break;
                }
            }
        }
        return typeEnum;
    }

    /**
     * 获取选取文件信息
     *
     * @param fileStorage    fileStorage
     * @param filePath       filePath
     * @param filterTypes    filterTypes
     * @param customFileExts 逗号分隔自定义后缀
     * @return SelectFileDataDTO
     */
    public static SelectFileDataDTO getSelectFileData(IFileStorage fileStorage, String filePath, List<FileDataTypeEnum> filterTypes, String customFileExts) {
        // Set by whichever branch classifies the entry. A DTO is only created after filterResult
        // has been assigned, which keeps the final block free of null dereferences.
        FilterResult filterResult = null;

        SelectFileDataDTO openFileDataDTO = null;
        // filterTypes must be non-null on every path below, because both canDisplayFilter and the
        // custom-extension check iterate or query it.
        IFileset fileset = fileStorage.getFile(filePath);
        if (fileset == null) {
            // A path that does not exist produces no row, so callers can drop a null result
            // without any further check.
            return null;
        }

        String fileName = fileset.getName();
        String fileFullPath = fileset.getFullPath();
        // Directories are classified by marker files in a fixed order. The first matching kind
        // decides the type, and an ordinary directory ends up as Folder.
        if (fileset.getIsDirectory()) {
            if (isFileGDB(fileStorage, fileset)) {
                filterResult = canDisplayFilter(FileDataTypeEnum.FileGDB, filterTypes);
                if (filterResult.canDisplay) {
                    openFileDataDTO = new SelectFileDataDTO();
                    openFileDataDTO.setType(FileDataTypeEnum.FileGDB.getValue());
                }
            } else if (isGridFile(fileStorage, fileset)) {
                filterResult = canDisplayFilter(FileDataTypeEnum.RasterGridFile, filterTypes);
                if (filterResult.canDisplay) {
                    openFileDataDTO = new SelectFileDataDTO();
                    openFileDataDTO.setType(FileDataTypeEnum.RasterGridFile.getValue());
                }
            } else if (isGridInfo(fileStorage, fileset)) {
                // An "info" directory that holds arc.dir is hidden entirely, whatever the filters,
                // so it never shows up as a plain folder beside its grids.
                return null;
            } else if (isArcgisTileFile(fileStorage, fileset)) {
                filterResult = canDisplayFilter(FileDataTypeEnum.ArcgisTile, filterTypes);
                if (filterResult.canDisplay) {
                    openFileDataDTO = new SelectFileDataDTO();
                    openFileDataDTO.setType(FileDataTypeEnum.ArcgisTile.getValue());
                }
            } else if (is3dTilesFile(fileStorage, fileset)) {
                filterResult = canDisplayFilter(FileDataTypeEnum.Tiles3d, filterTypes);
                if (filterResult.canDisplay) {
                    openFileDataDTO = new SelectFileDataDTO();
                    openFileDataDTO.setType(FileDataTypeEnum.Tiles3d.getValue());
                }
            } else {
                filterResult = canDisplayFilter(FileDataTypeEnum.Folder, filterTypes);
                if (filterResult.canDisplay) {
                    openFileDataDTO = new SelectFileDataDTO();
                    openFileDataDTO.setType(FileDataTypeEnum.Folder.getValue());
                }
            }
        } else {
            // Here the extension is taken from the requested path rather than from the fileset. It
            // is lowercased so that the case labels and the custom list both compare in lower
            // case.
            String ext = FileUtil.getExtension(filePath).toLowerCase();
            //选取普通文件且指定了自定义后缀时，只保留这些后缀的文件
            if (filterTypes.contains(FileDataTypeEnum.File) && StringUtil.isNotEmpty(customFileExts)) {
                // Entries are lowercased and compared to ext exactly as the switch sees it, with
                // its leading dot. The list therefore has to use the same form, e.g. ".csv,.txt".
                // A file whose extension is not listed returns null before any type check runs.
                List<String> filterExts = StringUtil.split(customFileExts, ",", (s) -> s.toLowerCase());
                if (!filterExts.contains(ext)) {
                    return null;
                }
            }
            // Each case asks canDisplayFilter about the type the extension implies, and it creates
            // a row only when at least one filter allows display. Extensions with no case fall to
            // the generic File type.
            switch (ext) {
                case ".gpkg":
                    filterResult = canDisplayFilter(FileDataTypeEnum.GeoPackage, filterTypes);
                    if (filterResult.canDisplay) {
                        openFileDataDTO = new SelectFileDataDTO();
                        openFileDataDTO.setType(FileDataTypeEnum.GeoPackage.getValue());
                    }
                    break;
                case ".db":
                    filterResult = canDisplayFilter(FileDataTypeEnum.SQLite, filterTypes);
                    if (filterResult.canDisplay) {
                        openFileDataDTO = new SelectFileDataDTO();
                        openFileDataDTO.setType(FileDataTypeEnum.SQLite.getValue());
                    }
                    break;
                case ".mdb":
                    filterResult = canDisplayFilter(FileDataTypeEnum.MDB, filterTypes);
                    if (filterResult.canDisplay) {
                        openFileDataDTO = new SelectFileDataDTO();
                        openFileDataDTO.setType(FileDataTypeEnum.MDB.getValue());
                    }
                    break;
                case ".000":
                    filterResult = canDisplayFilter(FileDataTypeEnum.S57, filterTypes);
                    if (filterResult.canDisplay) {
                        openFileDataDTO = new SelectFileDataDTO();
                        openFileDataDTO.setType(FileDataTypeEnum.S57.getValue());
                    }
                    break;
                case ".geojson":
                    filterResult = canDisplayFilter(FileDataTypeEnum.GeoJSON, filterTypes);
                    if (filterResult.canDisplay) {
                        openFileDataDTO = new SelectFileDataDTO();
                        openFileDataDTO.setType(FileDataTypeEnum.GeoJSON.getValue());
                    }
                    break;
                case ".gml":
                    filterResult = canDisplayFilter(FileDataTypeEnum.GML, filterTypes);
                    if (filterResult.canDisplay) {
                        openFileDataDTO = new SelectFileDataDTO();
                        openFileDataDTO.setType(FileDataTypeEnum.GML.getValue());
                    }
                    break;
                case ".kml":
                    filterResult = canDisplayFilter(FileDataTypeEnum.KML, filterTypes);
                    if (filterResult.canDisplay) {
                        openFileDataDTO = new SelectFileDataDTO();
                        openFileDataDTO.setType(FileDataTypeEnum.KML.getValue());
                    }
                    break;
                case ".shp":
                    // Shapefiles are filtered as Shapefile. The row's type, however, comes from
                    // the geometry code in the .shp header, so it is stored as a Point, Line or
                    // PolygonFeatureClass value. A header that is unreadable or unsupported gives
                    // null and hides the file.
                    filterResult = canDisplayFilter(FileDataTypeEnum.Shapefile, filterTypes);
                    if (filterResult.canDisplay) {

                        FileDataTypeEnum type = getShpfileGeoType(fileset);
                        if(type!=null){
                            openFileDataDTO = new SelectFileDataDTO();
                            openFileDataDTO.setType(type.getValue());
                        }
                    }
                    break;
                case ".mif":
                    filterResult = canDisplayFilter(FileDataTypeEnum.MapInfo, filterTypes);
                    if (filterResult.canDisplay) {
                        // MapInfo files are opened as a workspace to find the real dataset kind.
                        // The row may be a feature-class type or Table, and a failure returns null
                        // and hides the file.
                        FileDataTypeEnum type = getFeatureType(fileset);
                        if(type!=null){
                            openFileDataDTO = new SelectFileDataDTO();
                            openFileDataDTO.setType(type.getValue());
                        }
                    }
                    break;
                case ".e00":
                    filterResult = canDisplayFilter(FileDataTypeEnum.E00, filterTypes);
                    if (filterResult.canDisplay) {
                        openFileDataDTO = new SelectFileDataDTO();
                        openFileDataDTO.setType(FileDataTypeEnum.E00.getValue());
                    }
                    break;
                case ".dxf":
                    filterResult = canDisplayFilter(FileDataTypeEnum.Dxf, filterTypes);
                    if (filterResult.canDisplay) {
                        openFileDataDTO = new SelectFileDataDTO();
                        openFileDataDTO.setType(FileDataTypeEnum.Dxf.getValue());
                    }
                    break;
                case ".tif":
                case ".tiff":
                    filterResult = canDisplayFilter(FileDataTypeEnum.RasterTifFile, filterTypes);
                    if (filterResult.canDisplay) {
                        openFileDataDTO = new SelectFileDataDTO();
                        openFileDataDTO.setType(FileDataTypeEnum.RasterTifFile.getValue());
                    }
                    break;
                case ".img":
                    filterResult = canDisplayFilter(FileDataTypeEnum.RasterImgFile, filterTypes);
                    if (filterResult.canDisplay) {
                        openFileDataDTO = new SelectFileDataDTO();
                        openFileDataDTO.setType(FileDataTypeEnum.RasterImgFile.getValue());
                    }
                    break;
                case ".bmp":
                case ".jpg":
                case ".jp2":
                case ".png":
                case ".bil":
                case ".asc":
                case ".vrt":
                    filterResult = canDisplayFilter(FileDataTypeEnum.RasterDataset, filterTypes);
                    if (filterResult.canDisplay) {
                        openFileDataDTO = new SelectFileDataDTO();
                        openFileDataDTO.setType(FileDataTypeEnum.RasterDataset.getValue());
                    }
                    break;
                case ".dem":
                    filterResult = canDisplayFilter(FileDataTypeEnum.RasterDemFile, filterTypes);
                    if (filterResult.canDisplay) {
                        openFileDataDTO = new SelectFileDataDTO();
                        openFileDataDTO.setType(FileDataTypeEnum.RasterDemFile.getValue());
                    }
                    break;
                case ".nc":
                    filterResult = canDisplayFilter(FileDataTypeEnum.RasterNetCDF, filterTypes);
                    if (filterResult.canDisplay) {
                        openFileDataDTO = new SelectFileDataDTO();
                        openFileDataDTO.setType(FileDataTypeEnum.RasterNetCDF.getValue());
                    }
                    break;
                case ".h5":
                    filterResult = canDisplayFilter(FileDataTypeEnum.RasterHDF5, filterTypes);
                    if (filterResult.canDisplay) {
                        openFileDataDTO = new SelectFileDataDTO();
                        openFileDataDTO.setType(FileDataTypeEnum.RasterHDF5.getValue());
                    }
                    break;
                case ".mbtiles":
                    filterResult = canDisplayFilter(FileDataTypeEnum.MBTiles, filterTypes);
                    if (filterResult.canDisplay) {
                        openFileDataDTO = new SelectFileDataDTO();
                        openFileDataDTO.setType(FileDataTypeEnum.MBTiles.getValue());
                    }
                    break;
                case ".xlsx":
                case ".xls":
                    filterResult = canDisplayFilter(FileDataTypeEnum.Excel, filterTypes);
                    // Workbook names that begin with "~$" are never listed, even when Excel is
                    // allowed. Office uses that prefix for lock files.
                    if (filterResult.canDisplay && !fileName.startsWith("~$")) {
                        openFileDataDTO = new SelectFileDataDTO();
                        openFileDataDTO.setType(FileDataTypeEnum.Excel.getValue());
                    }
                    break;
                case ".csv":
                    filterResult = canDisplayFilter(FileDataTypeEnum.Csv, filterTypes);
                    if (filterResult.canDisplay) {
                        openFileDataDTO = new SelectFileDataDTO();
                        openFileDataDTO.setType(FileDataTypeEnum.Csv.getValue());
                    }
                    break;
                case ".dbf":
                    filterResult = canDisplayFilter(FileDataTypeEnum.Dbf, filterTypes);
                    if (filterResult.canDisplay) {
                        // When shapefiles or feature classes are requested, a .dbf that has a
                        // sibling .shp is skipped: the break leaves the DTO null. The attribute
                        // table is then not listed twice. For example, roads.dbf next to roads.shp
                        // is hidden, while a lone lookup.dbf is shown.
                        if (filterTypes.contains(FileDataTypeEnum.Shapefile) || filterTypes.contains(FileDataTypeEnum.FeatureClass)) {
                            String shpFile = FileUtil.changeExtension(fileFullPath, "shp");
                            if (fileStorage.fileExist(shpFile)) {
                                break;
                            }
                        }
                        openFileDataDTO = new SelectFileDataDTO();
                        openFileDataDTO.setType(FileDataTypeEnum.Dbf.getValue());
                    }
                    break;
                case ".txt":
                    filterResult = canDisplayFilter(FileDataTypeEnum.Txt, filterTypes);
                    if (filterResult.canDisplay) {
                        openFileDataDTO = new SelectFileDataDTO();
                        openFileDataDTO.setType(FileDataTypeEnum.Txt.getValue());
                    }
                    break;
                default:
                    // With only the File filter, allFileFilter allows display, so any unlisted
                    // extension still appears as a choosable generic file.
                    filterResult = canDisplayFilter(FileDataTypeEnum.File, filterTypes);
                    if (filterResult.canDisplay) {
                        openFileDataDTO = new SelectFileDataDTO();
                        openFileDataDTO.setType(FileDataTypeEnum.File.getValue());
                    }
                    break;
            }
        }

        // The common fields are filled only for a row that survived filtering. A null result means
        // "do not show".
        if (openFileDataDTO != null) {
            openFileDataDTO.setName(fileName);
            openFileDataDTO.setExt(FileUtil.getExtension(fileName));
            // The path stored is the one the caller passed in, not fileset.getFullPath(). The
            // relative path is just the entry name.
            openFileDataDTO.setFullPath(filePath);
            openFileDataDTO.setRelativePath(fileName);
            // canChoose and canOpen come straight from the ORed filter flags of the type that was
            // tested. For a .shp, that is Shapefile, even though the row type is a feature-class
            // value.
            openFileDataDTO.setCanChoose(filterResult.canChoose);
            openFileDataDTO.setCanOpen(filterResult.canOpen);
        }
        return openFileDataDTO;
    }

    /**
     * Lists the children of one row, given its path and type. The parent must be openable under
     * filterTypes; otherwise the result is an empty list. Folders list their entries through
     * getSelectFileData. Geodatabase-like files list their feature classes and/or tables, and
     * workbooks list their sheets. Read errors inside a workspace or workbook are logged, and
     * whatever was collected so far is returned. The result is always sorted, with folders first
     * and then by name.
     */
    public static List<SelectFileDataDTO> getDataFromFile(IFileStorage fileStorage, String parentFullPath, FileDataTypeEnum parentDataTypeEnum, List<FileDataTypeEnum> filterTypes, String customFileExts) {
        List<SelectFileDataDTO> lstChildObject = new ArrayList<>();

        // For example, a GeoPackage parent under [FeatureClass] gets canOpen true from
        // featureClassFilter. Under [GeoPackage], gpkgGDBFilter gives canOpen false, so the list
        // stays empty.
        FilterResult result = canDisplayFilter(parentDataTypeEnum, filterTypes);
        if (!result.canOpen) {
            return lstChildObject;
        }

        switch (parentDataTypeEnum) {
            case Folder:
                IFileset parentFile = fileStorage.getFile(parentFullPath);
                // A missing folder raises IllegalArgumentException from Spring's Assert. Nothing
                // here catches it, so unlike the other branches the error reaches the caller.
                Assert.notNull(parentFile, "路径不存在 :" + parentFullPath);
                List<IFileset> subFiles = parentFile.listFiles();
                for (IFileset subFile : subFiles) {
                    // Each child is classified and filtered on its own, and rejected children come
                    // back null and are dropped. The child's full path comes from the storage
                    // listing.
                    SelectFileDataDTO selectFileDataDTO = getSelectFileData(fileStorage, subFile.getFullPath(), filterTypes, customFileExts);
                    if (selectFileDataDTO != null) {
                        lstChildObject.add(selectFileDataDTO);
                    }
                }
                break;
            case GeoPackage:
            case SQLite:
            case FileGDB:
            case MDB:
            case KML:
            case S57:
            case E00:
            case Dxf:
                // Types without a case here, such as Shapefile, GeoJSON, GML and MapInfo, fall to
                // default and list nothing, even if the filters mark them openable.
                IFeatureWorkspace workspace = null;
                try {
                    IFileset file = fileStorage.getFile(parentFullPath);
                    Assert.notNull(file, "路径不存在 :" + parentFullPath);

                    // The workspace stays open for the whole loop and is closed in finally. That
                    // also happens when a lookup throws partway through.
                    workspace = GeoDatabaseUtil.openFileGeoDatabase(fileStorage, file.getFullPath());
                    for (FileDataTypeEnum openDataTypeEnum : filterTypes) {
                        if (openDataTypeEnum == FileDataTypeEnum.FeatureClass) {
                            // Datasets are appended once for every FeatureClass entry in
                            // filterTypes. A repeated entry therefore lists the same datasets
                            // twice. FeatureClass and Table together list both kinds.
                            lstChildObject.addAll(getDatasets(workspace, GeoDatasetType.FeatureClass));
                            // Every entry gets a full path of parent path plus dataset name, e.g.
                            // "/data/a.gpkg" + "roads". Entries added in earlier iterations are
                            // re-set to the same value.
                            lstChildObject.forEach(o -> o.setFullPath(fileStorage.combinePaths(parentFullPath, o.getName())));
                        } else if (openDataTypeEnum == FileDataTypeEnum.Table) {
                            lstChildObject.addAll(getDatasets(workspace, GeoDatasetType.Table));
                            lstChildObject.forEach(o -> o.setFullPath(fileStorage.combinePaths(parentFullPath, o.getName())));
                        }
                    }
                } catch (Exception e) {
                    // Failures inside the workspace are logged against the parent path and do not
                    // propagate. The datasets already collected are still returned.
                    log.error(parentFullPath, e);
                } finally {
                    if (workspace != null) {
                        workspace.close();
                    }
                }
                break;
            case Excel:
                try {
                    String sheetPath;
                    for (FileDataTypeEnum openDataTypeEnum : filterTypes) {
                        // Only the first matching entry reads the workbook, so having both
                        // ExcelSheet and Table in filterTypes lists every sheet once. A sheet's path
                        // is the workbook path plus the storage separator plus the sheet name.
                        if (openDataTypeEnum == FileDataTypeEnum.ExcelSheet || openDataTypeEnum == FileDataTypeEnum.Table) {
                            // A missing workbook makes file null. The resulting exception is
                            // caught below and logged, and the list stays empty.
                            IFileset file = fileStorage.getFile(parentFullPath);
                            // The stream is closed by try-with-resources after the sheet names are
                            // read, whether reading succeeds or fails.
                            try (InputStream inputStream = file.openFileStream()) {
                                List<String> sheets = ExcelUtil.readExcelSheets(inputStream);
                                for (String sheet : sheets) {
                                    sheetPath = parentFullPath + fileStorage.getSeparator() + sheet;

                                    SelectFileDataDTO openFileDataDTO = new SelectFileDataDTO();
                                    openFileDataDTO.setType(FileDataTypeEnum.ExcelSheet.getValue());
                                    openFileDataDTO.setName(sheet);
                                    openFileDataDTO.setFullPath(sheetPath);
                                    // Sheets are leaves, choosable but never expandable, whichever
                                    // filter led here.
                                    openFileDataDTO.setCanChoose(true);
                                    openFileDataDTO.setCanOpen(false);

                                    lstChildObject.add(openFileDataDTO);
                                }
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Workbook read errors are logged, and any sheets added before the failure are
                    // kept.
                    log.error(parentFullPath, e);
                }
                break;
            default:
                break;
        }

        // Folders sort before everything else. The Boolean.compare is reversed so that l1 comes
        // first when only l1 is a folder. Ties fall to a case-sensitive String.compareTo on names,
        // so "B" comes before "a".
        lstChildObject.sort((l1, l2) -> {
            int r = Boolean.compare(l2.getType() == FileDataTypeEnum.Folder.getValue(),
                    l1.getType() == FileDataTypeEnum.Folder.getValue());
            if (0 == r) {
                return l1.getName().compareTo(l2.getName());
            } else {
                return r;
            }
        });

        return lstChildObject;
    }

    /**
     * Flattens a whole folder tree into one list of choosable rows. Each folder is listed via
     * getDataFromFile as a Folder. Subfolders are recursed into, and every other row is expanded
     * through getDataFromFile with its own type, so datasets and sheets inside files are collected
     * too. Each level keeps the sorted order of getDataFromFile, and the walk is depth-first.
     */
    public static List<SelectFileDataDTO> getDataFromFolderRecursion(IFileStorage fileStorage, String parentFullPath, List<FileDataTypeEnum> filterTypes, String customFileExts) {
        List<SelectFileDataDTO> lstChildObject = new ArrayList<>();

        List<SelectFileDataDTO> subFileDatas = getDataFromFile(fileStorage, parentFullPath, FileDataTypeEnum.Folder,
                filterTypes, customFileExts);
        for (SelectFileDataDTO subFile : subFileDatas) {
            // Rows that can only be opened, such as a GeoPackage under a FeatureClass filter, are
            // not added themselves. Their contents are still collected in the step below.
            if (subFile.getCanChoose()) {
                lstChildObject.add(subFile);
            }
            // Only plain Folder rows are recursed into. FileGDB, grid, tile and 3D Tiles
            // directories are expanded once through getDataFromFile with their own type instead.
            if(subFile.getType() == FileDataTypeEnum.Folder.getValue()){
                lstChildObject.addAll(getDataFromFolderRecursion(fileStorage, subFile.getFullPath(), filterTypes, customFileExts));
            }else{
                // For leaf types such as PointFeatureClass, getDataFromFile finds no opening
                // filter or no matching case and returns an empty list, so those rows add nothing
                // beyond themselves.
                lstChildObject.addAll(getDataFromFile(fileStorage, subFile.getFullPath(),
                        FileDataTypeEnum.getByValue(subFile.getType()),
                        filterTypes, customFileExts));
            }
        }

        return lstChildObject;
    }

    /**
     * Turns the workspace's datasets of one kind into choosable, non-openable leaf rows. Datasets
     * whose reported type is neither FeatureClass nor Table are skipped. No full path is set here;
     * getDataFromFile fills it in afterwards.
     */
    private static List<SelectFileDataDTO> getDatasets(IFeatureWorkspace workspace, GeoDatasetType datasetType) {
        List<SelectFileDataDTO> lstChildObject = new ArrayList<>();

        List<IGeoDataset> enumDataset = workspace.getDatasets(datasetType);
        for (IGeoDataset dataset : enumDataset) {
            SelectFileDataDTO openFileDataDTO = null;
            if (dataset.getType() == GeoDatasetType.FeatureClass) {
                openFileDataDTO = new SelectFileDataDTO();
                openFileDataDTO.setType(FileDataTypeEnum.FeatureClass.getValue());

                openFileDataDTO.setName(dataset.getName());
                openFileDataDTO.setCanChoose(true);
                openFileDataDTO.setCanOpen(false);

                // The generic FeatureClass type is narrowed by geometry. Any geometry other than
                // point, polyline or polygon keeps the FeatureClass value set above.
                switch (((IFeatureClass) dataset).getFeatureType()) {
                    case Point:
                        openFileDataDTO.setType(FileDataTypeEnum.PointFeatureClass.getValue());
                        break;
                    case Polyline:
                        openFileDataDTO.setType(FileDataTypeEnum.LineFeatureClass.getValue());
                        break;
                    case Polygon:
                        openFileDataDTO.setType(FileDataTypeEnum.PolygonFeatureClass.getValue());
                        break;
                    default:
                        break;
                }
            } else if (dataset.getType() == GeoDatasetType.Table) {
                openFileDataDTO = new SelectFileDataDTO();
                openFileDataDTO.setType(FileDataTypeEnum.Table.getValue());

                openFileDataDTO.setName(dataset.getName());
                openFileDataDTO.setCanChoose(true);
                openFileDataDTO.setCanOpen(false);
            }

            // A null DTO means the dataset matched neither supported kind, so the dataset is
            // dropped instead of being added as an empty row.
            if (openFileDataDTO != null) {
                lstChildObject.add(openFileDataDTO);
            }
        }

        return lstChildObject;
    }

    /**
     * A FileGDB is a directory whose name ends in ".gdb" (case-insensitive) and that contains an
     * entry named "gdb". Both conditions are required.
     */
    private static boolean isFileGDB(IFileStorage fileStorage, IFileset file) {
        String gdbPath = fileStorage.combinePaths(file.getFullPath(), new String[]{"gdb"});
        return file.getName().toLowerCase().endsWith(".gdb") && fileStorage.fileExist(gdbPath);
    }

    /**
     * A directory counts as a raster grid when it holds w001001.adf, whatever the directory is
     * named.
     */
    private static boolean isGridFile(IFileStorage fileStorage, IFileset file) {
        String adfPath = fileStorage.combinePaths(file.getFullPath(), new String[]{"w001001.adf"});
        return fileStorage.fileExist(adfPath);
    }

    /**
     * Matches the "info" directory (case-insensitive) that holds arc.dir. getSelectFileData uses
     * this check to hide such directories.
     */
    private static boolean isGridInfo(IFileStorage fileStorage, IFileset file) {
        String adfPath = fileStorage.combinePaths(file.getFullPath(), new String[]{"arc.dir"});
        return file.getName().equalsIgnoreCase("info") && fileStorage.fileExist(adfPath);
    }

    /**
     * Both conf.cdi and conf.xml must exist. Either one alone leaves the directory to the later
     * checks.
     */
    private static boolean isArcgisTileFile(IFileStorage fileStorage, IFileset file) {
        String cdiPath = fileStorage.combinePaths(file.getFullPath(), new String[]{"conf.cdi"});
        String xmlPath = fileStorage.combinePaths(file.getFullPath(), new String[]{"conf.xml"});
        return fileStorage.fileExist(cdiPath) && fileStorage.fileExist(xmlPath);
    }

    /**
     * Any directory containing tileset.json counts as 3D Tiles.
     */
    private static boolean is3dTilesFile(IFileStorage fileStorage, IFileset file) {
        String tilesetPath = fileStorage.combinePaths(file.getFullPath(), new String[]{"tileset.json"});
        return fileStorage.fileExist(tilesetPath);
    }

    /**
     * Opens the file as a single-file geodatabase and inspects the dataset named after the file
     * without its extension, e.g. "parcels" for "parcels.mif". It returns a feature-class type by
     * geometry, Table for a plain table, and null otherwise. Errors are logged and return null,
     * and the workspace is always closed.
     */
    private static FileDataTypeEnum getFeatureType(IFileset fileset) {
        IFeatureWorkspace workspace = null;
        try {
            workspace = GeoDatabaseUtil.openFileGeoDatabase(fileset.getFileStorage(), fileset.getFullPath());
            // The dataset name has to be the base file name, because that is the only name this
            // method tries.
            IGeoDataset geoDataset = workspace.openGeoDataset(FileUtil.getFileNameWithoutExtension(fileset.getName()));
            if (geoDataset instanceof IFeatureClass) {
                FeatureType type = ((IFeatureClass) geoDataset).getFeatureType();
                switch (type) {
                    case Point:
                        return FileDataTypeEnum.PointFeatureClass;
                    case Polyline:
                        return FileDataTypeEnum.LineFeatureClass;
                    case Polygon:
                        return FileDataTypeEnum.PolygonFeatureClass;
                    // These geometries are logged as unsupported. Any other value not handled by
                    // this switch also ends up returning null after the finally block.
                    case Unknown:
                    case Annotation:
                        log.error(fileset.getFullPath() + "不支持的几何类型：" + type);
                        break;
                }
            } else {
                // A plain table, such as a MapInfo file without geometry, is reported as Table.
                // Anything that is neither a feature class nor a table yields null.
                if (!(geoDataset instanceof ITable)) {
                    return null;
                }
                return FileDataTypeEnum.Table;
            }
        } catch (Exception e) {
            log.error(fileset.getFullPath(), e);
        } finally {
            if (workspace != null) {
                workspace.close();
            }
        }
        return null;
    }

    /**
     * Reads the shape-type field of the shapefile main header. The field is a little-endian int at
     * byte offset 32, and all the supported codes fit in its low byte, so one byte is enough. For
     * example, a byte of 5 gives PolygonFeatureClass. An unsupported code, or -1 at end of file,
     * throws; the exception is logged and null is returned.
     */
    private static FileDataTypeEnum getShpfileGeoType(IFileset fileset) {
        InputStream reader = null;
        try {
            reader = fileset.openFileStream();
            //跳过32个字节
            reader.skip(32);
            //读取1个字节
            int type = reader.read();
            //要素类型 -- 1 点、 8 多点、 11 点Z值、 18 多点Z值、 21 点M值、 28 多点M值
            if (type == 1 || type == 8 || type == 11 || type == 18 || type == 21 || type == 28) {
                return FileDataTypeEnum.PointFeatureClass;
            }
            //-- 3线、 13 线Z值、 23 线M值
            if (type == 3 || type == 13 || type == 23) {
                return FileDataTypeEnum.LineFeatureClass;
            }
            //要素类型 -- 5 面域、 15 面域Z值、 25面域M值
            if (type == 5 || type == 15 || type == 25) {
                return FileDataTypeEnum.PolygonFeatureClass;
            }
            // Codes outside the three groups, e.g. 0 or 31, are treated as unsupported. The
            // exception is caught just below, so the caller only sees null.
            throw new RuntimeException("不支持的shpfile几何类型：" + type);
        } catch (Exception e) {
            log.error(fileset.getFullPath(), e);
            return null;
        } finally {
            // The stream is closed on every path, including the early returns inside the try.
            ObjectCloseUtil.close(reader);
        }
    }

    /**
     * Combines per-filter verdicts for one entry type by ORing each flag over all filterTypes. An
     * entry is therefore displayable, openable or choosable if any single filter says so. An empty
     * filter list gives all false. For example, a GeoPackage under [FeatureClass, Table] gets
     * display and open but not choose, since both filters give (true,true,false). Under
     * [GeoPackage] it gets display and choose but not open.
     */
    public static FilterResult canDisplayFilter(FileDataTypeEnum currentType, List<FileDataTypeEnum> filterTypes) {
        FilterResult result = new FilterResult();

        FilterResult oneResult;
        for (FileDataTypeEnum filterType : filterTypes) {
            switch (filterType) {
                case Folder:
                    oneResult = folderFilter(currentType);
                    break;
                case GeoPackage:
                    oneResult = gpkgGDBFilter(currentType);
                    break;
                case SQLite:
                    oneResult = sqliteGDBFilter(currentType);
                    break;
                case FileGDB:
                    oneResult = fileGDBFilter(currentType);
                    break;
                case MDB:
                    oneResult = mdbGDBFilter(currentType);
                    break;
                case KML:
                    oneResult = kmlFilter(currentType);
                    break;
                case S57:
                    oneResult = s57Filter(currentType);
                    break;
                case Excel:
                    oneResult = excelFilter(currentType);
                    break;
                case File:
                    oneResult = allFileFilter(currentType);
                    break;
                case Shapefile:
                    oneResult = shpfileFilter(currentType);
                    break;
                case GeoJSON:
                    oneResult = geojsonFilter(currentType);
                    break;
                case GML:
                    oneResult = gmlFilter(currentType);
                    break;
                case MapInfo:
                    oneResult = mapInfoFilter(currentType);
                    break;
                case E00:
                    oneResult = e00Filter(currentType);
                    break;
                case Dxf:
                    oneResult = dxfFilter(currentType);
                    break;
                case FeatureClass:
                    oneResult = featureClassFilter(currentType);
                    break;
                case Table:
                    oneResult = tableFilter(currentType);
                    break;
                case RasterDataset:
                    oneResult = rasterDatasetFilter(currentType);
                    break;
                case RasterTifFile:
                    oneResult = rasterTifFilter(currentType);
                    break;
                case RasterImgFile:
                    oneResult = rasterImgFilter(currentType);
                    break;
                case RasterGridFile:
                    oneResult = rasterGridFilter(currentType);
                    break;
                case RasterDemFile:
                    oneResult = rasterDemFilter(currentType);
                    break;
                case RasterNetCDF:
                    oneResult = rasterNetCDFFilter(currentType);
                    break;
                case RasterHDF5:
                    oneResult = rasterHDF5Filter(currentType);
                    break;
                case TileDataset:
                    oneResult = tileDatasetFilter(currentType);
                    break;
                case MBTiles:
                    oneResult = MBTilesFilter(currentType);
                    break;
                case ArcgisTile:
                    oneResult = arcgisTileFilter(currentType);
                    break;
                case Tiles3d:
                    oneResult = tiles3dFilter(currentType);
                    break;
                case ExcelSheet:
                    oneResult = sheetFilter(currentType);
                    break;
                case Csv:
                    oneResult = csvFilter(currentType);
                    break;
                case Dbf:
                    oneResult = dbfFilter(currentType);
                    break;
                case Txt:
                    oneResult = TxtFilter(currentType);
                    break;
                // Filter types with no filter method of their own, such as the point, line and
                // polygon feature-class values, contribute nothing.
                default:
                    oneResult = new FilterResult();
                    break;
            }

            // The OR means no filter can veto another: adding a type to filterTypes can only widen
            // what is shown.
            result.canDisplay = result.canDisplay || oneResult.canDisplay;
            result.canChoose = result.canChoose || oneResult.canChoose;
            result.canOpen = result.canOpen || oneResult.canOpen;
        }

        return result;
    }

    /**
     * Each filter below uses constructor order (display, open, choose). Under the Folder filter,
     * plain folders and the directory-backed kinds are all shown, openable and choosable. Every
     * file type is hidden.
     */
    private static FilterResult folderFilter(FileDataTypeEnum enumCategoryType) {
        switch (enumCategoryType) {
            case Folder:
            case FileGDB:
            case RasterGridFile:
            case ArcgisTile:
            case Tiles3d:
                return new FilterResult(true, true, true);
            default:
                return new FilterResult(false, false, false);
        }
    }

    /**
     * The generic File filter shows everything. Directory kinds can be opened but not chosen, and
     * every other type, GeoPackage or Excel included, is a choosable leaf.
     */
    private static FilterResult allFileFilter(FileDataTypeEnum enumCategoryType) {
        switch (enumCategoryType) {
            case Folder:
            case FileGDB:
            case RasterGridFile:
            case ArcgisTile:
            case Tiles3d:
                return new FilterResult(true, true, false);
            default:
                return new FilterResult(true, false, true);
        }
    }

    /**
     * This is the common pattern for single-type filters. A folder is shown and openable so the
     * user can navigate, the matching type is a choosable leaf, and everything else is hidden.
     */
    private static FilterResult gpkgGDBFilter(FileDataTypeEnum enumCategoryType) {
        switch (enumCategoryType) {
            case Folder:
                return new FilterResult(true, true, false);
            case GeoPackage:
                return new FilterResult(true, false, true);
            default:
                return new FilterResult(false, false, false);
        }
    }

    private static FilterResult sqliteGDBFilter(FileDataTypeEnum enumCategoryType) {
        switch (enumCategoryType) {
            case Folder:
                return new FilterResult(true, true, false);
            case SQLite:
                return new FilterResult(true, false, true);
            default:
                return new FilterResult(false, false, false);
        }
    }

    private static FilterResult fileGDBFilter(FileDataTypeEnum enumCategoryType) {
        switch (enumCategoryType) {
            case Folder:
                return new FilterResult(true, true, false);
            case FileGDB:
                return new FilterResult(true, false, true);
            default:
                return new FilterResult(false, false, false);
        }
    }

    private static FilterResult mdbGDBFilter(FileDataTypeEnum enumCategoryType) {
        switch (enumCategoryType) {
            case Folder:
                return new FilterResult(true, true, false);
            case MDB:
                return new FilterResult(true, false, true);
            default:
                return new FilterResult(false, false, false);
        }
    }

    /**
     * Shapefile is matched as a whole: the feature-class value stored on a .shp row is not matched
     * here, so the test uses the Shapefile type passed by getSelectFileData.
     */
    private static FilterResult shpfileFilter(FileDataTypeEnum enumCategoryType) {
        switch (enumCategoryType) {
            case Folder:
                return new FilterResult(true, true, false);
            case Shapefile:
                return new FilterResult(true, false, true);
            default:
                return new FilterResult(false, false, false);
        }
    }

    private static FilterResult geojsonFilter(FileDataTypeEnum enumCategoryType) {
        switch (enumCategoryType) {
            case Folder:
                return new FilterResult(true, true, false);
            case GeoJSON:
                return new FilterResult(true, false, true);
            default:
                return new FilterResult(false, false, false);
        }
    }
    private static FilterResult gmlFilter(FileDataTypeEnum enumCategoryType) {
        switch (enumCategoryType) {
            case Folder:
                return new FilterResult(true, true, false);
            case GML:
                return new FilterResult(true, false, true);
            default:
                return new FilterResult(false, false, false);
        }
    }
    private static FilterResult s57Filter(FileDataTypeEnum enumCategoryType) {
        switch (enumCategoryType) {
            case Folder:
                return new FilterResult(true, true, false);
            case S57:
                return new FilterResult(true, false, true);
            default:
                return new FilterResult(false, false, false);
        }
    }
    private static FilterResult kmlFilter(FileDataTypeEnum enumCategoryType) {
        switch (enumCategoryType) {
            case Folder:
                return new FilterResult(true, true, false);
            case KML:
                return new FilterResult(true, false, true);
            default:
                return new FilterResult(false, false, false);
        }
    }

    private static FilterResult mapInfoFilter(FileDataTypeEnum enumCategoryType) {
        switch (enumCategoryType) {
            case Folder:
                return new FilterResult(true, true, false);
            case MapInfo:
                return new FilterResult(true, false, true);
            default:
                return new FilterResult(false, false, false);
        }
    }

    private static FilterResult e00Filter(FileDataTypeEnum enumCategoryType) {
        switch (enumCategoryType) {
            case Folder:
                return new FilterResult(true, true, false);
            case E00:
                return new FilterResult(true, false, true);
            default:
                return new FilterResult(false, false, false);
        }
    }

    private static FilterResult dxfFilter(FileDataTypeEnum enumCategoryType) {
        switch (enumCategoryType) {
            case Folder:
                return new FilterResult(true, true, false);
            case Dxf:
                return new FilterResult(true, false, true);
            default:
                return new FilterResult(false, false, false);
        }
    }

    /**
     * Geodatabase-like containers are openable so their feature classes can be listed.
     * Single-dataset formats and FeatureClass itself are choosable leaves. Neither Excel nor the
     * geometry-specific feature-class values are matched.
     */
    private static FilterResult featureClassFilter(FileDataTypeEnum enumCategoryType) {
        switch (enumCategoryType) {
            case Folder:
            case GeoPackage:
            case SQLite:
            case FileGDB:
            case MDB:
            case KML:
            case S57:
            case E00:
            case Dxf:
                return new FilterResult(true, true, false);
            case Shapefile:
            case GeoJSON:
            case GML:
            case MapInfo:
            case FeatureClass:
                return new FilterResult(true, false, true);
            default:
                return new FilterResult(false, false, false);
        }
    }

    /**
     * Every raster kind, including grid directories, counts as a choosable raster dataset. Only
     * plain folders can be opened.
     */
    private static FilterResult rasterDatasetFilter(FileDataTypeEnum enumCategoryType) {
        switch (enumCategoryType) {
            case Folder:
                return new FilterResult(true, true, false);
            case RasterDataset:
            case RasterTifFile:
            case RasterImgFile:
            case RasterGridFile:
            case RasterDemFile:
            case RasterNetCDF:
            case RasterHDF5:
                return new FilterResult(true, false, true);
            default:
                return new FilterResult(false, false, false);
        }
    }

    private static FilterResult rasterTifFilter(FileDataTypeEnum enumCategoryType) {
        switch (enumCategoryType) {
            case Folder:
                return new FilterResult(true, true, false);
            case RasterTifFile:
                return new FilterResult(true, false, true);
            default:
                return new FilterResult(false, false, false);
        }
    }

    private static FilterResult rasterImgFilter(FileDataTypeEnum enumCategoryType) {
        switch (enumCategoryType) {
            case Folder:
                return new FilterResult(true, true, false);
            case RasterImgFile:
                return new FilterResult(true, false, true);
            default:
                return new FilterResult(false, false, false);
        }
    }

    private static FilterResult rasterGridFilter(FileDataTypeEnum enumCategoryType) {
        switch (enumCategoryType) {
            case Folder:
                return new FilterResult(true, true, false);
            case RasterGridFile:
                return new FilterResult(true, false, true);
            default:
                return new FilterResult(false, false, false);
        }
    }

    private static FilterResult rasterDemFilter(FileDataTypeEnum enumCategoryType) {
        switch (enumCategoryType) {
            case Folder:
                return new FilterResult(true, true, false);
            case RasterDemFile:
                return new FilterResult(true, false, true);
            default:
                return new FilterResult(false, false, false);
        }
    }

    private static FilterResult rasterNetCDFFilter(FileDataTypeEnum enumCategoryType) {
        switch (enumCategoryType) {
            case Folder:
                return new FilterResult(true, true, false);
            case RasterNetCDF:
                return new FilterResult(true, false, true);
            default:
                return new FilterResult(false, false, false);
        }
    }

    private static FilterResult rasterHDF5Filter(FileDataTypeEnum enumCategoryType) {
        switch (enumCategoryType) {
            case Folder:
                return new FilterResult(true, true, false);
            case RasterHDF5:
                return new FilterResult(true, false, true);
            default:
                return new FilterResult(false, false, false);
        }
    }

    /**
     * This is the umbrella tile filter: MBTiles, ArcGIS tile caches and 3D Tiles are all choosable
     * leaves, along with TileDataset itself.
     */
    private static FilterResult tileDatasetFilter(FileDataTypeEnum enumCategoryType) {
        switch (enumCategoryType) {
            case Folder:
                return new FilterResult(true, true, false);
            case TileDataset:
            case MBTiles:
            case ArcgisTile:
            case Tiles3d:
                return new FilterResult(true, false, true);
            default:
                return new FilterResult(false, false, false);
        }
    }

    private static FilterResult MBTilesFilter(FileDataTypeEnum enumCategoryType) {
        switch (enumCategoryType) {
            case Folder:
                return new FilterResult(true, true, false);
            case MBTiles:
                return new FilterResult(true, false, true);
            default:
                return new FilterResult(false, false, false);
        }
    }

    private static FilterResult arcgisTileFilter(FileDataTypeEnum enumCategoryType) {
        switch (enumCategoryType) {
            case Folder:
                return new FilterResult(true, true, false);
            case ArcgisTile:
                return new FilterResult(true, false, true);
            default:
                return new FilterResult(false, false, false);
        }
    }

    private static FilterResult tiles3dFilter(FileDataTypeEnum enumCategoryType) {
        switch (enumCategoryType) {
            case Folder:
                return new FilterResult(true, true, false);
            case Tiles3d:
                return new FilterResult(true, false, true);
            default:
                return new FilterResult(false, false, false);
        }
    }

    private static FilterResult TxtFilter(FileDataTypeEnum enumCategoryType) {
        switch (enumCategoryType) {
            case Folder:
                return new FilterResult(true, true, false);
            case Txt:
                return new FilterResult(true, false, true);
            default:
                return new FilterResult(false, false, false);
        }
    }

    /**
     * Excel is the one type that is both openable and choosable here, so a workbook can be picked
     * whole or expanded into sheets. E00 and Dxf are not openable under this filter.
     */
    private static FilterResult tableFilter(FileDataTypeEnum enumCategoryType) {
        switch (enumCategoryType) {
            case Folder:
            case GeoPackage:
            case SQLite:
            case FileGDB:
            case MDB:
            case KML:
            case S57:
                return new FilterResult(true, true, false);
            case Excel:
                return new FilterResult(true, true, true);
            case Table:
            case ExcelSheet:
            case Csv:
            case Dbf:
                return new FilterResult(true, false, true);
            default:
                return new FilterResult(false, false, false);
        }
    }

    /**
     * Under the Excel filter the workbook is a choosable leaf. Its sheets are only reached through
     * the ExcelSheet or Table filters.
     */
    private static FilterResult excelFilter(FileDataTypeEnum enumCategoryType) {
        switch (enumCategoryType) {
            case Folder:
                return new FilterResult(true, true, false);
            case Excel:
                return new FilterResult(true, false, true);
            default:
                return new FilterResult(false, false, false);
        }
    }

    /**
     * A workbook is openable but not choosable here, so picking goes down to individual sheets.
     */
    private static FilterResult sheetFilter(FileDataTypeEnum enumCategoryType) {
        switch (enumCategoryType) {
            case Folder:
            case Excel:
                return new FilterResult(true, true, false);
            case ExcelSheet:
                return new FilterResult(true, false, true);
            default:
                return new FilterResult(false, false, false);
        }
    }

    private static FilterResult csvFilter(FileDataTypeEnum enumCategoryType) {
        switch (enumCategoryType) {
            case Folder:
                return new FilterResult(true, true, false);
            case Csv:
                return new FilterResult(true, false, true);
            default:
                return new FilterResult(false, false, false);
        }
    }

    /**
     * The .dbf companion check in getSelectFileData still applies after this filter allows
     * display.
     */
    private static FilterResult dbfFilter(FileDataTypeEnum enumCategoryType) {
        switch (enumCategoryType) {
            case Folder:
                return new FilterResult(true, true, false);
            case Dbf:
                return new FilterResult(true, false, true);
            default:
                return new FilterResult(false, false, false);
        }
    }

    /**
     * 筛选结果
     */
    static class FilterResult {
        /**
         * 可展示
         */
        public boolean canDisplay = false;

        /**
         * 可打开
         */
        public boolean canOpen = false;

        /**
         * 可选取
         */
        public boolean canChoose = false;

        /**
         * All three flags start false, which is the neutral value for the OR in canDisplayFilter.
         */
        public FilterResult() {
        }

        /**
         * Arguments are taken in the order display, open, choose, which differs from the field
         * declaration order. Every filter method above relies on this order.
         */
        public FilterResult(boolean pCanDisplay, boolean pCanOpen, boolean pCanChoose) {
            this.canDisplay = pCanDisplay;
            this.canOpen = pCanOpen;
            this.canChoose = pCanChoose;
        }
    }
}
