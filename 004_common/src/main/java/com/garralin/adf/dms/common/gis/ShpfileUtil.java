/*
 * Shortens field names to at most 10 UTF-8 bytes, the shapefile field name limit. Each clash with
 * an earlier result, ignoring case, is resolved by a numeric suffix. The result is an
 * insertion-ordered map from original to final name.
 */
package com.garralin.adf.dms.common.gis;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ShpfileUtil {


    public static Map<String, String> fieldNameTruncate(List<String> fieldNames) {
        // key 原字段名   value 截取后字段名
        Map<String, String> fieldMap = new LinkedHashMap<>(0);
        // 上一次结果集
        List<String> newNameList=new ArrayList<>();
        for (String fieldName : fieldNames) {
            // shp最大长度为10，需要进行截取 最新截取字段名
            String newName=substringShpFiledName(fieldName,10);
            int repeatedNum = 0;
            // 字段名重复，新命名重命名
            while (newNameList.contains(newName.toUpperCase(Locale.ROOT))) {
                repeatedNum += 1;
                // The suffix length is taken from the budget, e.g. "population_total" then
                // "population_male": both truncate to "population"; the second retries with 8
                // bytes, giving "populati_1".
                int subLength=10-(("_"+repeatedNum).length());
                String rName=substringShpFiledName(fieldName,subLength);
                newName= rName+"_"+repeatedNum;
            }
            fieldMap.put(fieldName, newName);
            newNameList.add(newName.toUpperCase(Locale.ROOT));
        }
        return fieldMap;
    }

    private static String substringShpFiledName(String fieldName,Integer subLength){
        // The limit counts bytes, not chars, so multi-byte characters use up more of the budget.
        int length=fieldName.getBytes(StandardCharsets.UTF_8).length;
        if(length>subLength){
            char[] array=fieldName.toCharArray();
            String subName="";
            for(char item:array){
                String newName=subName+item;
                // Chars are appended whole until the next one would exceed the limit, so no
                // character is cut mid-encoding.
                if(newName.getBytes(StandardCharsets.UTF_8).length>subLength){
                    break;
                }
                subName=newName;
            }
            return subName;
        }
        return fieldName;
    }

}
