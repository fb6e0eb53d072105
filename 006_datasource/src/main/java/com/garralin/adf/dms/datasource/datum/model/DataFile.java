/*
 * Describes a file node in a data model: its format, allowed extensions, compression flag and
 * naming rule. Extensions are kept as one semicolon-separated string that
 * getFileExtensionCollection turns into a list.
 */
package com.garralin.adf.dms.datasource.datum.model;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.datum.constant.DataFileNameRulerEnum;
import lombok.Data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Data
public class DataFile extends DatumModelDataObject {

    /**
     * 数据格式
     */
    private String dataFormat;

    /**
     * 文件扩展名，多个分号分隔
     */
    private String fileExtension;

    /**
     * 是否为压缩包
     */
    private Boolean isCompression;

    /**
     * 文件名称规则类型
     */
    private DataFileNameRulerEnum fileNameRuler;

    /**
     * 自定义规则
     */
    private CustomNameRuler customNameRuler;

    /**
     * 获取扩展名集合
     */
    public List<String> getFileExtensionCollection()
    {
        List<String> extensionCol = new ArrayList<String>();
        // When text is present it is split on semicolons, e.g. "tif;tfw" gives [tif, tfw];
        // otherwise the empty list is returned rather than null.
        if(StringUtil.isNotEmpty(fileExtension))
        {
            String[] extensionCollection = fileExtension.split(";");
            // Copied into an ArrayList so callers can add or remove entries, which the fixed-size
            // Arrays.asList view would reject.
            extensionCol = new ArrayList<String>(Arrays.asList(extensionCollection));
        }
        return extensionCol;
    }

    public DataFile()
    {
        // A new file starts uncompressed and with no naming rule until one is set.
        setNodeType(0);
        isCompression = false;
        fileNameRuler = DataFileNameRulerEnum.None;
    }
}
