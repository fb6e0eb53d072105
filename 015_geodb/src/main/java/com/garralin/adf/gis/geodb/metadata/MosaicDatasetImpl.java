/*
 * Represents a raster mosaic whose tiles are rows in a catalog feature class and whose settings
 * live in an XML metadata document kept by the workspace's metaTable. Most update methods follow
 * the same cycle: read the XML with getDatasetInfo, edit one or more nodes, write it back with
 * setDatasetInfo, and only then copy the new value into the in-memory rasterInfo. addRaster is the
 * main data path. It opens or receives a raster, builds its footprint from the GDAL geotransform,
 * reprojects it into the catalog's reference system, applies the overwrite policy by urihash, and
 * inserts one catalog row. Tile sizes are summed from local files or from the object storage named
 * in the raster's storage info.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.basic.RefObject;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemType;
import com.garralin.adf.gis.basic.util.XmlUtil;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.adf.gis.fs.obstorage.AmazonS3FileStorage;
import com.garralin.adf.gis.fs.os.IObjectStorage;
import com.garralin.adf.gis.fs.obstorage.MinIOFileStorage;
import com.garralin.adf.gis.fs.obstorage.OBSFileStorage;
import com.garralin.adf.gis.fs.obstorage.OSSFileStorage;
import com.garralin.adf.gis.geodb.GeoDataset;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.QueryFilter;
import com.garralin.adf.gis.raster.IRasterDataset;
import com.garralin.adf.gis.raster.RasterFileWorkspace;
import com.garralin.adf.gis.raster.info.PixelDataType;
import com.garralin.adf.gis.raster.info.RasterInfo;
import com.garralin.adf.gis.raster.info.RasterStatisticInfo;
import com.garralin.adf.gis.raster.info.RasterStorageInfo;
import com.garralin.adf.gis.raster.info.Size;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.gdal.gdal.Dataset;
import org.gdal.ogr.Geometry;
import org.gdal.ogr.ogr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * catalogClass, workspace and rasterInfo are shared by nearly every method and are dereferenced
 * without null checks, so the setters must fill them before extent, statistics, size or add
 * operations are called.
 */
class MosaicDatasetImpl extends GeoDataset implements IMosaicDataset
{
    /**
     * The logger is created per instance and named after the runtime class, so subclasses log
     * under their own name.
     */
    protected final Logger log = LoggerFactory.getLogger( getClass() );
    protected String fullName;
    /**
     * Holds the same object as the constructor argument, cast to PgWorkspace; it supplies the
     * transactions, the metaTable and the SQL helpers queryScalar and queryList.
     */
    protected PgWorkspace workspace;
    //SpatialReferenceSystem
    protected ISpatialReferenceSystem spatialReferenceSystem = null;
    //数据库空间参考ID
    int srid = 0;
    //WKT描述的空间参考信息
    String wkt = null;
    //范围
    protected IEnvelope extent = null;
    //目录矢量图层
    protected IFeatureClass catalogClass;
    //边界矢量图层
    protected IFeatureClass boundaryClass;
    //影像元数据信息
    protected RasterInfo rasterInfo;

    /**
     * The constructor casts its workspace to PgWorkspace, so any other IFeatureWorkspace fails
     * here with ClassCastException; fullName starts equal to name until setFullName replaces it.
     */
    protected MosaicDatasetImpl(IFeatureWorkspace workspace, String name, String aliasName) {
        super(workspace, name, aliasName);
        this.fullName = name;
        this.type = GeoDatasetType.MosaicDataset;
        this.workspace = (PgWorkspace)workspace;
    }

    /**
     * 获取全名(带模式名)
     * @return
     */
    @Override
    public String getFullName() {
        return this.fullName;
    }

    protected void setFullName(String fullName) {
        this.fullName = fullName;
    }

    /**
     * These subsets are the tables that delete drops, so each entry is expected to be a PgTable.
     */
    protected void setSubsets(List<IGeoDataset> subsets){
        this.subsets = subsets;
    }

    @Override
    public ISpatialReferenceSystem getSpatialReferenceSystem() {
        // Built lazily and cached. A non-empty wkt wins and srid is passed along with it;
        // otherwise a positive srid alone is used. When both are missing the field stays null, so
        // every later call retries and also returns null.
        if(spatialReferenceSystem == null) {
            if(wkt != null && wkt.length() > 0)
                spatialReferenceSystem = SpatialReferenceSystemFunc.createSpatialReferenceByWkt(wkt,srid);
            else if(srid > 0)
                spatialReferenceSystem = SpatialReferenceSystemFunc.createSpatialReference(srid);
        }
        return spatialReferenceSystem;
    }

    /**
     * Setting a non-null value here bypasses the lazy wkt/srid construction in the getter.
     */
    protected void  setSpatialReferenceSystem(ISpatialReferenceSystem spatialReferenceSys) {
        this.spatialReferenceSystem = spatialReferenceSys;
    }

    /**
     * 获取范围
     * @return
     */
    @Override
    public IEnvelope getExtent() {
        return this.extent;
    }

    /**
     * Only changes the in-memory field; changeExtent is the method that persists an extent to the
     * catalog and the metadata XML.
     */
    protected void setExtent(IEnvelope extent) {
        this.extent = extent;
    }

    /**
     * 获取目录要素类
     * @return
     */
    @Override
    public IFeatureClass getCatalog() {
        return this.catalogClass;
    }

    protected void setCatalog(IFeatureClass catalogClass) {
        this.catalogClass = catalogClass;
    }

    /**
     * 获取边界要素类
     * @return
     */
    @Override
    public IFeatureClass getBoundary() {
        return this.boundaryClass;
    }

    protected void setBoundary(IFeatureClass boundaryClass) {
        this.boundaryClass = boundaryClass;
    }

