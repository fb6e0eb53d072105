package com.garralin.adf.gis.geodb.cursor;

/**
 * 要素游标
 */
public interface IFeatureCursor extends ICursor {

    /**
     * 下一个要素，没有时为null
     */
    IFeature nextFeature();

    /**
     * 插入要素
     */
    boolean insertFeature(IFeature feature);

    /**
     * 修改当前要素
     */
    boolean updateFeature(IFeature feature);

    /**
     * 删除当前要素
     */
    boolean deleteFeature();
}
