/*
 * Extends the attribute query with a filter geometry, the relation or relations a feature's
 * geometry must satisfy against it, and the field to compare.
 */
package com.garralin.adf.gis.geodb.filter;

import com.garralin.adf.gis.basic.geometry.IGeometry;

/**
 * 空间查询条件
 */
public interface ISpatialFilter extends IQueryFilter {

    /**
     * 空间关系
     */
    SpatialRelationType getSpatialRel();

    void setSpatialRel(SpatialRelationType spatialRel);

    /**
     * 多个空间关系(任一满足)，设置时优先于单个空间关系
     */
    SpatialRelationType[] getSpatialRels();

    void setSpatialRels(SpatialRelationType[] spatialRels);

    /**
     * 过滤几何
     */
    IGeometry getGeometry();

    void setGeometry(IGeometry geometry);

    /**
     * 参与比较的几何字段，为空时取要素类的几何字段
     */
    String getGeometryField();

    void setGeometryField(String geometryField);
}
