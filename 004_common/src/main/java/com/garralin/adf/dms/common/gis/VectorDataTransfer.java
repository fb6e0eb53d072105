/*
 * Copies records from a source feature class or table into a target one inside a workspace
 * transaction, and returns the success, failure and total counts in a TransferResult. Each copy
 * method counts the filtered source records, opens a transaction and builds a source-to-target
 * field map once. It then reads the source cursor and writes through a batch insert cursor,
 * committing on full success and rolling back otherwise. Feature copies also check the geometry
 * type, reproject between differing coordinate systems, can clip against the filter geometry, can
 * validate shapes, and grow a running extent. Setters configure the instance before a copy: clip,
 * geometry check, continue-on-error, field map, default values, and the cancel, count, progress,
 * error and per-row callbacks.
 */
package com.garralin.adf.dms.common.gis;

import com.garralin.adf.dms.common.dto.TransferResult;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.gis.basic.RefObject;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.JdbcWorkspace;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.SpatialQueryFilter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts, cursors and extents are locals of each copy method, so one configured instance can run
 * several copies in turn, with the same settings and callbacks applied to each.
 */
public class VectorDataTransfer {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * 是否裁切
     */
    private boolean clip = false;
    /**
     * 是否进行要素检查，耗时
     */
    private boolean checkGeometry = false;
    /**
     * 出现异常要素后，是否继续拷贝
     */
    private boolean isErrorContinue = false;

    /**
     * 字段映射表
     */
    private Map<String, String> fieldMap;

    /**
     * 默认值映射表
     */
    private Map<String, Object> defaultValues;

    /**
     * 提供取消接口
     */
    private java.util.function.Supplier<Boolean> cancelCallback;

    /**
     * 提供总数回调接口
     */
    private java.util.function.Consumer<Long> countCallback;

    /**
     * 提供进度回调接口（复制，失败）
     */
    private BiConsumer<Long, Long> progressCallback;

    /**
     * 提供错误消息回调接口
     */
    private java.util.function.Consumer<String> errorCallback;

    /**
     * 提供属性设置接口 srcData buffer
     */
    private BiConsumer<IRow, IRow> propertyValueSettingCallback;

    /**
     * FC要素类拷贝
     *
     * @param srcFC     必输 输入要素类
     * @param trgFC     必输 目标要素类
     * @param srcFilter 可以NULL 输入过滤器
     */
    public TransferResult copyFeature(IFeatureClass srcFC, IFeatureClass trgFC, IQueryFilter srcFilter) {
        // Receives the extent of the shapes actually inserted. The overload below leaves it unset
        // when it returns early.
        RefObject<IEnvelope> extent = new RefObject<>();
        TransferResult result = this.copyFeature(srcFC, trgFC, srcFilter, extent);
        if (result.isSuccess()) {
            // This is the target's existing extent, so the extent of the new data is widened to
            // cover what the target already held before it is written back.
            IEnvelope srcExtent = trgFC.getExtent();
            IEnvelope dataExtent = extent.get();
            // Skips the update when no extent was produced, as on the type-mismatch and zero-count
            // returns, where the reference is never set.
            if (dataExtent != null && !dataExtent.isEmpty()) {
                if (srcExtent != null && !srcExtent.isEmpty()) {
                    // Example: data spanning x 10..20, y 5..15 and a current target extent of x
                    // 0..12, y 8..30 give x 0..20, y 5..30.
                    setEnvelop(dataExtent, srcExtent);
                }
                trgFC.changeExtent(dataExtent);
            }
        }
        return result;
    }