    @Override
    public RasterInfo getRasterInfo() {
        return rasterInfo;
    }

    /**
     * A mosaic has no single GDAL dataset behind it, so callers always get null here.
     */
    @Override
    public Dataset getRaster() {
        return null;
    }

    protected void setRasterInfo(RasterInfo rasterInfo) {
        this.rasterInfo = rasterInfo;
    }

    /**
     * 是否可以删除
     *
     * @return
     */
    @Override
    public boolean canDelete() {
        // Always true: delete places no preconditions on the mosaic.
        return true;
    }

    /**
     * 删除
     *
     * @return
     */
    @Override
    public boolean delete() {
        // Dropping every subset table and removing the metadata row share one transaction, so
        // either both persist or the rollback below undoes them.
        try{
            workspace.beginTransaction();

            //删除表
            for(IGeoDataset dt: this.getSubsets())
                ((PgTable)dt).dropTable();

            //删除元数据
            workspace.metaTable.deleteDataset(this);

            workspace.commitTransaction();
            // The subset list is cleared only after the commit; after a failure it still names the
            // tables that were meant to be dropped.
            this.subsets = new ArrayList<>();
            return true;
        }catch (Exception ex){
            log.error(getFullName() + "镶嵌数据集删除失败", ex);
            workspace.rollbackTransaction();
            return false;
        }
    }


    /**
     * 修改别名
     *
     * @param newAliasName
     * @return
     */
    @Override
    public boolean alterAliasName(String newAliasName) {
        // The in-memory alias changes only when the metadata rename reports success, so a failed
        // rename leaves both sides unchanged.
        if (workspace.metaTable.renameDataset(this, newAliasName)) {
            this.aliasName = newAliasName;
            return true;
        }
        return false;
    }

    /**
     * 获取切片数量
     * @return
     */
    @Override
    public Long getDataCount() {
        // Counts only rows with category=1, which is the category that addRaster writes for every
        // tile it inserts.
        String sql = "select count(*) from " + this.catalogClass.getFullName() + " where category=1";
        Object o = this.workspace.queryScalar(sql);
        if(o!= null){
            // The scalar is parsed through toString, so any numeric type returned by the driver
            // becomes a Long; a null result yields 0.
            return Long.valueOf(o.toString());
        }
        return 0l;
    }

    /**
     * 获取数据总大小
     * 如果不存在表字段 "datasize"，则计算datasize字段
     *
     * @return
     */
    @Override
    public Long getDataSize() {
        IFeatureCursor pCursor = null;
        try {
            // When the catalog lacks a datasize column, the column is added and filled by walking
            // every row; once it exists, later calls just sum it in SQL.
            if(!this.catalogClass.getFields().contains("datasize")) {
                Field field = new Field("datasize", "datasize", FieldType.Long);
                this.catalogClass.addField(field);

                long totalLength = 0;

                // The workspace root is empty because each row's urihash holds the full path of
                // its raster.
                RasterFileWorkspace pRasterWs = new RasterFileWorkspace("");
                pCursor = catalogClass.updateFeature(null);
                IFeature pFeature = pCursor.nextFeature();
                while (pFeature != null) {
                    // A row with a null urihash throws here; the outer catch logs it and the
                    // method returns null.
                    IRasterDataset pRasterDataset = pRasterWs.openRasterDataset(pFeature.getValue("urihash").toString());
                    if (pRasterDataset != null) {
                        // Rows whose size cannot be computed are neither updated nor counted, so
                        // their datasize stays null.
                        Long fileSize = getFileSize(pRasterDataset);
                        if(fileSize != null) {
                            pFeature.setValue("datasize", fileSize);
                            pCursor.updateFeature(pFeature);

                            totalLength+= fileSize;
                        }
                        pRasterDataset.closeRaster();
                    }
                    pFeature = pCursor.nextFeature();
                }

                return totalLength;
            }else{
                // SUM over no rows, or over only null values, gives null, which is reported as 0
                // below.
                String sql = "select sum(datasize) from " + this.catalogClass.getFullName();
                Object o = this.workspace.queryScalar(sql);
                if(o!= null){
                    return Long.valueOf(o.toString());
                }
                return 0l;
            }
        } catch (Exception e) {
            log.error(this.fullName + "计算影像大小失败", e);
        }finally {
            if(pCursor!=null){
                pCursor.release();
            }
        }
        // Null means the size could not be computed, as distinct from a real total of 0.
        return null;
    }

    /**
     * 更新镶嵌数据集范围
     * 依次读取数据集中所有切片的范围，获取最大范围并更新镶嵌数据集范围。
     *
     * @return
     */
    @Override
    public IEnvelope updateExtent() {
        try{
            // The catalog recomputes its extent from its features; a null result returns null and
            // leaves the stored metadata untouched.
            IEnvelope extent = catalogClass.updateExtent();
            if(extent == null)
                return null;
            // Delegating to changeExtent writes the recomputed extent into both the catalog and
            // the metadata XML.
            this.changeExtent(extent);
            return extent;
        }
        catch (Exception e){
            log.error("更新镶嵌数据集范围失败", e);
        }
        return null;
    }

