/*
 * Renames field names that match a reserved word, case-insensitively, and returns an
 * insertion-ordered map from each original name to its final name.
 */
package com.garralin.adf.dms.common.gis;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GdbUtil {
    public static Map<String, String> sensitiveFieldNameReName(List<String> fieldNames) {
        // key 原字段名   value 重命名后字段名
        Map<String, String> fieldMap = new LinkedHashMap<>(0);
        // 上一次结果集
        List<String> newNameList=new ArrayList<>();
        // Only "date" is treated as reserved; every other name maps to itself unchanged.
        String []sensitiveFieldNameArray = new String[]{"date"};
        for (String fieldName : fieldNames) {
            // 最新字段名
            String newName=fieldName;
            //字段名称为敏感字段名，需重命名
            for(String sensitiveName : sensitiveFieldNameArray){
                //忽略大小写匹配
                if(sensitiveName.equalsIgnoreCase(fieldName)){
                    newName= fieldName+"_";
                    int repeatedNum = 0;
                    // 字段名重复，新命名重命名
                    while (newNameList.contains(newName.toUpperCase(Locale.ROOT))) {
                        repeatedNum += 1;
                        newName= fieldName+"_"+repeatedNum;
                    }
                }
            }

            fieldMap.put(fieldName, newName);
            // Stored upper-cased so that later collision checks ignore case.
            newNameList.add(newName.toUpperCase(Locale.ROOT));
        }
        return fieldMap;
    }

}
