/*
 * Wraps a data package model for a scan and, when built, derives what the scan needs from it: a
 * depth for every node, the key object cast to its concrete type, and the run of folders directly
 * above the key. Building it rewrites the depth of every node in the model, and it fails if the
 * model has no key object.
 */
package com.garralin.adf.dms.config.filemodel;

import com.garralin.adf.dms.config.filemodel.constant.FileModelNodeTypeEnum;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫描数据参数
 */
@Data
public class ScanModelParam {
    private DataPackage model;//数据模型对象
    private boolean hasCompactNode;//是否含有紧凑成果包对象（因为紧凑成果包特殊处理，因此单独属性标记）
    private FileModelNodeTypeEnum keyObjType;
    private DataFile keyFile;//主数据标识文件
    private DataFolder keyFolder;//主数据标识文件夹
    private DataCompactPackage keyCompactPackage;//主数据标识紧凑成果包
    private DataPackage keyPackage;//主数据标识成果包
    private DatumModelDataObject keyObj;//主数据标识对象
    private List<DataFolder> parentFoldersOfKeyObj;//主类型的父文件夹

    private Boolean enableNecessary;//是否判断必要性，为true时，必要内容判定不通过直接返回
    private Boolean needScanInvalid;//是否扫描无效内容

    public ScanModelParam(DataPackage model)
    {
        this.model = model;
        // The root is depth 0 and each child is one deeper than its parent, so a file in a folder
        // in the package ends at depth 2.
        this.model.setDepth(0);//成果包为第1层，深度为0
        setChildObjDepth(this.model);//递归设置子集深度
        keyObj = this.model.getDataKeyObject();
        if(keyObj == null)
        {
            throw new RuntimeException("未设置主数据标识");
        }
        // At most one of the four typed key fields is set here; the others stay null.
        keyObjType = FileModelNodeTypeEnum.getByValue(keyObj.getNodeType());
        switch (keyObjType)
        {
            case DataFile:
                keyFile = (DataFile)keyObj;
                break;
            case DataFolder:
                keyFolder = (DataFolder)keyObj;
                break;
            case DataPackage:
                keyPackage = (DataPackage)keyObj;
                break;
            case CompactPackage:
                keyCompactPackage = (DataCompactPackage)keyObj;
                break;
        }
        this.parentFoldersOfKeyObj = new ArrayList<>();
        this.enableNecessary = true;
        this.needScanInvalid = false;
        // Climbs while the parent has node type 1, nearest first: a key in folder B inside folder
        // A inside the package gives [B, A].
        DatumModelDataObject tempObj = keyObj;
        //向上收集连续的父文件夹（节点类型1）
        while (tempObj.getParentObject() != null && tempObj.getParentObject().getNodeType() == 1)
        {
            tempObj = tempObj.getParentObject();
            this.parentFoldersOfKeyObj.add((DataFolder)tempObj);
        }
        //是否有紧凑成果包
        this.hasCompactNode = this.model.hasCompactNode();
    }

    /**
     * Every node's getChildren must be non-null, since the loop iterates it directly.
     */
    private void setChildObjDepth(DatumModelDataObject obj)
    {
        for (DatumModelDataObject item : obj.getChildren()) {
            item.setDepth(obj.getDepth() + 1);
            if(item.getChildren().size() > 0)
            {
                setChildObjDepth(item);
            }
        }
    }
}
