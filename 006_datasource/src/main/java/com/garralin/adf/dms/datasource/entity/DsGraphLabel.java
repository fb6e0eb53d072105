/*
 * Serializable bean for a graph label belonging to the data source named by dsKey. Lombok's @Data
 * generates its accessors, equals and hashCode.
 */
package com.garralin.adf.dms.datasource.entity;

import lombok.Data;

import java.io.Serializable;

@Data
public class DsGraphLabel implements Serializable {
    private String id;                             //标签id
    private String dsKey;                          //所属数据源标识
    private String name;                           //名称
    private String aliasName;                      //别名
    private Integer labelType;                     //标签类型
}
