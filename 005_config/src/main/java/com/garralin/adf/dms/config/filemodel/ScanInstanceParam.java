/*
 * Builds the per-instance scan parameters from a key path and the model parameters. The
 * constructor derives the package path, the package name and a key name, and how the key name is
 * cut depends on the model's key object type. Errors found during the scan are gathered in a list
 * that the constructor always creates. The three-argument constructor runs the two-argument one
 * first and then records the scan folder.
 */
package com.garralin.adf.dms.config.filemodel;

import com.garralin.adf.dms.config.filemodel.constant.FileModelNodeTypeEnum;
import com.garralin.adf.dms.config.filemodel.util.DataInstanceUtil;
import com.garralin.adf.dms.config.filemodel.util.FileHelper;
import com.garralin.adf.gis.fs.IFileset;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫描文件实例的基础参数
 *
 * @Title ScanInstanceParam
 */
@Data
public class ScanInstanceParam {

  /** 模型参数 */
  private ScanModelParam modelParam;

  /**
   * 最小的数据包路径（有可能是文件夹也有可能是文件）
   */
  private IFileset pacPath;

  /** 主数据对应的文件路径 */
  private IFileset keyPath;

  /** 包名称 */
  private String folderName;

  /** 主数据名称 */
  private String keyName;

  /** 扫描文件夹 */
  private IFileset scanFolderName;

  /**
   * 错误收集集合
   */
  private List<ScanErrorMessage> scanErrorMsgList = null;

  /**
   * 构造函数
   *
   * @param keyPath
   * @param modelParam
   */
  public ScanInstanceParam(IFileset keyPath, ScanModelParam modelParam) {
    this.keyPath = keyPath;
    this.modelParam = modelParam;
    // Replaces the field's null start value, so appendScanErrorInfo can add to the list on any
    // constructed instance.
    this.scanErrorMsgList = new ArrayList<>();

    // 获取压缩包路径(数据包中，主数据到数据文件之间的路径，有可能是文件夹也有可能是文件)
    this.pacPath =
        DataInstanceUtil.getPackageDir(
            keyPath,
            modelParam.getKeyObjType() == FileModelNodeTypeEnum.DataFile,
            modelParam);
    // 数据包的根路径名
    this.folderName = pacPath == null ? "" : pacPath.getName();

    // 根据扫描的主数据是文件还是压缩包还是文件夹获取主数据名称
    switch (modelParam.getKeyObjType()) {
      case DataFile:
        this.keyName = FileHelper.getNameWithoutExt(keyPath, null);
        break;
      // The extension to strip comes from the key compact package's package type, so the model
      // must define getKeyCompactPackage for this type.
      case CompactPackage:
        this.keyName =
            FileHelper.getNameWithoutExt(
                keyPath, modelParam.getKeyCompactPackage().getPackageType());
        break;
      // A folder's name is used whole, with nothing stripped.
      case DataFolder:
        this.keyName = keyPath.getName();
        break;
      // Any other key object type leaves keyName null.
      default:
        break;
    }
  }

  /**
   * 构造函数（有扫描文件夹）
   *
   * @param keyPath
   * @param modelParam
   * @param scanFolder
   */
  public ScanInstanceParam(IFileset keyPath, ScanModelParam modelParam, IFileset scanFolder) {
    this(keyPath, modelParam);
    this.scanFolderName = scanFolder;
  }

  /**
   * 添加数据异常信息
   *
   * @param msg
   */
  public void appendScanErrorInfo(ScanErrorMessage msg) {
    this.scanErrorMsgList.add(msg);
  }
}
