package com.garralin.adf.dms.config.filemodel;

import com.garralin.adf.gis.fs.IFileset;

import lombok.Data;

import java.util.List;

/** 扫描文件的相关信息 */
@Data
public class ScanFileParam {

  /** 文件目录 */
  private IFileset folder;

  /** 模型参数 */
  private ScanModelParam modelParam;

  /** 是否允许创建压缩包类型数据标识 */
  private Boolean isPackageType;

  /** 虚实结合的数据包集合 */
  private List<DataPackage> virRealPackages;
}