    /**
     * 修改Extent元数据
     * @param extent
     * @return
     */
    @Override
    public boolean changeExtent(IEnvelope extent) {
        // The catalog extent is changed before the XML is read, and it is not reverted if a later
        // step fails and the method returns false.
        try {
            //变更要素范围
            catalogClass.changeExtent(extent);
            //变更元数据范围
            Document doc = XmlUtil.readDocumentFromStr(workspace.metaTable.getDatasetInfo(this));
            // Bottom takes YMin, Left takes XMin, Top takes YMax and Right takes XMax. A missing
            // node throws NullPointerException and the method returns false.
            Node nodeExtent = XmlUtil.findfirstNode(doc, "/MosaicDatainfo/Extent/Bottom");
            nodeExtent.setTextContent(String.valueOf(extent.getYMin()));
            nodeExtent = XmlUtil.findfirstNode(doc, "/MosaicDatainfo/Extent/Left");
            nodeExtent.setTextContent(String.valueOf(extent.getXMin()));
            nodeExtent = XmlUtil.findfirstNode(doc, "/MosaicDatainfo/Extent/Top");
            nodeExtent.setTextContent(String.valueOf(extent.getYMax()));
            nodeExtent = XmlUtil.findfirstNode(doc, "/MosaicDatainfo/Extent/Right");
            nodeExtent.setTextContent(String.valueOf(extent.getXMax()));

            String metadata = XmlUtil.toXmlString(doc);
            boolean bRet = workspace.metaTable.setDatasetInfo(this, metadata);
            if(bRet)
                rasterInfo.setExtent(extent);
            return bRet;
        }
        catch (Exception e){
            log.error("更新镶嵌数据集范围失败", e);
        }
        return false;
    }

    /**
     * 定义数据集的无效值。
     * 该功能允许定义镶嵌数据集的全局无效值。
     * @param dNoDataValue
     * @return
     */
    public boolean defineNoDataValue(Double dNoDataValue) {
        // String.valueOf on a null Double writes the text "null" into the NoDataValue node.
        try {
            //变更元数据中的无效值
            Document doc = XmlUtil.readDocumentFromStr(workspace.metaTable.getDatasetInfo(this));
            Node nodeExtent = XmlUtil.findfirstNode(doc, "/MosaicDatainfo/NoDataValue");
            nodeExtent.setTextContent(String.valueOf(dNoDataValue));

            String metadata = XmlUtil.toXmlString(doc);
            boolean bRet = workspace.metaTable.setDatasetInfo(this, metadata);
            if(bRet) {
                // One entry per band, all equal. With 3 bands and a value of -9999 the array
                // becomes [-9999, -9999, -9999]; with a band count of 0 it is empty.
                Double[] values = new Double[rasterInfo.getBandCount()];
                Arrays.fill(values, dNoDataValue);

                rasterInfo.setInvalidValue(values);
            }
            return bRet;
        }
        catch (Exception e){
            log.error("更新镶嵌数据集无效值失败", e);
        }
        return false;
    }

    /**
     * 将镶嵌数据集转换为栅格文件（暂不支持）
     *
     * @param newRasterFile 新的栅格文件
     * @return
     */
    public boolean saveAs(String newRasterFile) {
        throw new UnsupportedOperationException();
    }

    /**
     * 重新计算设置影像分辨率范围
     * @return
     */
    @Override
    public boolean calculateCellSizeRanges(){
        // Sets CellSize to the finest lowps found among tile rows. When there are no tiles, the
        // metadata is written back unchanged and the result of that write is returned.
        try {
            String metadata = workspace.metaTable.getDatasetInfo(this);
            Document doc= XmlUtil.readDocumentFromStr(metadata);
            // The cast expects queryScalar to return a Double; any other numeric type throws, and
            // the method returns false.
            Double minValue = (Double)workspace.queryScalar(String.format("select min(lowps) from %s where category=1",catalogClass.getFullName()));
            if(minValue != null){
                // "//CellSize" matches the first CellSize element anywhere in the document, not
                // only one directly under the root.
                Node nodeResolution = XmlUtil.findfirstNode(doc, "//CellSize");
                nodeResolution.setTextContent(String.valueOf(minValue));

                metadata = XmlUtil.toXmlString(doc);
            }

            boolean bRet = workspace.metaTable.setDatasetInfo(this,metadata);
            if(bRet && minValue != null)
                rasterInfo.setXResolution(minValue);
            return bRet;
        }
        catch (Exception e){
            log.error("更新镶嵌像元大小失败", e);
        }
        return false;
    }

    @Override
    public boolean updateRasterStorageInfo(RasterStorageInfo storageInfo) {
        try {
            RasterStorageInfo originStorageInfo = rasterInfo.getStorageInfo();
            // These short-circuits skip the XML round trip when nothing would change: both sides
            // null, or a non-null original equal to the new value.
            if(originStorageInfo == null && storageInfo == null)
            {
                //原来为空，并且现在为空，直接返回true
                return true;
            }
            else{
                if(originStorageInfo != null){
                    //原来不为空，并且值相同，直接返回true
                    if(originStorageInfo.equals(storageInfo))
                        return true;
                }
            }

            Document doc = XmlUtil.readDocumentFromStr(workspace.metaTable.getDatasetInfo(this));
            Node nodeRoot = doc.getDocumentElement();

            //原来不为空，或者现在不为空
            //原来不为空
            boolean bChanged = false;
            // The search covers the whole document, but removeChild requires a direct child of the
            // root; a StorageInfo nested deeper throws a DOM exception, and the method returns
            // false.
            Node nodeStorageInfo = XmlUtil.findfirstNode(nodeRoot, "//StorageInfo");
            if(nodeStorageInfo != null){
                //删除Root节点的StorageInfo
                nodeRoot.removeChild(nodeStorageInfo);
                bChanged = true;
            }

            //现在不为空，添加一个新的StorageInfo
            if(storageInfo != null){
                //添加新的
                nodeStorageInfo = XmlUtil.appendElement((Element)nodeRoot, "StorageInfo", null);
                XmlUtil.appendElement((Element)nodeStorageInfo, "Type",storageInfo.getType());
                XmlUtil.appendElement((Element)nodeStorageInfo, "Url", storageInfo.getUrl());
                XmlUtil.appendElement((Element)nodeStorageInfo, "UserName",storageInfo.getUserName());
                XmlUtil.appendElement((Element)nodeStorageInfo, "Password",storageInfo.getPassword());

                bChanged = true;
            }

            String metadata = XmlUtil.toXmlString(doc);
            // The method reaches this point with nothing changed only when no StorageInfo node
            // existed and the new value is null; it then returns true without writing.
            if(!bChanged)
                return true;

            boolean bRet = workspace.metaTable.setDatasetInfo(this,metadata);
            if(bRet){
                rasterInfo.setStorageInfo(storageInfo);
            }
            return bRet;
        }
        catch (Exception e){
            log.error("更新镶嵌数据集存储元数据失败", e);
        }
        return false;
    }

