/*
 * Copies features or plain table rows from a filtered source into a target inside a workspace
 * transaction, committing on success and rolling back on failure or cancel. For features, each
 * geometry is projected into the target's coordinate system when the two differ, can be clipped to
 * the filter geometry, and its envelope is merged into a running data extent. Attribute values
 * move through a source-to-target field map, built once per copy from the configured mapping or
 * from same-named fields, followed by configured default values and an optional per-row callback.
 * Inserts are flushed in batches, and the optional listeners receive the total count, periodic
 * success/failure counts and error messages, while a cancel callback is polled before each record.
 * Configuration setters must be called before a copy, because every copy reads these fields as it
 * runs.
 */
package com.garralin.adf.dms.common.gis;

import com.garralin.adf.gis.basic.RefObject;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.ITable;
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
 * 要素数据转移工具类
 * 支持增加字段、字段映射
 * 支持空间裁切
 */
public class FeatureDataTransfer {

    /**
     * Settings read by both copy methods; flushCount is the number of successful inserts between
     * cursor flushes.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private int flushCount = 2000;
    private boolean clip = false;
    private boolean isErrorContinue = false;
    /**
     * Source field name to target field name; when null or empty, fields are matched by identical
     * name instead.
     */
    private Map<String, String> fieldsMatch;
    /**
     * Applied after mapped values, so an entry here overwrites a mapped value that targets the
     * same field.
     */
    private Map<String, Object> defaultValues;
    //取消任务
    private Supplier<Boolean> cancelCallback;
    //数据复制计数事件
    private Consumer<Long> countListener;
    //数据复制进度事件
    private BiConsumer<Long, Long> progressListener;
    //数据复制错误事件
    private Consumer<String> errorListener;
    //属性设置事件
    private Consumer<IRow> propertyValueSettingListener;

    //region set/get

    /**
     * 设置缓存数量
     *
     * @param flushCount
     */
    public void setFlushCount(int flushCount) {
        this.flushCount = flushCount;
    }

    /**
     * 设置是否通过空间裁切数据
     * 当copyFeature方法传入几何参数时有效
     *
     * @param clip
     */
    public void setClip(boolean clip) {
        // Clipping casts the query filter to SpatialQueryFilter, so a copy with clip on and any
        // other filter type fails in the outer catch and returns false.
        this.clip = clip;
    }


    /**
     * 设置是否为错误继续模式
     **/
    public void setIsErrorContinue(boolean isErrorContinue) {
        this.isErrorContinue = isErrorContinue;
    }

    /**
     * 设置属性字段映射
     *
     * @param fieldsMatch Key-数据源字段名称，Value-目标表字段名称
     */
    public void setFieldsMatch(Map<String, String> fieldsMatch) {
        this.fieldsMatch = fieldsMatch;
    }

    /**
     * 设置默认值字段
     * 注意：Key值来源于目标表字段
     *
     * @param defaultValues
     */
    public void setDefaultValues(Map<String, Object> defaultValues) {
        this.defaultValues = defaultValues;
    }
    //endregion

    //region 事件注册

    /**
     * 设置数据记录总数通知
     * 该方法只在运行时执行一次
     *
     * @param countCallback
     */
    public void setCountListener(Consumer<Long> countCallback) {
        this.countListener = countCallback;
    }

    /**
     * 设置记录复制状态事件
     *
     * @param callback 成功数，失败数
     */
    public void setProgresslistener(BiConsumer<Long, Long> callback) {
        this.progressListener = callback;
    }

    /**
     * 设置记录复制错误事件
     *
     * @param callback
     */
    public void setErrorlistener(Consumer<String> callback) {
        this.errorListener = callback;
    }

    /**
     * 设置属性值事件
     *
     * @param callback
     */
    public void setPropertyValueSettingListener(Consumer<IRow> callback) {
        this.propertyValueSettingListener = callback;
    }

