/*
 * Describes a folder node with its name rule, an optional custom name rule and flags for sub-items
 * and emptiness. A new folder gets node type 1, the FixedName rule and both flags false. Two
 * getters derive their values: the sub-item flag depends on whether children exist, and necessity
 * is the inverse of canBeEmpty.
 */
package com.garralin.adf.dms.config.filemodel;

import com.garralin.adf.dms.config.filemodel.constant.DataFolderNameRulerEnum;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper=true)
public class DataFolder extends DatumModelDataObject {
    /**
     * 文件夹命名规则
     * 文件夹命名规则，参照枚举值
     */
    private DataFolderNameRulerEnum folderNameRulerType;
    /**
     * 自定义命名规则
     */
    private CustomNameRuler customNameRuler;
    /**
     * 子集中是否包含文件夹/文件
     */
    private Boolean containsSubFoldersAndFiles;
    /**
     * 默认为false
     * 当前属性与Necessary属性相反
     */
    private Boolean canBeEmpty;

    /**
     * Any child in the list forces false; only a folder with no children returns the stored flag.
     */
    public Boolean getContainsSubFoldersAndFiles(){
        if(getChildren()!=null && getChildren().size()>0){
            return false;
        }
        return containsSubFoldersAndFiles;
    }

    public DataFolder(){
        super();
        setNodeType(1);
        setNecessary(true);
        this.containsSubFoldersAndFiles = false;
        this.canBeEmpty = false;
        this.folderNameRulerType = DataFolderNameRulerEnum.FixedName;
    }

    /**
     * Returns the inverse of canBeEmpty and not the value passed to setNecessary. With the default
     * canBeEmpty of false, this gives true.
     */
    @Override
    public Boolean getNecessary() {
        //对于DataFolder的Necessary为false时，需要应用「非必需」，反之为必须。
        return !this.canBeEmpty;
    }
}