    /**
     * 计算统计信息,是否忽略已有的
     * 该功能涉及镶嵌数据集中各个栅格统计值的计算
     * @param bExistsSkip
     * @return
     */
    @SneakyThrows
    @Override
    public boolean calculateStatisticInfo(boolean bExistsSkip){
        try{
            //获取所有影像路径
            String querySql = String.format("select urihash from %s where category=1",
                    this.catalogClass.getFullName());
            List<Map<String,Object>> rows = workspace.queryList(querySql);
            List<String> urihashList = rows.stream().map(m->m.get("urihash").toString()).collect(Collectors.toList());

            //打开所有影像，并获取统计信息
            Map<Integer, List<RasterStatisticInfo>> bandMap = new LinkedHashMap<>();

            RasterFileWorkspace rasterWs = new RasterFileWorkspace("");
            RasterStatisticInfo[] statisticInfos;
            for (String urihash : urihashList) {
                if(urihash==null || urihash.isEmpty())
                    continue;
                IRasterDataset dataset = null;
                try{
                    dataset = rasterWs.openRasterDataset(urihash);
                    if(dataset!=null){
                        // bExistsSkip is passed to each tile, so that tile decides whether to
                        // reuse statistics it already has.
                        dataset.calculateStatisticInfo(bExistsSkip);
                        statisticInfos = dataset.getRasterInfo().getStatisticInfos();
                        if(statisticInfos!=null){
                            // Band index i is stored under key i+1. A tile with fewer bands adds
                            // nothing to the higher keys, so the per-band lists can differ in
                            // length.
                            for(int i=0; i < statisticInfos.length; i++){
                                if(!bandMap.containsKey(i+1))
                                    bandMap.put(i+1, new ArrayList<>());
                                List<RasterStatisticInfo> statInfos = bandMap.get(i+1);
                                statInfos.add(statisticInfos[i]);
                            }
                        }
                    }
                    else{
                        log.error(urihash + " 打开失败");
                    }
                }
                catch (Exception e){
                    log.error(urihash + "统计值计算异常", e);
                }
                finally {
                    if(dataset!=null)
                        dataset.closeRaster();
                }
            }

            //获取统计结果
            if(bandMap.size()<=0)
                return true;

            Document doc = XmlUtil.readDocumentFromStr(workspace.metaTable.getDatasetInfo(this));
            // The "StaticsticInfo" node must already exist under that exact name, or the null
            // parent lookup throws to the caller. The node is replaced by a fresh element appended
            // at the end of the same parent.
            Node nodeStatisticInfo = XmlUtil.findfirstNode(doc, "//StaticsticInfo");
            Node pParentNode = nodeStatisticInfo.getParentNode();
            pParentNode.removeChild(nodeStatisticInfo);

            nodeStatisticInfo = XmlUtil.appendElement((Element)pParentNode, "StaticsticInfo", null);
            Element nodeBand;

            double maxValue,minValue, meanSum, stdSum,mean, std;
            RasterStatisticInfo statInfo;
            List<RasterStatisticInfo> statList = new ArrayList<>();
            List<RasterStatisticInfo> bandStatList;
            for (Integer key : bandMap.keySet()) {
                bandStatList= bandMap.get(key);
                //比较最大最小，计算平均值
                maxValue = -Double.MAX_VALUE;
                minValue = Double.MAX_VALUE;
                meanSum = 0;
                stdSum = 0;
                for(RasterStatisticInfo temp:bandStatList){
                    minValue = Math.min(minValue,temp.getMinValue());
                    maxValue = Math.max(maxValue,temp.getMaxValue());
                    meanSum += temp.getMeanValue();
                    stdSum += temp.getStdValue();
                }
                mean = meanSum /bandStatList.size();
                std = stdSum / bandStatList.size();

                statInfo = new RasterStatisticInfo();
                statInfo.setMinValue(minValue);
                statInfo.setMaxValue(maxValue);
                statInfo.setMeanValue(mean);
                statInfo.setStdValue(std);
                statList.add(statInfo);

                // Band 1's figures are written twice, once as NO="0" and once as NO="1", so band 0
                // in the XML mirrors band 1.
                if(key == 1){
                    //记录0波段统计信息
                    nodeBand = XmlUtil.appendElement((Element)nodeStatisticInfo, "Band",null);
                    nodeBand.setAttribute("NO","0");
                    XmlUtil.appendElement(nodeBand, "MaxValue",maxValue);
                    XmlUtil.appendElement(nodeBand, "MinValue",minValue);
                    XmlUtil.appendElement(nodeBand, "Mean",mean);
                    XmlUtil.appendElement(nodeBand, "Deviation",std);
                }

                //记录key波段统计信息
                nodeBand = XmlUtil.appendElement((Element)nodeStatisticInfo, "Band",null);
                nodeBand.setAttribute("NO",String.valueOf(key));
                XmlUtil.appendElement(nodeBand, "MaxValue",maxValue);
                XmlUtil.appendElement(nodeBand, "MinValue",minValue);
                XmlUtil.appendElement(nodeBand, "Mean",mean);
                XmlUtil.appendElement(nodeBand, "Deviation",std);
            }

            String metadata = XmlUtil.toXmlString(doc);
            boolean bRet = workspace.metaTable.setDatasetInfo(this,metadata);
            if(bRet){
                // statList follows key order, so index 0 holds band 1.
                rasterInfo.setStatisticInfos(statList.toArray(new RasterStatisticInfo[0]));
            }
            return bRet;
        }catch (Throwable e){
            throw e;
        }
    }

