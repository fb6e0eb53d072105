package com.garralin.adf.dms.config.service;

import com.garralin.adf.dms.config.dto.material.MaterialDTO;
import com.garralin.adf.dms.config.dto.material.MaterialGroupDTO;
import com.garralin.adf.gis.basic.PageList;

import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

/**
 * Service for material groups and the files stored in them. A group is either a file directory or
 * a custom directory. Multi-item operations take their IDs in different shapes: deleteMaterial and
 * move2Group take a String array, while download takes them as one comma-separated String.
 * importGroup takes the import strategy as an Integer. uploadMaterial returns the IDs of the
 * uploaded files, and listMaterials pages its results by pageIndex and pageSize.
 */
public interface MaterialService {

    /**
     * 获取材料目录类型
     *
     * @return
     */
    List<MaterialGroupDTO> listTypes();

    /**
     * 获取材料目录列表
     *
     * @param typeId
     * @param withChildren 是否获取组内资料
     * @param childrenCount 获取的资料数量
     * @return
     */
    List<MaterialGroupDTO> listGroups(String typeId, Boolean withChildren, Integer childrenCount);

    /**
     * 分页获取文件列表
     *
     * @param groupId
     * @param name
     * @param pageIndex 页码（从0开始）
     * @param pageSize
     * @return
     */
    PageList<MaterialDTO> listMaterials(String groupId, String name, Integer pageIndex, Integer pageSize);

    /**
     * 保存材料目录信息，目录包含文件目录和自定义目录
     *
     * @param groupDto 组对象DTO，包含需要保存的组信息
     * @return 保存成功的组ID
     */
    String saveGroup(MaterialGroupDTO groupDto);

    /**
     * 根据组ID删除组
     *
     * @param id 组ID
     */
    void deleteGroup(String id);

    /**
     * 上传资料文件
     *
     * @param groupId 组ID
     * @param files   上传的文件数组
     * @return 上传成功的文件ID列表
     */
    List<String> uploadMaterial(String groupId, MultipartFile[] files);

    /**
     * 重命名资料文件名称
     *
     * @param id   资料ID
     * @param name 新的资料文件名称
     */
    void renameMaterial(String id, String name);

    /**
     * 删除资料
     *
     * @param ids 资料ID数组
     */
    void deleteMaterial(String[] ids);

    /**
     * 移动资料至指定组别
     *
     * @param ids     资料ID数组
     * @param groupId 目标组ID
     */
    void move2Group(String[] ids, String groupId);

    /**
     * 获得材料对象详情
     *
     * @param id
     * @return
     */
    MaterialDTO getMaterialDetail(String id);

    /**
     * 获得材料实体
     *
     * @param id
     * @return
     */
    InputStream openMaterialContent(String id);

    /**
     * 查看资料文件
     *
     * @param id
     * @param sourceName 资料文件名称
     * @param request
     * @param response
     */
    void viewMaterial(String id, String sourceName, HttpServletRequest request, HttpServletResponse response);

    /**
     * 下载资料
     * @param groupId 组ID
     * @param ids 资料ID，多个以逗号分隔
     * @param request
     * @param response
     */
    void download(String groupId, String ids, HttpServletRequest request, HttpServletResponse response);

    /**
     * 导出资料
     * @param groupId
     * @param request
     * @param response
     */
    void exportGroup(String groupId, HttpServletRequest request, HttpServletResponse response);

    /**
     * 导入资料
     *
     * @param typeId 目录类型ID
     * @param importStrategy 导入策略
     * @param file
     */
    String importGroup(String typeId, Integer importStrategy, MultipartFile file);
}
