package com.garralin.adf.dms.config.filemodel;

import com.garralin.adf.dms.config.entity.DmFileData;

import lombok.Data;

/**
 * 扫描文件结果
 */
@Data
public class ScanFileResultParam {

  /** 当前文件夹的下数据库信息 */
  private DmFileData data;

  /** 是否标识该文件夹已经扫描完成 */
  private Boolean scanResult;

  /** 主数据的文件路径 */
  private String mainFilePath;
}