    /**
     * 添加影像
     * @param rasterPath
     * @param overwrite 是否覆盖已有
     * @return
     */
    @Override
    public boolean addRaster(String rasterPath, boolean overwrite){
        // A missing file or a raster that cannot be opened throws. The opened dataset is closed
        // after the insert whether or not that insert succeeds.
        File file = new File(rasterPath);
        if (!file.exists()) {
            throw new RuntimeException(file + "文件不存在");
        }
        RasterFileWorkspace pRasterWs = new RasterFileWorkspace(file.getParent());
        IRasterDataset pDataset = pRasterWs.openRasterDataset(rasterPath);
        if (pDataset == null) {
            throw new RuntimeException(rasterPath + " 打开失败");
        }
        try {
            return addRaster(pDataset, overwrite);
        }
        finally {
            pDataset.closeRaster();
        }
    }
    /**
     * 添加影像
     * @param rasterDataset
     * @param overwrite 是否覆盖已有
     * @return
     */
    @Override
    public boolean addRaster(IRasterDataset rasterDataset, boolean overwrite){
        // Any objectId of 0 or above counts as success; only -1 means failure.
        return addRaster(rasterDataset,null,overwrite)>-1;
    }

    /**
     * 添加影像
     * @param rasterDataset
     * @param rasterGeometry 指定的几何范围，不是必须填，传null则按影像默认范围
     * @return int 成功则返回创建的objectId，失败返回-1
     */
    @Override
    public int addRaster(IRasterDataset rasterDataset, IGeometry rasterGeometry, Boolean overwrite){
        // Passes no extra attribute values to the full overload.
        return addRaster(rasterDataset, rasterGeometry, null, overwrite);
    }
     /**
      * 添加影像
      * @param rasterDataset 指定的影像数据集，不传则创建空要素
      * @param rasterGeometry 指定的几何范围，不是必须填，传null则按影像默认范围
      * @param attFieldValues 要素属性字段值
      * @return int 成功则返回创建的objectId，失败返回-1
      */
     @Override
     public int addRaster(IRasterDataset rasterDataset, IGeometry rasterGeometry,Map<String, Object> attFieldValues, Boolean overwrite) {
         IFeatureCursor pFilterCursor = null;
         IFeatureCursor pFeatCursor = null;
         try {
             // With no dataset, a placeholder tile row is inserted with category 1, tag
             // RasterDataset and datasize 0. The overwrite check does not run, and the caller's
             // attributes, applied after these defaults, can override them.
             if (rasterDataset == null) {
                 //创建空要素
                 pFeatCursor = catalogClass.insertFeature();
                 IFeature pNewFeat = catalogClass.createFeature();
                 if(rasterGeometry != null) {
                     pNewFeat.setGeometry(rasterGeometry);
                 }
                 pNewFeat.setValue("category",1);
                 pNewFeat.setValue("tag","RasterDataset");
                 pNewFeat.setValue("datasize",0l);
                 if(attFieldValues !=null && attFieldValues.size()>0) {
                    for(String fieldName: attFieldValues.keySet()) {
                        pNewFeat.setValue(fieldName, attFieldValues.get(fieldName));
                    }
                 }
                 if(pFeatCursor.insertFeature(pNewFeat) ) {
                     // The objectId is parsed through toString into an int; an id too large for an
                     // int throws NumberFormatException.
                     return  Integer.parseInt(pNewFeat.getObjectId().toString());
                 }
                 return -1;
             }

             //创建有效范围的要素
             String rasterPath = rasterDataset.getRasterInfo().getRasterPath();
             RasterInfo info = rasterDataset.getRasterInfo();
             IEnvelope envelope = info.getExtent();

             // The diagnostic line is logged before the extent check, so a raster with no extent
             // is still logged, showing "null", and then rejected.
             String debugStr = String.format("[%s]数据详情：\r\n空间参考：%s\r\n范围：%s\r\n像素类型：%s\r\n波段数：%s\r\n无效值：%s",
                     rasterPath,
                     info.getSpatialReferenceSystem() == null ? "null" :
                             info.getSpatialReferenceSystem().getWkt(),
                     envelope == null ? "null" :
                             envelope.getXMin() + ","
                                     + envelope.getYMin() + ","
                                     + envelope.getXMax() + ","
                                     + envelope.getYMax(),
                     info.getPixelDataType().toString(),
                     info.getBandCount(),
                     info.getInvalidValue() == null ? "null" :
                         Arrays.stream(info.getInvalidValue())
                                 .map(v->v == null ? "null":v.toString())
                                 .collect(Collectors.joining(","))
                    );
             log.info(debugStr);

             if (info.getExtent() == null){
                 throw new RuntimeException(rasterPath + " 范围为空");
             }
             // lowps is the native X resolution. With pyramids, highps scales it by the width
             // ratio between the full image and the top pyramid level. For example, a resolution
             // of 0.5, width 8000 and top-level width 1000 give highps 4.0 and maxps 200.
             double lowps = info.getXResolution();
             double highps = info.getXResolution();
             if (info.getHasPyramid()) {
                 // The top level is read at index PyramidLevel-1, so a raster that reports
                 // pyramids with a level of 0 throws an index exception.
                 highps = lowps * info.getWidth() / ((Size) info
                         .getPyramidSizes().get(info.getPyramidLevel() - 1)).width;
             }
             double maxps = 50 * highps;

             double xmin = envelope.getXMin();
             double ymin = envelope.getYMin();
             double xmax = envelope.getXMax();
             double ymax = envelope.getYMax();

             //生成数据集范围的Geometry
             Geometry ogrGeometry = createFootprint(rasterDataset.getRaster());
             IGeometry projGeom = GeometryFunc.createGeometryByObject(ogrGeometry);

             //将数据集空间参考的几何转换为目录面要素空间参考的几何
             if(this.catalogClass.getSpatialReferenceSystem() != null && info.getSpatialReferenceSystem() != null){
                 if(!this.catalogClass.getSpatialReferenceSystem().equals(info.getSpatialReferenceSystem())) {
                     //转换为镶嵌要素几何
                     projGeom = projGeom.projectToCopy(info.getSpatialReferenceSystem(), this.catalogClass.getSpatialReferenceSystem());
                     if (projGeom == null || projGeom.isEmpty())
                         throw new RuntimeException(rasterPath + " 投影后范围为空");
                     //投影转换后范围发生了变化
                     IEnvelope projEnvelope = projGeom.getEnvelope();
                     xmin = projEnvelope.getXMin();
                     ymin = projEnvelope.getYMin();
                     xmax = projEnvelope.getXMax();
                     ymax = projEnvelope.getYMax();
                     log.info("投影后范围："+xmin+","+ymin+","+xmax+","+ymax);
                     // Resolutions change units only between geographic and projected systems.
                     // Pairs of the same kind keep their values; for example, 0.0001 degrees times
                     // the first factor gives about 11.13.
                     if(this.catalogClass.getSpatialReferenceSystem().getType()== SpatialReferenceSystemType.Projected &&
                             info.getSpatialReferenceSystem().getType() == SpatialReferenceSystemType.Geographic){
                         //赤道上每度对应的米数
                         double factor = 111319.49079327358;
                         lowps  = lowps * factor;
                         highps  = highps * factor;
                         maxps  = maxps * factor;
                     }
                     else if(info.getSpatialReferenceSystem().getType()== SpatialReferenceSystemType.Projected &&
                             this.catalogClass.getSpatialReferenceSystem().getType() == SpatialReferenceSystemType.Geographic){
                         //赤道上每米对应的度数
                         double factor = 8.983152841195214e-06;
                         lowps  = lowps * factor;
                         highps  = highps * factor;
                         maxps  = maxps * factor;
                     }
                 }
             }

             // A null overwrite skips the lookup entirely, so a second row with the same urihash
             // can be inserted.
             if(overwrite != null) {
                 //根据urihash查询
                 IQueryFilter pFilter = new QueryFilter();
                 // Single quotes are doubled to keep the path inside the SQL literal, so a'b.tif
                 // becomes a''b.tif.
                 pFilter.setWhereClause(String.format("urihash='%s'",rasterPath.replace("'", "''")));
                 try {
                     pFilterCursor = this.catalogClass.searchFeature(pFilter);
                     // Only the first matching row is examined; with overwrite set, that one row
                     // is deleted before the insert.
                     IFeature pFindFeature = pFilterCursor.nextFeature();
                     if (overwrite) {
                         if (pFindFeature != null) {
                             this.catalogClass.deleteFeature(pFindFeature.getObjectId());
                         }
                     } else {
                         if (pFindFeature != null) {
                             throw new RuntimeException(rasterPath + " 已存在");
                         }
                     }
                 }
                 finally {
                     if(pFilterCursor!=null) {
                         pFilterCursor.release();
                         // The cursor is set to null so the outer finally does not release it a
                         // second time.
                         pFilterCursor = null;
                     }
                 }
             }

             //插入数据
             pFeatCursor = this.catalogClass.insertFeature();
             IFeature pNewFeat = this.catalogClass.createFeature();
             // A caller geometry replaces the footprint, but the center fields still come from the
             // raster's own bounds.
             if(rasterGeometry != null) {
                 pNewFeat.setGeometry(rasterGeometry);
             }
             else{//使用影像自身的范围
                 pNewFeat.setGeometry(projGeom);
             }
             // buildRasterXml returns null when its build fails, so the raster column can receive
             // null.
             pNewFeat.setValue("raster",this.buildRasterXml(info));
             pNewFeat.setValue("name",rasterDataset.getName());
             pNewFeat.setValue("minps",0);
             pNewFeat.setValue("maxps",maxps);
             pNewFeat.setValue("lowps",lowps);
             pNewFeat.setValue("highps",highps);
             pNewFeat.setValue("category",1);
             pNewFeat.setValue("tag","RasterDataset");
             pNewFeat.setValue("centerx",(xmin+xmax)/2);
             pNewFeat.setValue("centery",(ymin+ymax)/2);
             pNewFeat.setValue("urihash",rasterPath);
             // datasize is written only if the column exists; getFileSize can supply null when
             // sizing fails.
             if(pNewFeat.getFields().contains("datasize")){
                 pNewFeat.setValue("datasize", getFileSize(rasterDataset));
             }
             // Caller attributes are applied after the defaults, so they can override any of the
             // fields set above.
             if(attFieldValues !=null && attFieldValues.size()>0) {
                 for(String fieldName: attFieldValues.keySet()) {
                     pNewFeat.setValue(fieldName, attFieldValues.get(fieldName));
                 }
             }
             boolean bRet = pFeatCursor.insertFeature(pNewFeat);
             // The insert cursor is released before the metadata update below opens its own read
             // and write.
             pFeatCursor.release();
             pFeatCursor = null;

             // The first raster added to a mosaic that has no band count or pixel type supplies
             // them. rasterInfo changes before the write, and a failed update is only logged,
             // without affecting the returned id.
             if(this.rasterInfo.getBandCount() < 1 || this.rasterInfo.getPixelDataType() == PixelDataType.Unknown){
                 //更新元数据信息
                 try{
                     Document doc = XmlUtil.readDocumentFromStr(workspace.metaTable.getDatasetInfo(this));
                     if(this.rasterInfo.getBandCount() < 1){
                         this.rasterInfo.setBandCount(info.getBandCount());
                         Node nodeExtent = XmlUtil.findfirstNode(doc, "//BandCount");
                         nodeExtent.setTextContent(String.valueOf(info.getBandCount()));
                     }

                     if(this.rasterInfo.getPixelDataType() == PixelDataType.Unknown){
                         this.rasterInfo.setPixelDataType(info.getPixelDataType());
                         Node nodeExtent = XmlUtil.findfirstNode(doc, "//PixelType");
                         nodeExtent.setTextContent(String.valueOf(info.getPixelDataType().getValue()));
                     }
                     String metadata = XmlUtil.toXmlString(doc);
                     workspace.metaTable.setDatasetInfo(this, metadata);
                 }
                 catch (Exception ex){
                     log.error("更新镶嵌数据集元数据信息异常", ex);
                 }
             }
             // When the insert fails the method returns -1, but the metadata update above may
             // already have been applied.
             if(bRet) {
                 return Integer.parseInt(pNewFeat.getObjectId().toString());
             }
             return -1;
         }
         finally {
             if(pFilterCursor!=null) {
                 pFilterCursor.release();

             }
             if(pFeatCursor!=null) {
                 pFeatCursor.release();
             }
         }
     }

