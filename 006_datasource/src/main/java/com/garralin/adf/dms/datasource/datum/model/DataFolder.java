/*
 * Describes a folder node in a data model with its naming rule and content flags, and defaults to
 * a required fixed-name folder that may not be empty.
 */
package com.garralin.adf.dms.datasource.datum.model;

import com.garralin.adf.dms.datasource.datum.constant.DataFolderNameRulerEnum;
import lombok.Data;

@Data
public class DataFolder extends DatumModelDataObject{

    private DataFolderNameRulerEnum folderNameRulerType;

    private CustomNameRuler customNameRuler;

    private Boolean containsSubFoldersAndFiles;

    private Boolean canBeEmpty;

    // A folder with children never reports that it contains sub folders and files
    public Boolean getContainsSubFoldersAndFiles()
    {
        // The stored flag is used only when the folder has no children; a null child list counts
        // as having none.
        if(getChildren() != null && getChildren().size() > 0)
        {
            return false;
        }
        return containsSubFoldersAndFiles;
    }

    public DataFolder()
    {
        setNodeType(1);
        setNecessary(true);
        containsSubFoldersAndFiles = false;
        canBeEmpty = false;
        folderNameRulerType = DataFolderNameRulerEnum.FixedName;
    }

}