    /**
     * 设置取消复制过程回调
     *
     * @param callback
     */
    public void setCancelCallback(Supplier<Boolean> callback) {
        this.cancelCallback = callback;
    }
    //endregion

    //region copyFeature

    /**
     * 要素图层拷贝方法
     * 会自动根据数据源范围更新目标表的Extent
     *
     * @param srcFC     数据源要素
     * @param trgFC     目标要素
     * @param srcFilter 数据过滤条件
     * @return
     */
    public boolean copyFeature(IFeatureClass srcFC, IFeatureClass trgFC, IQueryFilter srcFilter) {
        // The three-argument call captures the data extent so the target's extent can be widened
        // afterwards.
        RefObject<IEnvelope> extent = new RefObject<>();
        boolean result = copyFeature(srcFC, trgFC, srcFilter, extent);
        if (result) {
            //更新目标表的Extent
            IEnvelope srcExtent = trgFC.getExtent();
            IEnvelope dataExtent = extent.get();
            // Nothing is changed when the copy found no rows, because the extent is then never
            // set.
            if (dataExtent != null && !dataExtent.isEmpty()) {
                //同时设置extent和srcExtent  并集
                if (srcExtent != null && !srcExtent.isEmpty()) {
                    // setEnvelop grows dataExtent in place to the union with the target's current
                    // extent, so the stored extent never shrinks.
                    setEnvelop(dataExtent, srcExtent);
                }
                trgFC.changeExtent(dataExtent);
            }
        }
        return result;
    }