    // 辅助函数：从像素坐标到地理坐标的转换
    private static double[] pixelToGeo(double[] geoTransform, int x, int y) {
        double[] geoCoords = new double[2];
        geoCoords[0] = geoTransform[0] + x * geoTransform[1] + y * geoTransform[2];
        geoCoords[1] = geoTransform[3] + x * geoTransform[4] + y * geoTransform[5];
        return geoCoords;
    }

    // 由影像四个拐点的地理坐标生成范围多边形
    private static Geometry createFootprint(Dataset dataset) {
        double[] geoTransform = dataset.GetGeoTransform();
        int width = dataset.GetRasterXSize();
        int height = dataset.GetRasterYSize();

        // 获取影像的四个拐点的地理坐标
        double[] ulCoords = pixelToGeo(geoTransform, 0, 0);
        double[] urCoords = pixelToGeo(geoTransform, width, 0);
        double[] lrCoords = pixelToGeo(geoTransform, width, height);
        double[] llCoords = pixelToGeo(geoTransform, 0, height);

        // 创建一个多边形Geometry对象，并添加四个拐点的地理坐标
        Geometry polygonGeometry = new Geometry(ogr.wkbPolygon);

        Geometry ringGeometry = new Geometry(ogr.wkbLinearRing);
        ringGeometry.AddPoint_2D(ulCoords[0], ulCoords[1]);
        ringGeometry.AddPoint_2D(urCoords[0], urCoords[1]);
        ringGeometry.AddPoint_2D(lrCoords[0], lrCoords[1]);
        ringGeometry.AddPoint_2D(llCoords[0], llCoords[1]);
        ringGeometry.AddPoint_2D(ulCoords[0], ulCoords[1]); // 移动回起始点以闭合多边形

        polygonGeometry.AddGeometry(ringGeometry);

        return polygonGeometry;
    }

