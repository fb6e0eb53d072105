package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.dto.district.DistrictCreateDTO;
import com.garralin.adf.dms.datasource.dto.district.DistrictEditDTO;
import com.garralin.adf.dms.datasource.dto.district.DistrictItemDTO;
import com.garralin.adf.dms.datasource.dto.district.DistrictItemEditDTO;
import com.garralin.adf.dms.datasource.dto.district.DistrictItemImportDTO;
import com.garralin.adf.dms.datasource.dto.district.DistrictLevelCreateDTO;
import com.garralin.adf.dms.datasource.dto.district.DistrictLevelDTO;
import com.garralin.adf.dms.datasource.dto.district.DistrictLevelEditDTO;
import com.garralin.adf.dms.datasource.dto.district.DistrictTreeDTO;
import com.garralin.adf.dms.datasource.dto.district.DmDistrictDTO;
import com.garralin.adf.gis.basic.geometry.IGeometry;

import java.util.List;
import java.util.Map;

/**
 * 行政区规划Service
 *
 */
public interface DistrictService {
  /**
   * 获取行政区规划定义列表
   *
   * @return java.util.List<com.garralin.adf.dms.datasource.dto.district.DmDistrictDTO>
   */
  List<DmDistrictDTO> list();

  /**
   * Tree form of the district plans, as opposed to the flat list().
   */
  List<DistrictTreeDTO> tree();

  /**
   * 新增行政区规划
   *
   * @param districtCreateDTO
   * @return java.lang.Long
   */
  Long addDistrict(DistrictCreateDTO districtCreateDTO);

  /**
   * 设置默认行政区规划
   *
   * @param isDefault
   * @param districtId
   */
  void setDefaultDistrict(Boolean isDefault, Long districtId);

  /**
   * 获取默认行政区规划项
   *
   * @param districtId
   * @return com.garralin.adf.dms.datasource.dto.district.DistrictItemDTO
   */
  DistrictItemDTO getDefaultDistrictItem(Long districtId);

  /**
   * 设置默认行政区规划项
   *
   * @param districtId
   * @param itemId
   */
  void setDefaultDistrictItem(Long districtId, Long itemId);

  /**
   * 更新行政区规划
   *
   * @param editDTO
   */
  void updateDistrict(DistrictEditDTO editDTO);

  /**
   * 删除行政区规划
   *
   * @param districtId
   */
  void deleteDistrict(Long districtId);

  /**
   * 新增行政区规划层级
   *
   * @param createDTO
   */
  void addDistrictLevel(DistrictLevelCreateDTO createDTO);

  /**
   * 更新行政区规划层级
   *
   * @param editDTO
   */
  void updateDistrictLevel(DistrictLevelEditDTO editDTO);

  /**
   * 删除行政区规划层级
   *
   * @param districtId
   * @param level
   */
  void deleteDistrictLevel(Long districtId, Short level);

  /**
   * 获取行政区层级列表
   *
   * @param districtId
   * @return java.util.List<com.garralin.adf.dms.datasource.dto.district.DistrictLevelDTO>
   */
  List<DistrictLevelDTO> getDistrictLevels(Long districtId);

  /**
   * Detail of one level of a plan. A level is keyed by plan id plus its Short level number, the
   * same key deleteDistrictLevel uses. Other methods take the level as Long or Integer, so callers
   * must convert between the types.
   */
  DistrictLevelDTO getDistrictLevelDetail(Long districtId, Short level);

  /**
   * 更新行政区规划项
   *
   * @param editDTO
   */
  void updateDistrictItem(DistrictItemEditDTO editDTO);

  /**
   * 删除行政区规划项
   *
   * @param districtId
   * @param itemId
   */
  void deleteDistrictItem(Long districtId, Long itemId);

  /**
   * 获取行政区规划项
   *
   * @param districtId
   * @param parentId
   * @param pCode 父级规划项编码
   * @param keyword 搜索的关键字
   * @param includeChildren
   * @param limit
   * @return java.util.List<com.garralin.adf.dms.datasource.dto.district.DistrictItemDTO>
   */
  List<DistrictItemDTO> getDistrictItem(Long districtId, Long parentId,
      String pCode, String keyword, Boolean includeChildren, Integer limit);

  /**
   * 获取行政区规划项列表(包括所有层级)
   * @param districtId
   * @return java.util.List<com.garralin.adf.dms.datasource.dto.district.DistrictItemDTO>
   */
  List<DistrictItemDTO> getDistrictItemList(Long districtId);

  /**
   * 获取行政区规划项分组
   * @param districtId
   * @param pid 父级规划项ID
   * @param keyword 搜索的关键字
   * @param withChildren 是否包含子项
   * @return java.util.Map<java.lang.String,java.util.List<com.garralin.adf.dms.datasource.dto.district.DistrictItemDTO>>
   */
  Map<String, List<DistrictItemDTO>> getDistrictItemsGroup(Long districtId,
      Long pid, String keyword, Boolean withChildren);

  /**
   * 导入行政区规划项
   *
   * @param importDTO
   */
  void importDistrictItems(DistrictItemImportDTO importDTO);

  /**
   * 获取行政区规划项详情
   *
   * @param districtId
   * @param itemCode
   * @return com.garralin.adf.dms.datasource.dto.district.DistrictItemDTO
   */
  DistrictItemDTO getDistrictItemDetail(Long districtId, String itemCode);

  /**
   * 获取行政区规划项
   *
   * @param districtId
   * @param level
   * @param itemCode
   * @return com.garralin.adf.dms.datasource.dto.district.DistrictItemDTO
   */
  DistrictItemDTO getDistrictItemDetail(Long districtId,
      Integer level, String itemCode);

  /**
   * 获取某条行政区规划项详情
   * @param itemId
   * @return com.garralin.adf.dms.datasource.dto.district.DistrictItemDTO
   */
  DistrictItemDTO getDistrictItemDetail(Long itemId);

  /**
   * 获取行政区规划项geometry
   * @param itemId
   * @return com.garralin.adf.gis.basic.geometry.IGeometry
   */
  IGeometry getDistrictItemGeometry(Long itemId);

  /**
   * 查询行政区划项
   * @param districtId
   * @param level
   * @param geometry 查询几何
   * @return java.util.List<com.garralin.adf.dms.datasource.dto.district.DistrictItemDTO>
   */
  List<DistrictItemDTO> queryDistrictItem(Long districtId, Short level, String geometry);
}
