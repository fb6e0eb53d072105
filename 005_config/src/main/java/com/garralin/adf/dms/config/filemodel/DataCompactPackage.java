/*
 * Describes an archive as a folder node with node type 5, necessary by default, plus its archive
 * type and the path it is extracted to.
 */
package com.garralin.adf.dms.config.filemodel;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper=true)
public class DataCompactPackage extends DataFolder{

    /**
     * 压缩包类型
     */
    private String packageType;

    /**
     * 压缩包解压路径
     */
    private String packageUnCompressPath;

    public DataCompactPackage(){
        super();
        setNodeType(5);
        setNecessary(true);//默认true
    }
}