    /**
     * invalidValue must be a non-empty array. Otherwise the exception is caught, logged, and null
     * is returned.
     */
    private String buildRasterXml(RasterInfo rasterInfo){
        try {
            Document doc = XmlUtil.createDocument();
            Element nodeRoot = doc.createElement("RasterInfo");
            doc.appendChild(nodeRoot);

            //添加Path节点
            XmlUtil.appendElement(nodeRoot, "DataPath", rasterInfo.getRasterPath());
            XmlUtil.appendElement(nodeRoot, "Format", "");
            XmlUtil.appendElement(nodeRoot, "Width", String.valueOf(rasterInfo.getWidth()));
            XmlUtil.appendElement(nodeRoot, "Height", String.valueOf(rasterInfo.getHeight()));
            XmlUtil.appendElement(nodeRoot, "BandCount", String.valueOf(rasterInfo.getBandCount()));
            XmlUtil.appendElement(nodeRoot, "PyramidLevel", String.valueOf(rasterInfo.getPyramidLevel()));
            // HasNodata is 1 when the first band has a no-data value and 0 otherwise; NodataValue
            // then holds that value, or the text "null".
            XmlUtil.appendElement(nodeRoot, "HasNodata", String.valueOf(rasterInfo.getInvalidValue()[0] != null ? 1 : 0));
            XmlUtil.appendElement(nodeRoot, "NodataValue", String.valueOf(rasterInfo.getInvalidValue()[0]));
            XmlUtil.appendElement(nodeRoot, "PixelType", String.valueOf(rasterInfo.getPixelDataType().getValue()));
            XmlUtil.appendElement(nodeRoot, "CellSize", String.valueOf(rasterInfo.getXResolution()));
            XmlUtil.appendElement(nodeRoot, "CellSizeY", String.valueOf(rasterInfo.getYResolution()));
            // The envelope is written as XMin,YMax,XMax,YMin, upper-left then lower-right, with %f
            // rounding each number to six decimals; an extent of 0 to 10 by 0 to 5 becomes
            // "0.000000,5.000000,10.000000,0.000000".
            XmlUtil.appendElement(nodeRoot, "Envelope", String.format("%f,%f,%f,%f",
                    rasterInfo.getExtent().getXMin(), rasterInfo.getExtent().getYMax(),
                    rasterInfo.getExtent().getXMax(), rasterInfo.getExtent().getYMin()));
            XmlUtil.appendElement(nodeRoot, "SpatialReference", rasterInfo.getSpatialReferenceSystem() == null ? "" :
                    rasterInfo.getSpatialReferenceSystem().getWkt());

            return XmlUtil.toXmlString(doc);
        }
        catch (Exception e){
            log.error("生成raster xml失败", e);
        }
        return null;
    }

