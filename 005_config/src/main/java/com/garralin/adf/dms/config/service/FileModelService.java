package com.garralin.adf.dms.config.service;

import com.garralin.adf.dms.config.dto.filepackage.create.FileModelCreateDTO;
import com.garralin.adf.dms.config.dto.filepackage.create.FileModelEditDTO;
import com.garralin.adf.dms.config.dto.filepackage.create.ModelCompactPackageNodeCreateDTO;
import com.garralin.adf.dms.config.dto.filepackage.create.ModelFileNodeCreateDTO;
import com.garralin.adf.dms.config.dto.filepackage.create.ModelFileNodeEditDTO;
import com.garralin.adf.dms.config.dto.filepackage.create.ModelFolderNodeCreateDTO;
import com.garralin.adf.dms.config.dto.filepackage.create.ModelFolderNodeEditDTO;
import com.garralin.adf.dms.config.dto.filepackage.create.ModelNodeCopyDTO;
import com.garralin.adf.dms.config.dto.filepackage.model.FileModelDTO;
import com.garralin.adf.dms.config.dto.filepackage.model.FilePropertyDTO;
import com.garralin.adf.dms.config.dto.filepackage.model.ModelNodeDTO;
import com.garralin.adf.dms.config.dto.filepackage.model.NameRuleDTO;
import com.garralin.adf.dms.config.dto.filepackage.model.NameRuleJsCheckDTO;
import com.garralin.adf.dms.config.dto.filepackage.model.RealFileModelNodeDTO;
import com.garralin.adf.dms.config.dto.filepackage.model.ScanResultDTO;
import com.garralin.adf.dms.config.filemodel.DataPackage;
import com.garralin.adf.gis.fs.IFileset;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * Service for file package rule templates and their node trees. A template is addressed by a Long
 * id, and a node by a String nodePath within that template, so node operations take both. There are
 * two views of the same template: getFileModelDetail returns a tree rooted at a compressed
 * package, and getDataPackage returns one rooted at a folder. Building a template from a folder
 * takes two steps. First, creatFileModelFromFolder returns a RealFileModelNodeDTO from either a
 * path or an IFileset. Then saveFileModel stores that root. importXml with a name creates a
 * new template. The overload taking name and category imports into a new template under that
 * category. The one-argument list applies no category filter.
 */
public interface FileModelService {
    /**
     * 获取文件包规则模板列表
     * @param keyword 关键字
     * @return
     */
    List<FileModelDTO> list(String keyword);

    /**
     * 获取文件包规则模板列表
     * @param keyword 关键字
     * @param category 分类
     * @return
     */
    List<FileModelDTO> list(String keyword,String category);

    /**
     * 获取文件包规则模板详情（根节点为压缩包）
     * @param id
     * @return
     */
    FileModelDTO getFileModelDetail(Long id);

    /**
     * 获取文件包规则模板内容（根节点为文件夹）
     * @param id
     * @return
     */
    DataPackage getDataPackage(Long id);

    /**
     * 从xml导入文件包规则模板
     * @param file
     * @param name 模板名称
     * @return
     */
    Long importXml(MultipartFile file,String name);

    /**
     * 从xml导入到指定分类
     * @param file
     * @param name 模板名称
     * @param category 分类
     * @return
     */
    Long importXml(MultipartFile file,String name,String category);

    /**
     * 规则模板导出到xml
     * @param id
     */
    void exportXml(Long id);

    /**
     * 新增文件包规则模板
     * @param dto
     * @return
     */
    Long addFileModel(FileModelCreateDTO dto);

    /**
     * 修改文件包规则模板
     * @param dto
     */
    void updateFileModel(FileModelEditDTO dto);

    /**
     * 删除文件包规则模板
     * @param id
     */
    void delete(Long id);

    /**
     * 从文件夹创建文件包规则模板
     * @param modelId 文件包规则模板ID
     * @param path
     * @return
     */
    RealFileModelNodeDTO creatFileModelFromFolder(Long modelId, String path);

    /**
     * 从资源管理器获取的文件创建文件包规则模板
     * @param modelId 文件包规则模板ID
     * @param fileset
     * @return
     */
    RealFileModelNodeDTO creatFileModelFromFolder(Long modelId, IFileset fileset);

    /**
     * 保存文件包规则模板从文件夹导入
     * @param root
     */
    void saveFileModel(RealFileModelNodeDTO root);

    /**
     * 根据规则预览扫描文件结果
     * @param id
     * @param dirPath 文件夹路径
     * @param needScanInvalidData 是否扫描无效数据
     * @return
     */
    ScanResultDTO scanFile(Long id, String dirPath, Boolean needScanInvalidData);

    /**
     * 根据规则预览扫描资源管理器获取的文件
     * @param id
     * @param fileset
     * @param needScanInvalidData 是否扫描无效数据
     * @return
     */
    ScanResultDTO scanFile(Long id, IFileset fileset, Boolean needScanInvalidData);

    /**
     * 获取文件属性信息
     * @param type
     * @return
     */
    List<FilePropertyDTO> getFileProperty(List<Integer> type);

    /**
     * 获取文件名称规则设置
     * @param type
     * @return
     */
    List<NameRuleDTO> getNameRule(List<Integer> type);

    /**
     * 获取目录/文件属性设置
     * @param id
     * @return
     */
    List<String> getPropertySetting(Long id);

    /**
     * 获取模板详情
     * @param id 文件包规则模板ID
     * @param nodePath 节点路径
     * @return
     */
    ModelNodeDTO getModelNodeDetail(Long id, String nodePath);

    /**
     * 复制抽象节点
     * @param dto
     * @return
     */
    String copyModelNode(ModelNodeCopyDTO dto);

    /**
     * 添加模板文件节点定义
     * @param dto
     * @return
     */
    String addModelFileNode(ModelFileNodeCreateDTO dto);
    /**
     * 保存模板文件节点定义
     * @param dto
     * @return
     */
    String updateModelFileNode(ModelFileNodeEditDTO dto);

    /**
     * 添加模板文件夹节点定义
     *
     * @param dto
     * @return
     */
    String addModelFolderNode(ModelFolderNodeCreateDTO dto);

    /**
     * 保存模板文件夹节点定义
     *
     * @param dto
     * @return
     */
    String updateModelFolderNode(ModelFolderNodeEditDTO dto);

    /**
     * 保存模板压缩包节点定义
     *
     * @param dto
     * @return
     */
    String addOrUpdateModelCompactPackageNode(ModelCompactPackageNodeCreateDTO dto);

    /**
     * 删除文件包规则模板节点
     * @param id 文件包规则模板ID
     * @param nodePath 节点路径
     */
    void deleteModelNode(Long id, String nodePath);

    /**
     * 设置关键节点
     * @param id
     * @param nodePath 节点路径
     */
    void setModelKey(Long id, String nodePath);

    /**
     * 检测js
     * @return
     */
    String checkNameRuleJs(NameRuleJsCheckDTO dto);
}
