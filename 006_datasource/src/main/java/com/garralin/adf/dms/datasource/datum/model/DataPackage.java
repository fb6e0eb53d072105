/*
 * Models the package node of a data model, holding scan working state (found files, counts,
 * errors) next to its naming settings. Scanning is handed to DatumDataModelUtil with this package.
 * Both tree searches walk the children depth first and set each visited child's parent link along
 * the way, so parent references are filled in as a side effect of a search.
 */
package com.garralin.adf.dms.datasource.datum.model;

import com.garralin.adf.dms.datasource.datum.constant.DataPackageNameRulerEnum;
import com.garralin.adf.dms.datasource.datum.constant.FileModelNodeTypeEnum;
import com.garralin.adf.dms.datasource.datum.constant.ModelNameRulerEnum;
import com.garralin.adf.dms.datasource.datum.dto.model.ScanResultDTO;
import com.garralin.adf.dms.datasource.datum.model.util.DatumDataModelUtil;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class DataPackage extends DatumModelDataObject{

    //region 临时参数

    /**
     * 扫描参数集合
     */
    private List<ScanFileResultParam> scanFileResultParams;

    /**
     * 扫描文件集合
     */
    private List<String> files;

    /**
     * 可扫描数据量
     */
    private Integer max = 0;

    /**
     * 新增数据量
     */
    private Long newDataCount = 0L;

    /**
     * 无效数据量
     */
    private Long inValidCount = 0L;

    //endregion

    //region 全局属性

    /**
     * 数据关键字命名规则
     */
    private ModelNameRulerEnum dataNameRuler;

    /**
     * 数据包文件夹命名组织类型
     */
    private DataPackageNameRulerEnum packageNameRulerType;

    /**
     * 关联物理文件夹
     */
    private Boolean related2RealFolder;

    //endregion

    /**
     * 扫描错误数据list
     */
    private List<ScanErrorMessage> scanErrorMessages;

    public DataPackage()
    {
        // Lists start empty rather than null, and the data key naming rule defaults to the main
        // data file.
        setNodeType(2);
        scanFileResultParams = new ArrayList<>();
        files = new ArrayList<>();
        dataNameRuler = ModelNameRulerEnum.MainDataFile;
        packageNameRulerType = DataPackageNameRulerEnum.None;
        related2RealFolder = false;
        scanErrorMessages = new ArrayList<>();
    }

    public DatumModelDataObject getDataKeyObject()
    {
        // Returns the first node flagged as the data key in a depth-first search that starts with
        // the package itself, or null when no node is flagged.
        return getDataKeyObjectCall(this);
    }

    /**
     * 扫描文件数据
     * @param dirPath:路径
     * @param needScanInvalidData 是否需要扫描无效数据
     * @return 扫描结果
     */
    public ScanResultDTO scanFile(String dirPath, Boolean needScanInvalidData)
    {
        // Delegates to DatumDataModelUtil with this package as the model; the flag decides whether
        // invalid data is scanned too.
        return DatumDataModelUtil.scanFileData(this, dirPath, needScanInvalidData);
    }

    /**
     * 获取满足指定属性词条的所有数据
     * @param propertyKey 属性词条
     * @return 数据文件集合
     */
    public List<DataFile> getSpecificDataFile(String propertyKey)
    {
        // Matches go into a fresh list, so an empty result means no file has the property.
        List<DataFile> files = new ArrayList<>();
        getDataFileByProperty(this, propertyKey, files);
        return files;
    }

    private DatumModelDataObject getDataKeyObjectCall(DatumModelDataObject dataObject)
    {
        // Children are searched in order and the first subtree that yields a match wins, so a data
        // key found later is never returned.
        if (dataObject.getIsDataKey()) {
            return dataObject;
        } else {
            for (DatumModelDataObject obj : dataObject.getChildren()) {
                // Linked before descending, so every node on the path from the package down to the
                // match has its parent set.
                obj.setParentObject(dataObject);
                DatumModelDataObject dataObj = getDataKeyObjectCall(obj);
                if (dataObj != null)
                    return dataObj;
            }
        }
        return null;
    }

    private void getDataFileByProperty(DatumModelDataObject dataObject, String propertyKey, List<DataFile> files)
    {
        // Only file nodes are tested; every other node is treated as a container and its children
        // are visited, so files at any depth are found.
        if(dataObject.getNodeType().equals(FileModelNodeTypeEnum.DataFile.getValue()))
        {
            DataFile dataFile = (DataFile)dataObject;
            if(dataFile.getProperties().contains(propertyKey))
            {
                files.add(dataFile);
            }
        }
        else
        {
            for (DatumModelDataObject object : dataObject.getChildren()) {
                // Parent links are set on every node visited, unlike the data key search, which
                // stops at the first match.
                object.setParentObject(dataObject);
                getDataFileByProperty(object, propertyKey, files);
            }
        }
    }
}