    /**
     * FC要素类拷贝
     *
     * @param srcFC     必输 输入要素类
     * @param trgFC     必输 目标要素类
     * @param srcFilter 可以NULL 输入过滤器
     * @param extent    输出数据范围，用于更新外包矩形
     */
    public TransferResult copyFeature(IFeatureClass srcFC, IFeatureClass trgFC, IQueryFilter srcFilter, RefObject<IEnvelope> extent) {
        TransferResult result = new TransferResult();

        IFeatureCursor trgInsertCursor = null;
        IFeatureCursor srcSearchCursor = null;
        boolean success = true;

        // totalCount comes from featureCount with the same filter as the search, and the final
        // failure count is derived as totalCount minus successCount.
        long totalCount = 0;
        long curentCount = 0;

        long errorCount = 0;
        long successCount = 0;
        try {
            //若类型不同
            if (srcFC.getFeatureType() != trgFC.getFeatureType() && trgFC.getFeatureType() != FeatureType.Unknown) {
                // A target of Unknown type accepts any source type. Any other mismatch fails
                // before anything is counted or opened, so no cursor or transaction is left to
                // close.
                result.setSuccess(false);
                result.setErrorMessage(String.format("[%s]-[%s]与[%s]-[%s]类型不一致"
                        , srcFC.getName(), srcFC.getFeatureType(), trgFC.getName(), trgFC.getFeatureType()));
                invokeCopyError(result.getErrorMessage());
                return result;
            }

            //获取转换参数
            ISpatialReferenceSystem srcRef = srcFC.getSpatialReferenceSystem();
            ISpatialReferenceSystem trgRef = trgFC.getSpatialReferenceSystem();
            // Projection is on by default and is turned off when either system is missing or the
            // two are equal.
            boolean isNeedProject = true;
            //坐标系无法获取或坐标系相同，不需要投影
            if (srcRef == null || trgRef == null || SpatialReferenceSystemFunc.equals(srcRef, trgRef)) {
                isNeedProject = false;
            }

            //过滤器准备
            IGeometry maskGeometry = null;
            // Clipping needs both the clip flag and a spatial filter. With any other filter
            // maskGeometry stays null and shapes are copied whole.
            if (clip && srcFilter instanceof SpatialQueryFilter) {
                maskGeometry = ((SpatialQueryFilter) srcFilter).getGeometry();
                if (isNeedProject) {
                    // The clone keeps the filter's own geometry in the source system, because
                    // project changes the geometry it is called on and the count and search below
                    // still use that filter.
                    maskGeometry = maskGeometry.clone();
                    maskGeometry.project(srcRef, trgRef);
                }
            }

            //数据范围
            IEnvelope dataExtent = GeometryFunc.createEnvelope(Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);

            //总数量计算
            totalCount = srcFC.featureCount(srcFilter);
            result.setTotalCount(totalCount);
            invokeProgressTotalChanged(totalCount);
            // With nothing to copy, the method returns success before any cursor or transaction is
            // opened, and reports a single 0/0 progress.
            if (totalCount == 0) {
                logger.info(srcFC.getName() + "未查询到符合条件数据");
                invokeProgressChanged(0, 0);
                result.setSuccess(true);
                result.setErrorMessage("未查询到符合条件数据");
                return result;
            }
            //查询游标
            srcSearchCursor = srcFC.searchFeature(srcFilter);

            //打开编辑
            if (!startEdit(trgFC)) {
                // The search cursor is already open here, so it is released before returning. No
                // transaction was started.
                srcSearchCursor.release();
                invokeCopyError("打开编辑失败");
                result.setSuccess(false);
                result.setErrorMessage("打开编辑失败");
                return result;
            }

            // Example: 750 records give a step of 100, so progress is reported at records 100, 200
            // … 700 and once more after the loop.
            int progressStep = getProgressStep(totalCount);

            IFeature srcFeature = null;
            IFeature trgFBuffer = null;
            boolean saveSuccess = true;
            //插入游标
            trgInsertCursor = trgFC.batchInsertFeature();
            //自定义字段处理
            Map<String, String> inputFlds = getCustomAttFields(srcSearchCursor, trgInsertCursor, trgFC);
            //下一条要素在finally中读取
            srcFeature = srcSearchCursor.nextFeature();
            // Each pass handles one source feature. The finally block releases the feature and the
            // buffer and reads the next feature, so a failed record under continue-on-error still
            // advances the loop.
            while (srcFeature != null) {
                try {
                    //是否要求停止
                    if (cancelCallback != null && cancelCallback.get()) {
                        //取消
                        errorCount = totalCount - successCount;
                        // Cancellation is polled once per record before any work is done. The
                        // failure count set here is recomputed after the loop in the same way.
                        success = false;
                        invokeCopyError("要素拷贝中止");
                        break;
                    }

                    curentCount += 1;
                    //更新进度
                    if ((curentCount % progressStep) == 0) {
                        // The reported success figure is records processed minus failures, so the
                        // current record counts as a success before its insert has run.
                        invokeProgressChanged(curentCount - errorCount, errorCount);
                    }

                    // A fresh buffer is created for each record and released in finally.
                    trgFBuffer = trgFC.createFeature();
                    IGeometry pNewShape = srcFeature.getGeometry();

                    // Null shapes skip conversion, clipping and the validity check, and are
                    // written as a null geometry.
                    if (pNewShape != null) {
                        //转投影坐标系
                        pNewShape = changeGeometry(trgFC, pNewShape, isNeedProject, srcRef, trgRef);
                    }
                    //裁切处理
                    if (clip && maskGeometry != null && pNewShape != null) {
                        // Both shape and mask are in the target system at this point, because the
                        // mask was projected above and the shape in changeGeometry.
                        IGeometry clipShape = pNewShape.intersection(maskGeometry);
                        // An intersection whose feature type differs is dropped, for example a
                        // polygon that meets the mask only along an edge and yields a line. The
                        // record is then still written, with a null shape.
                        if (clipShape != null && FeatureType.getByGeometryType(clipShape.getType())
                                != FeatureType.getByGeometryType(pNewShape.getType())) {
                            //裁剪结果类型不一致，忽略
                            clipShape = null;
                        }
                        pNewShape = clipShape;
                    }
                    boolean valid = true;

                    // Validation runs only when enabled and only on a non-null shape. It runs
                    // after clipping, so the clipped shape is the one checked.
                    if (checkGeometry && pNewShape != null && !pNewShape.isValid()) {
                        valid = false;
                        invokeCopyError(srcFC.getName() + " : " + srcFeature.getObjectId() + " 要素几何图形存在错误");
                    }

                    if (!valid) {
                        //几何图形错误，记为失败
                        errorCount++;
                        if (!isErrorContinue) {
                            //遇到错误中断
                            success = false;
                            break;
                        }
                    } else {
                        // Order matters here: geometry first, then mapped fields and defaults,
                        // then the callback, so the callback can overwrite any value set before
                        // it.
                        trgFBuffer.setGeometry(pNewShape);
                        //非主要字段赋值
                        copyCustomFlds(srcFeature, trgFBuffer, inputFlds);
                        //外部赋值
                        invokePropertyValueSetting(srcFeature, trgFBuffer);

                        // A rejected insert returns false rather than throwing, and is counted as
                        // a failure in the same way as an invalid shape.
                        saveSuccess = trgInsertCursor.insertFeature(trgFBuffer);
                        if (saveSuccess) {
                            successCount++;
                            //外包更新
                            if (pNewShape != null && pNewShape.getEnvelope() != null) {
                                // Only inserted shapes widen the extent. The first one replaces
                                // the inverted start envelope (min at Double.MAX_VALUE, max at
                                // -Double.MAX_VALUE), because any real coordinate beats those
                                // bounds.
                                setEnvelop(dataExtent, pNewShape.getEnvelope());
                            }
                        } else {
                            errorCount++;
                            if (!isErrorContinue) {
                                success = false;
                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                    //出现异常，打印异常要素详细信息
                    printErrorData(trgFBuffer);
                    logger.error(srcFeature.getObjectId() + "写入要素异常", ex);
                    //出现SQL异常时，直接中断操作
                    if (ex instanceof SQLException) {
                        // An SQLException is rethrown to the outer catch, which ends the whole
                        // copy, reports zero successes and rolls back. Any other exception counts
                        // as one failed record.
                        throw ex;
                    }
                    errorCount++;
                    invokeCopyError(srcFeature.getObjectId() + "写入要素异常，" + ex.getMessage());
                    if (!isErrorContinue) {
                        //遇到错误中断
                        success = false;
                        break;
                    }
                } finally {
                    // Releasing here covers the normal, failed, continue and break paths alike.
                    if (srcFeature != null) {
                        srcFeature.release();
                    }
                    if (trgFBuffer != null) {
                        trgFBuffer.release();
                    }
                    // Reading the next feature here is what advances the loop on every path. On a
                    // break or a rethrow the feature is read but never used.
                    srcFeature = srcSearchCursor.nextFeature();
                }
            }
            //成功与失败数量获取
            srcSearchCursor.release();
            // Both cursors are released before the transaction ends, so the batch insert cursor is
            // closed before the commit or rollback.
            trgInsertCursor.release();
            // A stopped copy inside a transaction is rolled back by stopEdit, so none of its
            // inserts remain and successCount is reset to match.
            if (!success && trgFC.getWorkspace().getInTransaction()) successCount = 0;
            stopEdit(trgFC, success);

            // The extent is handed out even when the copy failed. The three-argument overload uses
            // it only when the result succeeded.
            if (null != extent) {
                extent.set(dataExtent);
            }
            // Recomputed from the totals so that records skipped by a break or a cancel count as
            // failed; a break or a cancel rolls back a transaction, so a total of 500 stopped after
            // 120 inserts gives 500 failed.
            errorCount = totalCount - successCount;
            result.setSuccessCount(successCount);
            result.setFailCount(errorCount);
            invokeProgressChanged(successCount, errorCount);
            // totalCount cannot be 0 here because of the early return, so success means every
            // counted record was inserted.
            if (totalCount == 0 || errorCount == 0) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
            }
            return result;
        } catch (Exception ex) {
            logger.error(srcFC.getName() + "要素拷贝异常", ex);
            //出现异常失败数量无法获取到
            if (ex instanceof SQLException) {
                // An SQLException reports zero successes. Other exceptions keep the successes
                // counted so far; for example, 300 inserted of 1000 give 300 succeeded and 700
                // failed.
                successCount = 0;
            }
            errorCount = totalCount - successCount;
            invokeProgressChanged(successCount, errorCount);
            invokeCopyError(ex.getMessage());
            // Either cursor may still be null, depending on where the exception was thrown.
            if (srcSearchCursor != null) {
                srcSearchCursor.release();
            }
            if (trgInsertCursor != null) {
                trgInsertCursor.release();
            }
            stopEdit(trgFC, false);

            result.setSuccessCount(successCount);
            result.setFailCount(errorCount);
            result.setSuccess(false);
            result.setErrorMessage(ex.getMessage());
            return result;
        }
    }

    /**
     * Copies rows between plain tables with the same count, transaction, field-map, cancel and
     * error rules as the feature copy, but with no geometry handling and no extent. Its zero-count
     * return sets no error message.
     */
    public TransferResult copyTable(ITable srcTable, ITable trgTable, IQueryFilter srcFilter) {
        TransferResult result = new TransferResult();

        ICursor trgInsertCursor = null;
        ICursor srcSearchCursor = null;
        boolean success = true;

        long totalCount = 0;
        long curentCount = 0;

        long errorCount = 0;
        long successCount = 0;

        try {
            //总数量计算
            totalCount = srcTable.count(srcFilter);
            result.setTotalCount(totalCount);
            invokeProgressTotalChanged(totalCount);
            // An empty source returns success before any cursor or transaction is opened.
            if (totalCount == 0) {
                logger.info(srcTable.getName() + "未查询到符合条件数据");
                invokeProgressChanged(0, 0);
                result.setSuccess(true);
                return result;
            }
            //查询游标
            srcSearchCursor = srcTable.searchRow(srcFilter);

            //打开编辑
            if (!startEdit(trgTable)) {
                srcSearchCursor.release();
                invokeCopyError("打开编辑失败");
                result.setSuccess(false);
                result.setErrorMessage("打开编辑失败");
                return result;
            }

            // The same step table as the feature copy is used; for example, 40 rows give a step of
            // 10.
            int progressStep = getProgressStep(totalCount);

            IRow srcRow = null;
            IRow trgBuffer = null;
            boolean saveSuccess = true;
            //插入游标
            trgInsertCursor = trgTable.batchInsertRow();
            //自定义字段处理
            Map<String, String> inputFlds = getCustomAttFields(srcSearchCursor, trgInsertCursor, trgTable);

            //下一行在finally中读取
            srcRow = srcSearchCursor.nextRow();
            // The finally block reads the next row, so every path advances the cursor, including
            // failures under continue-on-error.
            while (srcRow != null) {
                try {
                    //是否要求停止
                    if (cancelCallback != null && cancelCallback.get()) {
                        //取消
                        errorCount = totalCount - successCount;
                        success = false;
                        invokeCopyError("表格行拷贝中止");
                        break;
                    }

                    curentCount += 1;
                    //更新进度
                    if ((curentCount % progressStep) == 0) {
                        // The success figure counts the current row before its insert has run.
                        invokeProgressChanged(curentCount - errorCount, errorCount);
                    }
                    trgBuffer = trgTable.createRow();
                    //非主要字段赋值
                    copyCustomFlds(srcRow, trgBuffer, inputFlds);
                    //外部赋值
                    invokePropertyValueSetting(srcRow, trgBuffer);

                    // Rows carry only mapped fields, defaults and callback values. There is no
                    // geometry to set.
                    saveSuccess = trgInsertCursor.insertRow(trgBuffer);
                    if (saveSuccess) {
                        successCount++;
                    } else {
                        errorCount++;
                        if (!isErrorContinue) {
                            //遇到错误中断
                            success = false;
                            break;
                        }
                    }
                } catch (Exception ex) {
                    //出现异常，打印异常要素详细信息
                    printErrorData(trgBuffer);
                    logger.error(srcRow.getObjectId() + "写入异常", ex);
                    //出现SQL异常时，直接中断操作
                    if (ex instanceof SQLException) {
                        // An SQLException aborts the whole copy through the outer catch, with zero
                        // successes and a rollback.
                        throw ex;
                    }
                    errorCount++;
                    invokeCopyError(srcRow.getObjectId() + "写入异常，" + ex.getMessage());
                    if (!isErrorContinue) {
                        //遇到错误中断
                        errorCount = totalCount - successCount;
                        // Every row not yet inserted is counted as failed before breaking. The
                        // value after the loop is derived the same way.
                        success = false;
                        break;
                    }
                } finally {
                    if (srcRow != null) {
                        srcRow.release();
                    }
                    if (trgBuffer != null) {
                        trgBuffer.release();
                    }
                    srcRow = srcSearchCursor.nextRow();
                }
            }

            srcSearchCursor.release();
            trgInsertCursor.release();

            // A failed copy inside a transaction is rolled back, so the success count is reset to
            // 0 to match.
            if (!success && trgTable.getWorkspace().getInTransaction()) successCount = 0;
            stopEdit(trgTable, success);

            // Example: 200 rows stopped after 80 inserts in a transaction give 0 succeeded and 200
            // failed.
            errorCount = totalCount - successCount;
            result.setSuccessCount(successCount);
            result.setFailCount(errorCount);
            invokeProgressChanged(successCount, errorCount);
            if (totalCount == 0 || errorCount == 0) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
            }
            return result;
        } catch (Exception ex) {
            logger.error(srcTable.getName() + "要素拷贝异常", ex);
            //出现异常失败数量无法获取到
            if (ex instanceof SQLException) {
                successCount = 0;
            }
            errorCount = totalCount - successCount;
            invokeProgressChanged(successCount, errorCount);
            invokeCopyError(ex.getMessage());
            if (srcSearchCursor != null) {
                srcSearchCursor.release();
            }
            if (trgInsertCursor != null) {
                trgInsertCursor.release();
            }
            stopEdit(trgTable, false);

            result.setSuccessCount(successCount);
            result.setFailCount(errorCount);
            result.setSuccess(false);
            result.setErrorMessage(ex.getMessage());
            return result;
        }
    }

    //region 事务

    /**
     * 事务启动编辑
     */
    static boolean startEdit(IGeoDataset trgFC) {
        // Returns false only when the dataset has no workspace. An already-open transaction is
        // reused rather than restarted, so stopEdit later commits or rolls back that same
        // transaction.
        IFeatureWorkspace pWorkspace = trgFC.getWorkspace();
        if (pWorkspace == null) {
            return false;
        }
        if (!pWorkspace.getInTransaction()) {
            pWorkspace.beginTransaction();
        }
        return true;
    }

    /**
     * 事务结束编辑
     */
    static void stopEdit(IGeoDataset trgFC, boolean isSave) {
        // Ends whichever transaction is open on the workspace, including one not started by
        // startEdit. It does nothing when none is open or there is no workspace.
        IFeatureWorkspace pWorkspace = trgFC.getWorkspace();
        if (pWorkspace == null) {
            return;
        }
        if (pWorkspace.getInTransaction()) {
            if (isSave) {
                pWorkspace.commitTransaction();
            } else {
                pWorkspace.rollbackTransaction();
            }
        }
    }

    //endregion

    //region 辅助

    /**
     * 非主要字段赋值
     */
    private void copyCustomFlds(IRow srcRow, IRow trgBuffer, Map<String, String> inputFlds) {
        // Keys of inputFlds are source field names and values are target field names, as built by
        // getCustomAttFields.
        for (Map.Entry<String, String> item : inputFlds.entrySet()) {
            Object objValue = srcRow.getValue(item.getKey());
            trgBuffer.setValue(item.getValue(), objValue);
        }
        // Defaults are applied after the mapped copy, so a default overwrites a copied value for
        // the same target field; for example, a mapped NAME and then a default NAME of "x" leave
        // "x".
        if (defaultValues != null) {
            for (Map.Entry<String, Object> item : defaultValues.entrySet()) {
                trgBuffer.setValue(item.getKey(), item.getValue());
            }
        }
    }

    //非主要字段映射处理
    private Map<String, String> getCustomAttFields(ICursor srcCursor, ICursor trgCursor, ITable trgFc) {
        // Keyed by source field name, with the resolved target field name as the value.
        Map<String, String> dicInputFld = new HashMap<>();
        List<String> systemFields = new ArrayList<>();
        // Only the shape field of a feature class is reserved. Excluding it keeps the geometry,
        // which was set before the fields, from being overwritten by an attribute copy.
        if (trgFc instanceof IFeatureClass) {
            String shapeFieldName = ((IFeatureClass) trgFc).getShapeFieldName();
            if (StringUtil.isEmpty(shapeFieldName))
                throw new RuntimeException("几何字段为空");

            // Both sides are upper-cased before comparing, so the reserved-name check ignores
            // case.
            systemFields.add(shapeFieldName.toUpperCase());
        }
        // With a field map, only its entries are copied and names that cannot be matched are
        // dropped without error. The reserved check runs on the requested target name, before any
        // alternate spelling is tried.
        if (fieldMap != null && fieldMap.size() > 0) {
            for (Map.Entry<String, String> item : fieldMap.entrySet()) {
                if (!systemFields.contains(item.getValue().toUpperCase())) {
                    String tarFld = findTargetField(srcCursor, trgCursor, item.getKey(), item.getValue());
                    if (tarFld != null)
                        dicInputFld.put(item.getKey(), tarFld);
                }
            }
        } else {
            //无字段映射时按同名字段匹配
            for (IField srcField : srcCursor.getFields()) {
                // Without a map, every source field that has a same-named target field is copied.
                // Here the reserved check runs on the resolved target name.
                String tarFld = findTargetField(srcCursor, trgCursor, srcField.getName(), srcField.getName());
                if (tarFld != null && !systemFields.contains(tarFld.toUpperCase()))
                    dicInputFld.put(srcField.getName(), tarFld);
            }
        }
        return dicInputFld;
    }

    /**
     * Returns the target name to write into, or null when the source field is missing or no target
     * match exists. Only the four shape measure names get a second try under their alternate
     * spelling.
     */
    private String findTargetField(ICursor srcCursor, ICursor trgCursor, String srcFldName, String desFldName) {
        int srcIndex = srcCursor.getFields().findFieldIndex(srcFldName);
        if (srcIndex == -1)
            return null;
        int desIndex = trgCursor.getFields().findFieldIndex(desFldName);
        // The switch matches exactly; for example, SHAPE_LENGTH missing from the target but
        // SHAPE.LEN present returns SHAPE.LEN, while a lower-case shape_length gets no alternate.
        if (desIndex == -1) {
            //几何长度、面积字段名互换
            switch (desFldName) {
                case "SHAPE_LENGTH":
                    desFldName = "SHAPE.LEN";
                    break;
                case "SHAPE_AREA":
                    desFldName = "SHAPE.AREA";
                    break;
                case "SHAPE.LEN":
                    desFldName = "SHAPE_LENGTH";
                    break;
                case "SHAPE.AREA":
                    desFldName = "SHAPE_AREA";
                    break;
                default:
                    return null;
            }
            desIndex = trgCursor.getFields().findFieldIndex(desFldName);
        }
        if (desIndex == -1)
            return null;
        return desFldName;
    }

    /**
     * Widens newExtent in place to the union of both boxes. oldExtent is only read.
     */
    private void setEnvelop(IEnvelope newExtent, IEnvelope oldExtent) {
        newExtent.setRange(
                Double.min(newExtent.getXMin(), oldExtent.getXMin()),
                Double.min(newExtent.getYMin(), oldExtent.getYMin()),
                Double.max(newExtent.getXMax(), oldExtent.getXMax()),
                Double.max(newExtent.getYMax(), oldExtent.getYMax())
        );
    }

    //获取更新进度的步长
    private int getProgressStep(long totalCount) {
        // The step never drops below 1, so the modulo in the copy loops never divides by zero.
        // Examples: 1000 gives 100 (ten updates), 1001 gives 200 (five), and anything above 50000
        // gives 10000.
        if (totalCount <= 10)
            return 1;
        else if (totalCount <= 100)
            return 10;
        else if (totalCount <= 500)
            return 50;
        else if (totalCount <= 1000)
            return 100;
        else if (totalCount <= 2000)
            return 200;
        else if (totalCount <= 5000)
            return 500;
        else if (totalCount <= 10000)
            return 1000;
        else if (totalCount <= 20000)
            return 2000;
        else if (totalCount <= 50000)
            return 5000;
        else
            return 10000;
    }

    //打印异常要素
    private void printErrorData(IRow row) {
        // Any exception, including one from a null row, is caught and logged, so dumping a record
        // never replaces the error being handled.
        try {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("\r\n");
            // Writes one line per field with name, type, length, nullable flag and value.
            // Geometries are written as WKT and nulls as NULL.
            for (IField fld : row.getFields()) {
                stringBuilder.append(String.format("%s [%s]-[%d]-[%s]:",
                        fld.getName(), fld.getFieldType(), fld.getLength(), fld.getNullable()));
                Object value = row.getValue(fld.getName());
                if (value instanceof IGeometry)
                    stringBuilder.append(((IGeometry) value).toWkt());
                else
                    stringBuilder.append(value == null ? "NULL" : value);
                stringBuilder.append("\n");
            }
            // Logged at debug level, so the dump appears only when debug logging is enabled.
            logger.debug(stringBuilder.toString());
        } catch (Exception e) {
            logger.error("打印数据异常", e);
        }
    }

    //endregion

    //region 几何转换

    /**
     * 图形几何转换
     *
     * @param featureClass    目标类型
     * @param geometry        要转换的几何图形
     * @param srcRef          源坐标系
     * @param trgRef          目标坐标系
     * @param isNeedProject   是否需要投影
     */
    private IGeometry changeGeometry(IFeatureClass featureClass, IGeometry geometry, boolean isNeedProject, ISpatialReferenceSystem srcRef, ISpatialReferenceSystem trgRef) {
        //类型不一致
        if (featureClass.getFeatureType() != FeatureType.Unknown && featureClass.getFeatureType() != FeatureType.Annotation) {
            // Unknown and Annotation targets accept any geometry type. Otherwise a mismatch
            // throws, and the copy loop counts that record as failed.
            if (FeatureType.getByGeometryType(geometry.getType()) != featureClass.getFeatureType())
                throw new RuntimeException("要素类型不一致：" + geometry.getType() + "->" + featureClass.getFeatureType());
        }

        //投影变换
        if (isNeedProject) {
            // A false result from project becomes an exception, so the record fails instead of
            // being written in source coordinates.
            if (!geometry.project(srcRef, trgRef)) {
                throw new RuntimeException("投影转换失败");
            }
        }

        // For JDBC workspaces, curved geometries are forced to linear ones of the matching single
        // or multi kind. Other workspaces receive them unchanged.
        if (featureClass.getWorkspace() instanceof JdbcWorkspace) {
            //JDBC写入前，进行图形转换
            switch (featureClass.getFeatureType()) {
                // Curve, CompoundCurve and CircularString become a LineString, and MultiCurve
                // becomes a MultiLineString. Other line types pass through.
                case Polyline: {
                    if (geometry.getType() == GeometryType.Curve || geometry.getType() == GeometryType.CompoundCurve
                            || geometry.getType() == GeometryType.CircularString) {
                        geometry = GeometryFunc.forceToLineString(geometry);
                    } else if (geometry.getType() == GeometryType.MultiCurve) {
                        geometry = GeometryFunc.forceToMultiLineString(geometry);
                    }
                    break;
                }
                case Polygon: {
                    // CurvePolygon becomes a Polygon and MultiCurvePolygon becomes a MultiPolygon.
                    // Other polygon types pass through.
                    if (geometry.getType() == GeometryType.CurvePolygon) {
                        geometry = GeometryFunc.forceToPolygon(geometry);
                    } else if (geometry.getType() == GeometryType.MultiCurvePolygon) {
                        geometry = GeometryFunc.forceToMultiPolygon(geometry);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return geometry;
    }

    //endregion

    //region 进度回调、错误回调

    /**
     * 执行 进度条总值
     */
    protected void invokeProgressTotalChanged(long iValue) {
        // Each invoke method does nothing when its callback is unset, so every callback is
        // optional.
        if (countCallback != null) {
            countCallback.accept(iValue);
        }
    }

    /**
     * 执行 进度条
     */
    protected void invokeProgressChanged(long successCount, long failCount) {
        // Called at each progress step and once at the end with the final success and failure
        // counts.
        if (progressCallback != null) {
            progressCallback.accept(successCount, failCount);
        }
    }

    /**
     * 执行 错误消息
     */
    protected void invokeCopyError(String message) {
        // Receives type mismatches, invalid shapes, per-record exceptions, cancellation and
        // editing failures as text.
        if (errorCallback != null)
            errorCallback.accept(message);
    }

    /**
     * 执行 设置要素内容
     */
    protected void invokePropertyValueSetting(IRow srcData, IRow buffer) {
        // Runs after mapped fields and defaults, so the callback sets buffer values last, before
        // the insert.
        if (propertyValueSettingCallback != null)
            propertyValueSettingCallback.accept(srcData, buffer);
    }

    //endregion

    //region 私有属性

    /**
     * 是否裁切
     */
    public boolean isClip() {
        return clip;
    }

    public void setClip(boolean clip) {
        this.clip = clip;
    }

    /**
     * 是否检查几何图形
     */
    public boolean isCheckGeometry() {
        return checkGeometry;
    }

    public void setCheckGeometry(boolean checkGeometry) {
        this.checkGeometry = checkGeometry;
    }

    /**
     * 是否错误继续
     */
    public boolean isErrorContinue() {
        return isErrorContinue;
    }

    public void setIsErrorContinue(boolean errorContinue) {
        // Read once per failed record to decide whether the loop continues. When off, the first
        // failure rolls back the whole copy.
        isErrorContinue = errorContinue;
    }

    /**
     * 字段映射表
     */
    public Map<String, String> getFieldMap() {
        return fieldMap;
    }

    public void setFieldMap(Map<String, String> fieldMap) {
        // Keys are source field names and values are target field names. A null or empty map falls
        // back to same-name matching.
        this.fieldMap = fieldMap;
    }

    /**
     * 默认值映射表
     */
    public Map<String, Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(Map<String, Object> defaultValues) {
        // Every entry is written to every row, after the mapped fields.
        this.defaultValues = defaultValues;
    }

    /**
     * 提供总数回调接口
     */
    public void setCountCallback(java.util.function.Consumer<Long> countCallback) {
        // Called once per copy with the filtered source count, before any row is read.
        this.countCallback = countCallback;
    }

    /**
     * 提供进度回调接口（复制，失败）
     */
    public void setProgressCallback(BiConsumer<Long, Long> progCallback) {
        // Receives succeeded and failed counts, in that order.
        this.progressCallback = progCallback;
    }

    /**
     * 提供错误消息回调接口
     */
    public void setErrorCallback(java.util.function.Consumer<String> errorCallback) {
        this.errorCallback = errorCallback;
    }

    /**
     * 提供属性设置接口
     */
    public void setPropertyValueSettingCallback(BiConsumer<IRow, IRow> callback) {
        // Receives the source record and the target buffer for each record about to be inserted.
        this.propertyValueSettingCallback = callback;
    }

    public void setCancelCallback(java.util.function.Supplier<Boolean> callback) {
        // Polled once per record. Returning true stops the copy as failed and rolls back its
        // transaction.
        this.cancelCallback = callback;
    }

    //endregion
}
