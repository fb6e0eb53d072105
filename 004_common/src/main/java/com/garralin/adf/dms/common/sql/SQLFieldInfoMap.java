/*
 * Maps a SQL column name to an expression field name and its field type.
 */
package com.garralin.adf.dms.common.sql;

import com.garralin.adf.gis.geodb.field.FieldType;
import lombok.Data;

@Data
public class SQLFieldInfoMap {

    private String sqlFieldName;
    private String expressionFieldName;
    private FieldType fieldType;
}