    /**
     * 要素图层拷贝方法
     * 返回数据源要素的范围
     *
     * @param srcFC     数据源要素
     * @param trgFC     目标要素
     * @param srcFilter 数据过滤条件
     * @param extent    图层数据范围
     * @return
     */
    public boolean copyFeature(IFeatureClass srcFC, IFeatureClass trgFC, IQueryFilter srcFilter, RefObject<IEnvelope> extent) {
        IFeatureCursor trgInsertCursor = null;
        IFeatureCursor srcSearchCursor = null;
        boolean success = true;
        long totalCount = 0;
        // Local counter of inserts since the last flush; it shadows the field of the same name,
        // which holds the batch size.
        long flushCount = 0; //已处理个数
        long curentCount = 0;
        long errorCount = 0; //错误个数
        long successCount = 0;

        try {
            //判断Geometry类型是否一致（如果目标源为UnKnow类型则认为类型一致）
            if (srcFC.getFeatureType() != trgFC.getFeatureType() && trgFC.getFeatureType() != FeatureType.Unknown) {
                invokeCopyError(String.format("[%s]-[%s]与[%s]-[%s]类型不一致",
                        srcFC.getName(), srcFC.getFeatureType(),
                        trgFC.getName(), trgFC.getFeatureType()));
                return false;
            }

            //源与目标坐标系
            ISpatialReferenceSystem srcRef = srcFC.getSpatialReferenceSystem();
            ISpatialReferenceSystem trgRef = trgFC.getSpatialReferenceSystem();
            //判断是否需要投影转换
            boolean isNeedProject = true;
            // Projection is skipped when either side has no reference system, so geometries are
            // then written in source coordinates.
            if (srcRef == null || trgRef == null ||
                    SpatialReferenceSystemFunc.equals(srcRef, trgRef)) {
                isNeedProject = false;
            }

            //裁切几何
            IGeometry maskGeometry = null;
            if (clip) {
                // The mask is projected on a clone so the filter object keeps its own geometry,
                // and it is moved to target coordinates because each feature is projected before
                // it is intersected.
                maskGeometry = ((SpatialQueryFilter) srcFilter).getGeometry().clone();
                if (isNeedProject) {
                    maskGeometry.project(srcRef, trgRef);
                }
            }

            //初始化数据范围
            IEnvelope dataExtent = GeometryFunc.createEnvelope(Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);

            //要素总数
            totalCount = srcFC.featureCount(srcFilter);
            // The count listener fires once per call, including with zero, before any row is read.
            invokeProgressTotalChanged(totalCount);
            // An empty selection returns true without opening a transaction or setting the extent.
            if (totalCount == 0) {
                logger.debug("未查询到符合条件数据");
                invokeProgressChanged(0, 0);
                return true;
            }

            //数据查询
            srcSearchCursor = srcFC.searchFeature(srcFilter);

            //开启写入编辑
            if (!startEdit(trgFC)) {
                srcSearchCursor.release();
                invokeCopyError("打开编辑失败");
                return false;
            }

            //计算进度通知步长
            int progressStep = getProgressStep(totalCount);
            IFeature srcFeature = null;
            IFeature trgFBuffer = null;
            boolean saveSuccess = true;
            trgInsertCursor = trgFC.insertFeature();
            // Built once, before the first row, from the two cursors' field lists; every row
            // reuses the same map.
            Map<String, String> inputFlds = getCustomAttFields(srcSearchCursor, trgInsertCursor, trgFC);
            srcFeature = srcSearchCursor.nextFeature();
            // The finally block advances the cursor on every path, so continue moves to the next
            // row and break leaves after one extra read.
            while (srcFeature != null) {
                try {
                    // Cancel is checked before each record; all rows not yet saved are counted as
                    // errors and success is cleared so stopEdit rolls back.
                    if (cancelCallback != null && cancelCallback.get()) {
                        errorCount = totalCount - successCount;
                        success = false;
                        invokeCopyError("要素拷贝中止");
                        break;
                    }
                    curentCount++;
                    if ((curentCount % progressStep) == 0) {
                        // curentCount already includes the record about to be written, so the
                        // success figure here is one ahead of actual inserts.
                        invokeProgressChanged(curentCount - errorCount, errorCount);
                    }
                    trgFBuffer = trgFC.createFeature();
                    IGeometry pNewShape = srcFeature.getGeometry();
                    //投影转换
                    if (isNeedProject) {
                        pNewShape.project(srcRef, trgRef);
                    }
                    //裁切操作
                    if (clip && maskGeometry != null) {
                        pNewShape = pNewShape.intersection(maskGeometry);
                    }

                    //赋值几何与属性
                    trgFBuffer.setGeometry(pNewShape);
                    copyCustomFlds(srcFeature, trgFBuffer, inputFlds);
                    invokePropertyValueSetting(trgFBuffer);
                    //判断是否保存成功
                    saveSuccess = trgInsertCursor.insertFeature(trgFBuffer);
                    if (saveSuccess) {
                        successCount++;
                        flushCount++;

                        //范围计算
                        if (pNewShape != null && pNewShape.getEnvelope() != null) {
                            setEnvelop(dataExtent, pNewShape.getEnvelope());
                        }

                        // With a batch size of zero or below the counter never matches, so rows
                        // are flushed only by the flush after the loop.
                        if (flushCount == this.flushCount) {
                            trgInsertCursor.flush();
                            flushCount = 0;
                        }
                    } else {
                        // A rejected insert does not throw; without error-continue mode the loop
                        // stops, and the final recount marks every unsaved row as an error.
                        errorCount++;
                        //下一条记录
                        if (isErrorContinue) {
                            continue;
                        } else {
                            //停止分析
                            break;
                        }
                    }
                } catch (Exception ex) {
                    errorCount++;
                    invokeCopyError(ex.getMessage());
                    logger.error("写入要素异常", ex);
                    //继续
                    if (isErrorContinue) {
                        //下一条记录
                        //SQLException时终止并抛出
                        if (ex instanceof SQLException) {
                            success = false;
                            //停止分析
                            errorCount = totalCount - successCount;
                            throw ex;
                        }
                        continue;
                    } else {
                        //停止分析
                        errorCount = totalCount - successCount;
                        break;
                    }
                } finally {
                    //下一条记录
                    srcFeature = srcSearchCursor.nextFeature();
                }
            }

            // Writes any final partial batch before the cursors are released and the transaction
            // is ended.
            trgInsertCursor.flush();

            //释放
            srcSearchCursor.release();
            trgInsertCursor.release();

            // When the copy failed inside a transaction, stopEdit rolls back, so no row stays
            // saved and the success count is reset. Example: 100 rows, cancel after 40 saved gives
            // 0 saved and 100 errors.
            if (!success && trgFC.getWorkspace().getInTransaction()) successCount = 0;
            stopEdit(trgFC, success);

            //更新图层范围
            if (null != extent) {
                // The caller receives the union of saved feature envelopes, set even when the copy
                // failed.
                extent.set(dataExtent);
            }

            //进度通知
            errorCount = totalCount - successCount;
            invokeProgressChanged(successCount, errorCount);
            if (totalCount != 0 && errorCount != 0) {
                return false;
            }

            return true;
        } catch (Exception ex) {
            logger.error("要素拷贝异常", ex);
            //默认全部错误
            errorCount = totalCount - successCount;
            invokeProgressChanged(successCount, errorCount);
            invokeCopyError(ex.getMessage());
            if (srcSearchCursor != null) {
                srcSearchCursor.release();
            }
            if (trgInsertCursor != null) {
                trgInsertCursor.release();
            }

            stopEdit(trgFC, false);

            return false;
        }

    }

