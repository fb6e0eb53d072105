/*
 * Splits a dataset or object name into schema and object parts at the first dot, using the public
 * schema when there is none, and rebuilds quoted or SQL-ready names from the parts. Names in the
 * public schema are written without it in SQL.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.geodb.IGeoDataset;

public class QualifiedName {
    String name;
    String schemaName;
    String objectName;

    String fullName;

    public QualifiedName(IGeoDataset dataset) {
        name = dataset.getName();
        fullName = dataset.getFullName();

        int idx = fullName.indexOf(".");
        // A dot at position 0 counts as no schema, e.g. ".roads" keeps the whole name in the
        // public schema.
        if (idx > 0) {
            schemaName = fullName.substring(0, idx);
            objectName = fullName.substring(idx + 1);
        } else {
            schemaName = "public";
            objectName = name;
        }
    }

    QualifiedName(String objName, boolean lowerCase) {
        int idx = objName.indexOf(".");
        if (idx > 0) {
            schemaName = objName.substring(0, idx);
            name = objName.substring(idx + 1);
        } else {
            schemaName = "public";
            name = objName;
        }

        if (lowerCase) {
            // Only the object part is lowercased: "Gis.Roads" gives schema "Gis", objectName
            // "roads" and fullName "Gis.roads".
            objectName = name.toLowerCase();
        } else {
            objectName = name;
        }

        fullName = schemaName + "." +objectName;
    }

    public String getQuotedName() {
        // Only the object part is quoted, e.g. gis."roads".
        return schemaName + ".\"" + objectName + "\"";
    }


    /**
     * 生成SQL可以使用的名称
     */
    String getSqlName() {
        if (this.schemaName.equals("public")) {
            // Uses name, not the possibly lowercased objectName.
            return name;
        }
        return this.schemaName + "." + name;
    }

    /**
     * 生成SQL可以使用的名称
     */
    static String getSqlNameOf(IGeoDataset dataset) {
        String fullName = dataset.getFullName();
        int idx = fullName.indexOf(".");
        if (idx > 0) {
            String schema = dataset.getFullName().substring(0, idx);
            if (schema.equals("public")) {
                return dataset.getName();
            } else {
                return schema + "." + dataset.getName();
            }
        } else {
            return dataset.getName();
        }
    }

    static String stripPublicSchema(String fc) {
        // The prefix test is case-sensitive, so "Public.roads" is returned unchanged.
        if (fc.startsWith("public.")) {
            return fc.substring("public.".length());
        } else {
            return fc;
        }
    }
}
