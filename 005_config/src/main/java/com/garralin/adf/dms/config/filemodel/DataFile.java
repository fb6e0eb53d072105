/*
 * Describes a file node in the data model with its format standard, its allowed extensions, a
 * compression flag and its naming rules. A new file gets node type 0, compression off and the None
 * name rule. The semicolon-separated extension string is read back as a list through
 * getFileExtensionCollection.
 */
package com.garralin.adf.dms.config.filemodel;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.filemodel.constant.DataFileNameRulerEnum;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Data
@EqualsAndHashCode(callSuper=true)
public class DataFile extends DatumModelDataObject {
    /**
     * 文件对应的格式标准
     */
    private String dataFormat;
    /**
     * 文件扩展名集合(支持多种扩展名，以分号隔开:txt;xml;json)
     */
    private String fileExtension;
    /**
     * 是否压缩后提交
     */
    private Boolean isCompression;

    /**
     * 文件名称规则，参考枚举DataFileNameRulerEnum
     */
    private DataFileNameRulerEnum fileNameRuler;

    /**
     * 文件命名规则
     */
    private CustomNameRuler customNameRuler;

    /**
     * Splits fileExtension on semicolons, so "txt;xml;json" gives [txt, xml, json] and "txt;"
     * gives [txt]. When StringUtil reports the string empty, the result is an empty list. A new
     * list is built on each call.
     */
    public List<String> getFileExtensionCollection(){
        List<String> extensionCol = new ArrayList<>();
        if(StringUtil.isNotEmpty(this.fileExtension)){
            String [] extensionCollection = this.fileExtension.split(";");
            extensionCol.addAll(Arrays.asList(extensionCollection));
        }
        return extensionCol;
    }

    /**
     * Node type 0 marks a file, which sets it apart from folders (1) and archives (5).
     */
    public DataFile(){
        super();
        setNodeType(0);
        this.isCompression = false;
        this.fileNameRuler = DataFileNameRulerEnum.None;
    }
}