    //endregion

    //region copyTable

    /**
     * 表格图层拷贝方法
     *
     * @param srcTable  数据源
     * @param trgTable  目标表
     * @param srcFilter 数据过滤条件
     * @return
     */
    public boolean copyTable(ITable srcTable, ITable trgTable, IQueryFilter srcFilter) {
        ICursor trgInsertCursor = null;
        ICursor srcSearchCursor = null;
        boolean success = true;
        long totalCount = 0;
        long flushCount = 0; //已处理个数
        long curentCount = 0;
        long errorCount = 0; //错误个数
        long successCount = 0;

        try {
            //要素总数
            totalCount = srcTable.count(srcFilter);
            invokeProgressTotalChanged(totalCount);
            if (totalCount == 0) {
                logger.debug("未查询到符合条件数据");
                invokeProgressChanged(0, 0);
                return true;
            }

            //数据查询
            srcSearchCursor = srcTable.searchRow(srcFilter);

            //开启写入编辑
            if (!startEdit(trgTable)) {
                srcSearchCursor.release();
                invokeCopyError("打开编辑失败");
                return false;
            }

            //计算进度通知步长
            int progressStep = getProgressStep(totalCount);
            IRow srcRow = null;
            IRow trgBuffer = null;
            boolean saveSuccess = true;
            trgInsertCursor = trgTable.insertRow();
            Map<String, String> inputFlds = getCustomAttFields(srcSearchCursor, trgInsertCursor, trgTable);
            srcRow = srcSearchCursor.nextRow();
            while (srcRow != null) {
                try {
                    // Checked before each row; a cancel marks all unsaved rows as errors and
                    // forces a rollback.
                    if (cancelCallback != null && cancelCallback.get()) {
                        errorCount = totalCount - successCount;
                        success = false;
                        invokeCopyError("表格行拷贝中止");
                        break;
                    }
                    curentCount++;
                    if ((curentCount % progressStep) == 0) {
                        invokeProgressChanged(curentCount - errorCount, errorCount);
                    }
                    // Field values, then default values, then the listener are applied before the
                    // insert, so later steps override earlier ones.
                    trgBuffer = trgTable.createRow();
                    //赋值属性
                    copyCustomFlds(srcRow, trgBuffer, inputFlds);
                    invokePropertyValueSetting(trgBuffer);
                    //判断是否保存成功
                    saveSuccess = trgInsertCursor.insertRow(trgBuffer);
                    if (saveSuccess) {
                        successCount++;
                        flushCount++;

                        // Batch flush after every flushCount successful inserts; the local counter
                        // restarts at zero after each flush.
                        if (flushCount == this.flushCount) {
                            trgInsertCursor.flush();
                            flushCount = 0;
                        }
                    } else {
                        errorCount++;
                        //下一条记录
                        if (isErrorContinue) {
                            continue;
                        } else {
                            //停止分析
                            break;
                        }
                    }
                } catch (Exception ex) {
                    errorCount++;
                    invokeCopyError(ex.getMessage());
                    logger.error("写入要素异常", ex);
                    //继续
                    if (isErrorContinue) {
                        //下一条记录
                        //SQLException时终止并抛出
                        if (ex instanceof SQLException) {
                            success = false;
                            //停止分析
                            errorCount = totalCount - successCount;
                            throw ex;
                        }
                        continue;
                    } else {
                        //停止分析
                        errorCount = totalCount - successCount;
                        break;
                    }
                } finally {
                    //下一条记录
                    srcRow = srcSearchCursor.nextRow();
                }
            }

            trgInsertCursor.flush();

            //释放
            srcSearchCursor.release();
            trgInsertCursor.release();

            // A rollback discards saved rows, so the reported success count drops to zero.
            if (!success && trgTable.getWorkspace().getInTransaction()) successCount = 0;
            stopEdit(trgTable, success);

            //进度通知
            errorCount = totalCount - successCount;
            invokeProgressChanged(successCount, errorCount);
            if (totalCount != 0 && errorCount != 0) {
                return false;
            }

            return true;
        } catch (Exception ex) {
            logger.error("要素拷贝异常", ex);
            //默认全部错误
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

            return false;
        }

    }

