package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.config.dto.filepackage.create.FileDataCreateDTO;
import com.garralin.adf.dms.config.dto.filepackage.data.FileDataDTO;
import com.garralin.adf.dms.config.dto.filepackage.data.FileDataUnitDTO;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.gis.fs.IFileset;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 文件数据
 *
 */
public interface FileDataService {
  /**
   * 读取文件数据树
   *
   * @param fileDataId
   * @return com.garralin.adf.dms.config.dto.filepackage.data.FileDataUnitDTO
   */
  FileDataUnitDTO getFileDataTree(String fileDataId);

  /**
   * 获取文件数据信息
   *
   * @param fileDataId
   * @return com.garralin.adf.dms.config.entity.DmFileData
   */
  DmFileData getFileData(String fileDataId);

  /**
   * 获取文件数据信息
   *
   * @param fileDataIds
   * @return java.util.List<com.garralin.adf.dms.config.entity.DmFileData>
   */
  List<DmFileData> getFileDataList(List<String> fileDataIds);

  /**
   * 获取文件数据信息
   *
   * @param datasetId
   * @return java.util.List<com.garralin.adf.dms.config.entity.DmFileData>
   */
  List<DmFileData> getFileDataListByDatasetId(String datasetId);

  /**
   * 更新文件数据信息
   *
   * @param fileData
   */
  void updateFileData(DmFileData fileData);

  /**
   * 获取文件数据详情
   *
   * @param fileDataId
   * @return com.garralin.adf.dms.config.dto.filepackage.data.FileDataDTO
   */
  FileDataDTO getFileDataDetail(String fileDataId);

  /**
   * 新增文件数据
   *
   * @param fileDataCreateDTO
   * @return java.lang.String
   */
  String addFileData(FileDataCreateDTO fileDataCreateDTO);

  /**
   * 删除文件数据
   *
   * @param fileDataId
   */
  void deleteFileData(String fileDataId);

  /**
   * 删除数据集下的文件数据
   *
   * @param datasetId
   */
  void deleteFileDataByDataset(String datasetId);

  /**
   * 判断文件数据单元是否可下载
   *
   * @param fileDataId
   * @param fileLocation 文件单元位置
   */
  Boolean fileDataUnitDownloadCheck(String fileDataId, String fileLocation);

  /**
   * 下载文件数据单元
   *
   * @param fileDataId
   * @param fileLocation 文件单元位置
   */
  void downloadFileDataUnit(String fileDataId, String fileLocation);

  /**
   * 打包文件数据单元
   *
   * @param fileDataId
   * @param fileLocation 文件单元位置
   * @return 生成下载文件路径
   */
  String packageFileDataUnit(String fileDataId, String fileLocation, String packageDir);

  /**
   * Takes the same inputs as packageFileDataUnit, but returns the package as an IFileset instead
   * of the path of a generated file.
   */
  IFileset packageFileDataUnit2Fileset(String fileDataId, String fileLocation, String packageDir);

  /**
   * 浏览文件数据单元
   *
   * @param fileDataId
   * @param fileLocation 文件单元位置
   * @param request
   * @param response
   */
  void viewFileDataUnit(String fileDataId, String fileLocation, HttpServletRequest request, HttpServletResponse response);

}