    /**
     * 释放影像数据集资源
     */
    @Override
    public void closeRaster() {

    }

    /**
     * The storage type string chooses the client: OSS, OBS and MinIO match exactly, and any other
     * value falls to AmazonS3FileStorage. A null type throws, and the method returns null.
     */
    protected Long getFileSize(IRasterDataset rasterDataset){
        IFileStorage fileStorage = null;
        try {

            if(rasterDataset.getRasterInfo().getStorageInfo() != null){
                RasterStorageInfo storeageInfo = rasterDataset.getRasterInfo().getStorageInfo();
                switch (storeageInfo.getType()){
                    case "OSS":
                    {
                        RefObject<String> bucketName = new RefObject<>();
                        String oss_endPoint = splitUrl(storeageInfo.getUrl(),bucketName);
                        fileStorage = new OSSFileStorage(oss_endPoint,
                                bucketName.get(),
                                storeageInfo.getUserName(),
                                storeageInfo.getPassword());
                        fileStorage.connect();
                        break;
                    }
                    case "OBS":
                    {
                        RefObject<String> bucketName = new RefObject<>();
                        String oss_endPoint = splitUrl(storeageInfo.getUrl(),bucketName);
                        fileStorage = new OBSFileStorage(oss_endPoint,
                                bucketName.get(),
                                storeageInfo.getUserName(),
                                storeageInfo.getPassword());
                        fileStorage.connect();
                        break;
                    }
                    case "MinIO":
                    {
                        RefObject<String> bucketName = new RefObject<>();
                        String oss_endPoint = splitUrl(storeageInfo.getUrl(),bucketName);
                        fileStorage = new MinIOFileStorage(oss_endPoint,
                                bucketName.get(),
                                storeageInfo.getUserName(),
                                storeageInfo.getPassword());
                        fileStorage.connect();
                        break;
                    }
                    default:{
                        RefObject<String> bucketName = new RefObject<>();
                        String oss_endPoint = splitUrl(storeageInfo.getUrl(),bucketName);
                        fileStorage = new AmazonS3FileStorage(oss_endPoint,
                                bucketName.get(),
                                storeageInfo.getUserName(),
                                storeageInfo.getPassword());
                        fileStorage.connect();
                        break;
                    }
                }
            }
            long fileSize = 0;
            // GDAL's GetFileList lists every file that makes up the dataset, so sidecar files
            // count toward the total.
            Vector subFiles=  rasterDataset.getRaster().GetFileList();
            for(int i=0; i < subFiles.size(); i++){
                String subFile = subFiles.get(i).toString();
                if(fileStorage != null){
                    // A GDAL /vsis3 path has its prefix replaced with the storage endpoint, so
                    // /vsis3/bucket/a.tif becomes the endpoint followed by /bucket/a.tif. The cast
                    // assumes the chosen client implements IObjectStorage.
                    if(subFile.startsWith("/vsis3")){
                        IObjectStorage objectStorage = (IObjectStorage)fileStorage;
                        subFile = objectStorage.getEndPoint() + subFile.substring("/vsis3".length());
                    }

                    IFileset fileset = fileStorage.getFile(subFile);
                    if(fileset!=null){
                        fileSize+=fileset.getSize();
                    }
                }
                else{
                    // Local files that do not exist add 0 rather than failing the whole sum.
                    File file = new File(subFile);
                    if(file.exists()){
                        fileSize+=file.length();
                    }
                }

            }

            return fileSize;
        } catch (Exception e) {
            log.error(rasterDataset.getFullName() + "计算文件大小失败", e);
        }
        finally {
            // The storage connection opened above is closed on every exit path, including after a
            // failure.
            if(fileStorage != null){
                fileStorage.close();
            }
        }
        return null;
    }

    /**
     * Splits at the last slash: "a/b/c" gives endpoint "a/b" and bucket "c". A URL without a
     * slash, or one starting with its only slash, throws; a trailing slash yields an empty bucket
     * name.
     */
    String splitUrl(String url, RefObject<String> bucketName){
        int index = url.lastIndexOf("/");
        if(index > 0){
            String endpoint = url.substring(0, index);
            bucketName.set(url.substring(index + 1));
            return endpoint;
        }
        throw  new IllegalArgumentException("地址不正确：" + url);
    }

    /**
     * 计算sum
     *
     * @param data
     * @return
     */
    double sum2(Double[] data) {
        // An empty array gives 0; a null element throws NullPointerException when it is unboxed.
        double total = 0;
        for (int i = 0; i < data.length; i++) {
            total += data[i];
        }
        return total;
    }

    /**
     * 计算平均值
     *
     * @param data
     * @return
     */
    double mean(Double[] data) {
        // An empty array gives 0/0, which is NaN.
        return sum2(data) / (data.length);
    }

    /**
     * 计算方差
     *
     * @param data
     * @return
     */
    double variance(Double[] data) {
        // The mean is recomputed for every element before the squared difference is taken.
        double sum2 = 0;
        for (int i = 0; i < data.length; i++) {
            sum2 += Math.pow((data[i] - mean(data)), 2);
        }
        // Dividing by n gives the population variance; [1, 3] has mean 2 and variance 1.
        return sum2 / (data.length); //这里返回的是方差
    }

    /**
     * 计算标准差
     *
     * @param data
     * @return
     */
    double stdDeviation(Double[] data) {
        // The square root of the population variance, so [1, 3] gives 1.
        return Math.sqrt(variance(data));
    }
}