    //endregion

    static boolean startEdit(IGeoDataset trgFC) {
        // Returns false only when there is no workspace; an already open transaction is reused
        // instead of nested.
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
     * Ends whichever transaction is open on the workspace, including one opened before startEdit
     * ran, and does nothing when none is open.
     */
    static void stopEdit(IGeoDataset trgFC, boolean isSave) {
        IFeatureWorkspace pWorkspace = trgFC.getWorkspace();
        if (pWorkspace == null) {
            return;
        }
        //仅在事务中时结束事务
        if (pWorkspace.getInTransaction()) {
            if (isSave) {
                //提交事务，将编辑的结果保存到数据库
                pWorkspace.commitTransaction();
            } else {
                //事务回滚
                pWorkspace.rollbackTransaction();
            }
        }
    }

    // region private method

    //数据值循环赋值
    private void copyCustomFlds(IRow srcRow, IRow trgBuffer, Map<String, String> inputFlds) {
        // Reads each source field by name and writes it to the mapped target name; an empty map
        // copies no attributes.
        for (Map.Entry<String, String> item : inputFlds.entrySet()) {
            Object objValue = srcRow.getValue(item.getKey());
            trgBuffer.setValue(item.getValue(), objValue);
        }

        //默认值
        if (defaultValues != null) {
            // Defaults are written to every row after mapped values, so they take precedence for
            // shared target fields.
            for (Map.Entry<String, Object> item : defaultValues.entrySet()) {
                trgBuffer.setValue(item.getKey(), item.getValue());
            }
        }
    }

    //智能匹配字段名称（唯一对应字段）
    //此处不考虑是否有重复映射字段，请多注意
    private Map<String, String> getCustomAttFields(ICursor srcCursor, ICursor trgCursor, ITable trgFc) {
        // Result maps source field name to the target field name actually found, which may be a
        // synonym of the requested one.
        Map<String, String> dicInputFld = new HashMap<>();
        List<String> systemFields = new ArrayList<>();
        //排除系统字段
        systemFields.add(trgFc.getOidFieldName().toUpperCase());
        if (trgFc instanceof IFeatureClass) {
            systemFields.add(((IFeatureClass) trgFc).getShapeFieldName().toUpperCase());
        }

        if (fieldsMatch != null && fieldsMatch.size() > 0) {
            //存在字段映射
            for (Map.Entry<String, String> item : fieldsMatch.entrySet()) {
                // In mapping mode the system-field check uses the configured target name, before
                // any synonym lookup.
                if (systemFields.contains(item.getValue().toUpperCase())) {
                    continue;
                }
                //判断字段是否存在
                String tarFld = findTargetField(srcCursor, trgCursor, item.getKey(), item.getValue());
                if (tarFld != null) {
                    dicInputFld.put(item.getKey(), tarFld);
                }
            }
        } else {
            //全匹配（同名）
            for (IField srcField : srcCursor.getFields()) {
                String tarFld = findTargetField(srcCursor,trgCursor, srcField.getName(), srcField.getName());
                if (tarFld != null && !systemFields.contains(tarFld.toUpperCase())) {
                    dicInputFld.put(srcField.getName(), tarFld);
                }
            }
        }
        return dicInputFld;
    }

    //判断字段是否存在
    private String findTargetField(ICursor srcCursor,ICursor trgCursor, String srcFldName, String desFldName) {
        // A source field that does not exist yields null, so the entry is dropped from the map.
        int srcIndex = srcCursor.getFields().findFieldIndex(srcFldName);
        if (srcIndex == -1) {
            return null;
        }
        int desIndex = trgCursor.getFields().findFieldIndex(desFldName);
        if (desIndex == -1) {
            //查找字段同义词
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

            //判断是否存在
            desIndex = trgCursor.getFields().findFieldIndex(desFldName);
            if (desIndex == -1) {
                return null;
            }
        }
        // Returns the name that was found in the target, possibly the swapped synonym.
        return desFldName;
    }

    /**
     * Mutates newExtent to the union of both envelopes; oldExtent is only read.
     */
    private void setEnvelop(IEnvelope newExtent, IEnvelope oldExtent) {
        newExtent.setRange(
                Double.min(newExtent.getXMin(), oldExtent.getXMin()),
                Double.min(newExtent.getYMin(), oldExtent.getYMin()),
                Double.max(newExtent.getXMax(), oldExtent.getXMax()),
                Double.max(newExtent.getYMax(), oldExtent.getYMax()));
    }

    /**
     * Picks roughly one tenth to one fifth of the total as the report interval, capped at 10000.
     * Example: 15000 rows give a step of 2000, so progress is reported 7 times.
     */
    private int getProgressStep(long totalCount) {
        if (totalCount <= 10) {
            return 1;
        } else if (totalCount <= 100) {
            return 10;
        } else if (totalCount <= 500) {
            return 50;
        } else if (totalCount <= 1000) {
            return 100;
        } else if (totalCount <= 2000) {
            return 200;
        } else if (totalCount <= 5000) {
            return 500;
        } else if (totalCount <= 10000) {
            return 1000;
        } else if (totalCount <= 20000) {
            return 2000;
        } else if (totalCount <= 50000) {
            return 5000;
        } else {
            return 10000;
        }
    }
    //endregion

    //region 事件部分

    protected void invokeProgressTotalChanged(long iValue) {
        // Listener hooks are protected and null-safe; an unset listener simply skips the
        // notification.
        if (countListener != null) {
            countListener.accept(iValue);
        }
    }

    protected void invokeProgressChanged(long successCount, long failCount) {
        if (progressListener != null) {
            progressListener.accept(successCount, failCount);
        }
    }

    protected void invokeCopyError(String message) {
        if (errorListener != null) {
            errorListener.accept(message);
        }
    }

    /**
     * Receives the target buffer after field and default values are set and before the insert, so
     * it can adjust or override them.
     */
    protected void invokePropertyValueSetting(IRow buffer) {
        if (propertyValueSettingListener != null) {
            propertyValueSettingListener.accept(buffer);
        }
    }

    //endregion
}
