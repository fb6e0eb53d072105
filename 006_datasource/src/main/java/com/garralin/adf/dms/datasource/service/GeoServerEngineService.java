package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetPageList;
import com.garralin.adf.dms.datasource.dto.SimpleDatasetDTO;
import com.garralin.adf.dms.datasource.dto.create.ExternalServiceCreateDTO;
import com.garralin.adf.dms.datasource.dto.create.ServiceEditDTO;
import com.garralin.adf.dms.datasource.dto.dataset.ServiceDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.VTilePropertiesDTO;
import com.garralin.adf.gis.geosrv.IGeoServer;
import com.garralin.adf.gis.geosrv.ServiceType;
import com.garralin.adf.gis.geosrv.vtile.VTileServiceStyle;

import java.util.List;

/**
 * @description: 地图服务接口
 **/
public interface GeoServerEngineService {
    /**
     * 测试连接
     * @param dataSourceDTO 数据源
     * @return 是否连接成功
     */
    boolean testConnect(DataSourceDTO dataSourceDTO);


    /**
     * 枚举所有地图服务服务器
     * @param serviceTypes 数据源类型列表
     * @param keyword      搜索的关键字
     * @return 枚举结果
     */
    List<DataSourceDTO> listServer(List<DataSourceTypeEnum> serviceTypes, String keyword);


    /**
     * 枚举所有地图服务服务器
     * @param serviceTypes 数据源类型列表
     * @param keyword      搜索的关键字
     * @param owner        数据库所属人
     * @return 枚举结果
     */
    List<DataSourceDTO> listServer(List<DataSourceTypeEnum> serviceTypes, String keyword, String owner);

    /**
     * 枚举gis服务
     * @param dataSourceDTO 数据源
     * @return 枚举结果
     */
    List<SimpleDatasetDTO> listDatasets(DataSourceDTO dataSourceDTO);

    /**
     * 枚举gis服务
     * @param dataSourceId 数据源id
     * @param serviceTypes 服务类型列表
     * @return 枚举结果
     */
    List<ServiceDatasetDTO> listService(String dataSourceId, List<ServiceType> serviceTypes);


    /**
     * 枚举gis服务
     * @param dataSourceId  数据源id
     * @param serviceTypes  服务类型列表
     * @param keyword     搜索关键字，不为空时进行过滤
     * @param pageNum     页码
     * @param pageSize    每页大小
     * @return 分页的gis服务数据集
     */
    DatasetPageList<ServiceDatasetDTO> listService(String dataSourceId, List<ServiceType> serviceTypes, String keyword,
                                                            Integer pageNum, Integer pageSize);

    /**
     * 枚举外部导入的服务
     * @param serviceTypes 服务类型
     * @param keyword 过滤关键字
     * @param owner 服务创建人
     * @param pageNum 页号
     * @param pageSize 页大小
     * @return 查询结果
     */
    DatasetPageList<ServiceDatasetDTO> listExternalService(List<ServiceType> serviceTypes, String keyword, String owner,
                                                           Integer pageNum, Integer pageSize);

    /**
     * 获取gis服务详情
     * @param dataSourceDTO 数据源
     * @return 服务数据集详情
     */
    ServiceDatasetDTO getDatasetDetail(DataSourceDTO dataSourceDTO, String serviceName);

    /**
     * 获取gis服务详情
     * @param dataSourceDTO 数据源
     * @param serviceType 服务类型
     * @param serviceName 服务名称
     * @return 查询结果
     */
    ServiceDatasetDTO getDatasetDetail(DataSourceDTO dataSourceDTO, ServiceType serviceType, String serviceName);


    /**
     * 删除服务，并同时删除服务集记录
     * @param serviceId 服务ID
     * @return 查询结果
     */
    boolean deleteService(String serviceId);

    /**
     * 删除服务
     * @param dataSourceId 数据源ID
     * @param serviceType 服务类型
     * @param serviceName 服务名称
     * @return 删除服务集合
     */
    boolean deleteServerService(String dataSourceId, ServiceType serviceType, String serviceName);


    /**
     * 获取外部导入服务的数量
     * @param dataSourceId 数据源id
     * @return 查询结果
     */
    Integer getExternalServiceCount(String dataSourceId);

    /**
     * 添加外部服务
     * @param externalServiceCreateDTO 外部导入服务实体
     * @return 创建服务ID
     */
    String addExternalService(ExternalServiceCreateDTO externalServiceCreateDTO);

    /**
     * 更新服务信息
     * @param serviceEditDTO 服务编辑实体
     */
    void updateService(ServiceEditDTO serviceEditDTO);

    /**
     * 获取地图服务对象
     * @param serverDataSourceDTO 服务数据源
     * @return 地图服务对象
     */
    IGeoServer getGeoServer(DataSourceDTO serverDataSourceDTO);


    /**
     * 获取矢量切片信息
     * @param serviceId 地图服务ID
     * @return 矢量切片相关信息
     */
    VTilePropertiesDTO getVTileProperties(String serviceId);

    /**
     * 获取某个矢量切片服务的所有样式(不包括公共样式)
     * @param serverId 服务器ID
     * @param workspace 工作空间
     * @return 服务样式
     */
    List<VTileServiceStyle> listVTileServiceStyle(String serverId, String workspace);

    /**
     * 设置某个矢量切片服务的默认样式
     * @param serviceId 服务ID
     * @param workspace 工作空间
     * @param styleName 样式名称
     */
    void setVTileServiceDefaultStyle(String serviceId, String workspace, String styleName);

    /**
     * 删除关联的服务
     * eg. 当前删除的服务为 WFS 服务，则同时删除关联的 WMS 服务
     * @param relServiceId gis服务ID
     */
    void deleteRelateService(String relServiceId);
}
