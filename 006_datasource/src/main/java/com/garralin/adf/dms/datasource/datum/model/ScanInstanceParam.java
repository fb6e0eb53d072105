/*
 * Describes one scan instance built from a key path and the scan model settings. The constructor
 * normalizes the key path, asks DataInstanceUtil for the package directory (passing whether the
 * key object is a data file), then derives the folder and key names. Scan errors found later are
 * collected with appendScanErrorInfo.
 */
package com.garralin.adf.dms.datasource.datum.model;

import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.datasource.datum.constant.FileModelNodeTypeEnum;
import com.garralin.adf.dms.datasource.datum.model.util.DataInstanceUtil;
import lombok.Data;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Data
public class ScanInstanceParam {
    /**
     * 扫描模型配置参数
     */
    private ScanModelParam modelParam;

    /**
     * 打包路径
     */
    private String pacPath;

    /**
     * 关键路径
     */
    private String keyPath;

    /**
     * 对应打包路径的目录名
     */
    private String folderName;

    /**
     * 对应的关键文件名称
     */
    private String keyName;

    /**
     * 扫描文件夹名称
     */
    private String scanFolderName;

    /**
     * 扫描错误信息
     */
    private List<ScanErrorMessage> scanErrorMsgList;

    /**
     * 追加扫描错误信息
     */
    public void appendScanErrorInfo(ScanErrorMessage msg) {
        scanErrorMsgList.add(msg);
    }

    public ScanInstanceParam(String keyPath, ScanModelParam modelParam) {
        // Only the field gets forward slashes; the steps below still use the raw parameter.
        this.keyPath = keyPath.replace("\\", "/");
        this.modelParam = modelParam;
        scanErrorMsgList = new ArrayList<>();
        pacPath = DataInstanceUtil.getPackageDir(keyPath, modelParam.getKeyObjType() == FileModelNodeTypeEnum.DataFile, modelParam);
        File folder = new File(pacPath);
        folderName = folder.getName();

        // For DataFile the name comes from FileUtil without its extension; for DataFolder it is
        // the last path element, e.g. "a/b/scene1" gives "scene1". Any other type leaves keyName
        // null.
        switch (modelParam.getKeyObjType()) {
            case DataFile:
                keyName = FileUtil.getFileNameWithoutExtension(keyPath);
                break;
            case DataFolder:
                File dir = new File(keyPath);
                keyName = dir.getName();
                break;
        }
    }

    /**
     * Runs the full two-argument setup first, then records the scanned folder name.
     */
    public ScanInstanceParam(String keyPath, ScanModelParam modelParam, String scanFolder) {
        this(keyPath, modelParam);
        this.scanFolderName = scanFolder;
    }
}
