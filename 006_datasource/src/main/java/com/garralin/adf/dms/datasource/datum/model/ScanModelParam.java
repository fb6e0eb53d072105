/*
 * Builds the scan parameters for a model package tree. The constructor first numbers every node's
 * depth: the root gets 0 and each child gets its parent's depth plus 1. It then finds the key data
 * object and stores it in the one typed field that matches its node type. Finally it records the
 * chain of folder ancestors above that key object, and defaults enableNecessary to true and
 * needScanInvalid to false.
 */
package com.garralin.adf.dms.datasource.datum.model;

import com.garralin.adf.dms.datasource.datum.constant.FileModelNodeTypeEnum;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class ScanModelParam {
    private DataPackage model;//主数据包-格式树
    private FileModelNodeTypeEnum keyObjType;
    private DataFile keyFile;
    private DataFolder keyFolder;
    private DataPackage keyPackage;
    private DatumModelDataObject keyObj;
    private List<DataFolder> parentFoldersOfKeyObj;
    private Boolean enableNecessary;//主数据是否只能存放一份-格式树
    private Boolean needScanInvalid;//是否需要扫描无效文件

    public ScanModelParam(DataPackage model) {
        this.model = model;
        // The root depth must be set before the recursion, because each child's depth is derived
        // from its parent's (root 0, child 1, grandchild 2).
        model.setDepth(0);
        setChildObjDepth(model);

        keyObj = model.getDataKeyObject();
        keyObjType = FileModelNodeTypeEnum.getByValue(keyObj.getNodeType());
        // Only the field matching the key's type is assigned; the other two stay null.
        switch (keyObjType) {
            case DataFile:
                keyFile = (DataFile) keyObj;
                break;
            case DataFolder:
                keyFolder = (DataFolder) keyObj;
                break;
            case DataPackage:
                keyPackage = (DataPackage) keyObj;
                break;
        }
        parentFoldersOfKeyObj = new ArrayList<>();
        enableNecessary = true;
        needScanInvalid = false;

        DatumModelDataObject tempObj = keyObj;
        // Climbs upward while the parent has node type 1, adding the nearest folder first. It
        // stops at the first parent that is not a folder or at the top.
        while (tempObj.getParentObject() != null && tempObj.getParentObject().getNodeType() == 1) {
            tempObj = tempObj.getParentObject();
            parentFoldersOfKeyObj.add((DataFolder) tempObj);
        }
    }

    /**
     * Recurses depth-first; a node with no children ends that branch.
     */
    private void setChildObjDepth(DatumModelDataObject obj) {
        for (DatumModelDataObject item : obj.getChildren()) {
            item.setDepth(obj.getDepth() + 1);
            if (item.getChildren().size() > 0) {
                setChildObjDepth(item);
            }
        }
    }
}
