/*
 * Manages file structure models. Each model is a database row whose object column holds a
 * serialized tree: a DataPackage root with DataFolder, DataFile and DataCompactPackage
 * descendants. Most node edits follow one cycle. The row is loaded by id and its object is parsed
 * with DatumDataModelUtil.parseDataModel. getDataNodeByPath finds a node by path, the in-memory
 * tree is changed, and convertToString writes the whole tree back before the row is updated. Reads
 * parse the same way and map nodes to DTOs through the convert methods and getModelChildren. Other
 * entry points import or export the stored text, build a model from a real folder, scan a folder
 * against a model, and list property and name-rule dictionaries.
 */
package com.garralin.adf.dms.config.service.impl;

import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.common.util.DownloadUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dao.DmFileModelDao;
import com.garralin.adf.dms.config.dao.DmFilePropertyDao;
import com.garralin.adf.dms.config.dto.dict.DmDictValueDTO;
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
import com.garralin.adf.dms.config.dto.filepackage.model.ModelCompactNodeDTO;
import com.garralin.adf.dms.config.dto.filepackage.model.ModelFileNodeDTO;
import com.garralin.adf.dms.config.dto.filepackage.model.ModelFolderNodeDTO;
import com.garralin.adf.dms.config.dto.filepackage.model.ModelNodeDTO;
import com.garralin.adf.dms.config.dto.filepackage.model.ModelPackageNodeDTO;
import com.garralin.adf.dms.config.dto.filepackage.model.NameRuleDTO;
import com.garralin.adf.dms.config.dto.filepackage.model.NameRuleJsCheckDTO;
import com.garralin.adf.dms.config.dto.filepackage.model.RealFileModelNodeDTO;
import com.garralin.adf.dms.config.dto.filepackage.model.ScanResultDTO;
import com.garralin.adf.dms.config.entity.DmFileModel;
import com.garralin.adf.dms.config.entity.DmFileProperty;
import com.garralin.adf.dms.config.filemodel.CustomNameRuler;
import com.garralin.adf.dms.config.filemodel.DataCompactPackage;
import com.garralin.adf.dms.config.filemodel.DataFile;
import com.garralin.adf.dms.config.filemodel.DataFolder;
import com.garralin.adf.dms.config.filemodel.DataPackage;
import com.garralin.adf.dms.config.filemodel.DatumModelDataObject;
import com.garralin.adf.dms.config.filemodel.constant.CustomNameRulerTypeEnum;
import com.garralin.adf.dms.config.filemodel.constant.DataFileNameRulerEnum;
import com.garralin.adf.dms.config.filemodel.constant.DataFolderNameRulerEnum;
import com.garralin.adf.dms.config.filemodel.constant.FileModelNodeTypeEnum;
import com.garralin.adf.dms.config.filemodel.constant.ModelNameRulerEnum;
import com.garralin.adf.dms.config.filemodel.event.FileModelBeforeDeleteEvent;
import com.garralin.adf.dms.config.filemodel.util.DataInstanceUtil;
import com.garralin.adf.dms.config.filemodel.util.DatumDataModelUtil;
import com.garralin.adf.dms.config.filemodel.util.FileModelFromFolderUtil;
import com.garralin.adf.dms.config.service.DictionaryService;
import com.garralin.adf.dms.config.service.FileModelService;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.adf.gis.fs.directory.DirectoryFileStorage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.web.multipart.MultipartFile;

/**
 * @description：结构模型-服务层接口实现类
 */
@Service
public class FileModelServiceImpl implements FileModelService {

    private final static Logger log = LoggerFactory.getLogger(FileModelServiceImpl.class);

    @Resource
    private DmFileModelDao dmFileModelDao;

    @Resource
    private DictionaryService dictionaryService;

    @Resource
    private DmFilePropertyDao dmFilePropertyDao;

    /**
     * Used only by delete, to announce that a model is about to be removed before its row goes.
     */
    private final ApplicationEventPublisher applicationEventPublisher;

    public FileModelServiceImpl(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * @return 结构模型列表
     * @description 获取结构模型列表
     */
    @Override
    public List<FileModelDTO> list(String keyword) {
        // Passes a null category to the two-argument form, so the DAO query decides what a missing
        // category means.
        return list(keyword, null);
    }

    /**
     * @return 结构模型列表
     * @description 获取结构模型列表
     */
    @Override
    public List<FileModelDTO> list(String keyword, String category) {
        // Rows are mapped one by one through convertFileModel, which reads only row columns, so
        // listing never parses the stored object tree.
        List<DmFileModel> allFileModel = dmFileModelDao.queryByKeywordAndCategory(keyword, category);

        List<FileModelDTO> result = new ArrayList<>();
        allFileModel.forEach(model -> {
            result.add(convertFileModel(model));
        });
        return result;
    }

    /**
     * @param modelId 结构模型id
     * @return 结构模型信息
     * @description 获取文件结构模型详情
     */
    @Override
    public FileModelDTO getFileModelDetail(Long modelId) {
        // Spring's Assert.notNull throws IllegalArgumentException with this message when no row
        // has the id; the same guard opens most methods below.
        DmFileModel model = dmFileModelDao.selectByPrimaryKey(modelId);
        Assert.notNull(model, "文件结构模型不存在！");
        return convertFileModelDetail(model);
    }

    /**
     * @param modelId 结构模型id
     * @return 结构模型对象
     * @description 获取文件结构模型对象
     */
    @Override
    public DataPackage getDataPackage(Long modelId) {
        DmFileModel model = dmFileModelDao.selectByPrimaryKey(modelId);
        Assert.notNull(model, "文件结构模型不存在！");

        DatumModelDataObject modelDataObject = DatumDataModelUtil.parseDataModel(model);
        // The cast assumes the parsed root is a DataPackage; any other root type fails here with
        // ClassCastException. scanFile relies on this method to get a package it can scan.
        return (DataPackage) modelDataObject;
    }

    /**
     * @param file 结构模板XML配置文件
     * @param name 结构模板名称
     * @return 结构模板id
     * @description 导入文件结构模板XML配置文件
     */
    @Override
    public Long importXml(MultipartFile file, String name) {
        // Delegates with a null category, which is stored as is on the new row.
        return importXml(file, name, null);
    }


    /**
     * @param file 结构模板XML配置文件
     * @param name 结构模板名称
     * @return 结构模板id
     * @description 导入文件结构模板XML配置文件
     */
    @Override
    public Long importXml(MultipartFile file, String name, String category) {
        // The name is checked before the upload is read, so a duplicate name is rejected even when
        // the file itself is valid.
        Assert.isNull(dmFileModelDao.queryByName(name), "名称重复");

        DmFileModel dataModel = new DmFileModel();
        dataModel.setName(name);
        dataModel.setCategory(category);
        // The new row is stored with object type id 2, as addFileModel also does.
        dataModel.setObjectTypeId((short) 2);
        try {
            byte[] bytes = file.getBytes();
            // The bytes are decoded as UTF-8 whatever encoding the XML text may declare.
            String xmlFile = new String(bytes, StandardCharsets.UTF_8);
            dataModel.setObject(xmlFile);
            // Parsing here serves as validation and as the source of the key flag and description.
            // The row's object column keeps the raw uploaded text, not a re-serialized form.
            DatumModelDataObject modelDataObject = DatumDataModelUtil.parseDataModel(dataModel);
            DataPackage dataPackage = (DataPackage) modelDataObject;
            dataModel.setModelKey(dataPackage.getIsDataKey() ? ConstantsValue.TRUE_VALUE.shortValue() : ConstantsValue.FALSE_VALUE.shortValue());
            dataModel.setDesc(dataPackage.getDescription());
        } catch (Exception e) {
            // Any failure, including a non-DataPackage root failing the cast, is replaced by one
            // generic message and only the original message is logged. Because insert comes after
            // this block, a bad upload stores nothing.
            log.error(e.getMessage());
            throw new RuntimeException("结构模型文件解析失败！");
        }
        // The id is read from the entity after insert, so the DAO's insert must fill in the
        // generated key.
        dmFileModelDao.insert(dataModel);
        return dataModel.getId();
    }

    /**
     * @param modelId 结构模型id
     * @description 下载文件结构模型XML配置文件
     */
    @Override
    public void exportXml(Long modelId) {
        DmFileModel model = dmFileModelDao.selectByPrimaryKey(modelId);
        Assert.notNull(model, "文件结构模型不存在！");

        // The stored text is sent unchanged under the model name plus ".xml", so the download is
        // exactly what import or the last save wrote.
        String xmlFileContent = model.getObject();
        DownloadUtil.downloadToFile(model.getName() + ".xml", xmlFileContent);
    }

    /**
     * @param createDTO 文件结构模型创建json对象
     * @return modelId 结构模型id
     * @description 创建文件结构模型
     */
    @Override
    public Long addFileModel(FileModelCreateDTO createDTO) {
        // A duplicate name throws here, before anything is built or inserted.
        Assert.isNull(dmFileModelDao.queryByName(createDTO.getName()), "名称已存在！");
        DmFileModel dataModel = new DmFileModel();
        dataModel.setName(createDTO.getName());
        dataModel.setObjectTypeId((short) 2);
        // A new model is always flagged as a key model, both in this row column and through
        // setIsDataKey on the package below.
        dataModel.setModelKey(ConstantsValue.TRUE_VALUE.shortValue());
        dataModel.setDesc(createDTO.getDesc());
        dataModel.setCategory(createDTO.getCategory());

        // The new tree is a bare DataPackage root with no children; nodes are added later through
        // the add methods.
        DataPackage dataPackage = new DataPackage();
        dataPackage.setName(createDTO.getName());
        dataPackage.setDescription(createDTO.getDesc());
        dataPackage.setIsDataKey(true);
        dataPackage.setDataNameRuler(ModelNameRulerEnum.getByValue(createDTO.getModelNameRuler()));

        // The serialized package becomes the row's object column, the same form that
        // parseDataModel reads back in every other method.
        String modelString = DatumDataModelUtil.convertToString(dataPackage);
        dataModel.setObject(modelString);
        dmFileModelDao.insert(dataModel);
        return dataModel.getId();
    }

    /**
     * @param editDTO 编辑上传信息实体对象
     * @description 编辑文件结构模型基础信息
     */
    @Override
    public void updateFileModel(FileModelEditDTO editDTO) {
        DmFileModel model = dmFileModelDao.selectByPrimaryKey(editDTO.getModelId());
        Assert.notNull(model, "文件结构模型不存在！");

        // Uniqueness is checked only when the name actually changes, so saving a model under its
        // own name does not collide with itself.
        if (!model.getName().equals(editDTO.getName())) {
            Assert.isNull(dmFileModelDao.queryByName(editDTO.getName()), "名称已存在！");
        }

        // The new name goes both into the row and into the root of the serialized tree below,
        // keeping the two in step.
        model.setName(editDTO.getName());

        DatumModelDataObject modelDataObject = DatumDataModelUtil.parseDataModel(model);
        DataPackage dataPackage = (DataPackage) modelDataObject;
        dataPackage.setName(editDTO.getName());
        // A null DTO field means keep the current value: the name ruler and description are only
        // overwritten when supplied, while the name is always replaced.
        if (editDTO.getModelNameRuler() != null) {
            dataPackage.setDataNameRuler(ModelNameRulerEnum.getByValue(editDTO.getModelNameRuler()));
        }
        if (editDTO.getDesc() != null) {
            model.setDesc(editDTO.getDesc());
            dataPackage.setDescription(editDTO.getDesc());
        }

        // The whole tree is re-serialized so the root's new name and ruler reach the stored
        // object.
        model.setObject(DatumDataModelUtil.convertToString(dataPackage));
        dmFileModelDao.updateByPrimaryKey(model);

    }

    /**
     * @param modelId 结构模型id
     * @description 删除文件结构模型
     */
    @Override
    public void delete(Long modelId) {
        // The event is published before the row is deleted. With Spring's default synchronous
        // dispatch, listeners still find the model in place, and an exception thrown by a listener
        // stops the delete from running.
        applicationEventPublisher.publishEvent(new FileModelBeforeDeleteEvent(
                this, modelId
        ));
        dmFileModelDao.deleteByPrimaryKey(modelId);
    }

    /**
     * @param modelId 结构模型id
     * @param dirPath 文件夹路径
     * @return 结构模型根对象
     * @description 将文件夹转换为文档结构模型DTO对象
     */
    @Override
    public RealFileModelNodeDTO creatFileModelFromFolder(Long modelId, String dirPath) {
        String packageName = "新建数据模型";
        // A null id becomes -1 for the lookup. When no row matches, the tree root keeps the
        // default name; otherwise it takes the stored model's name. The substituted id is also
        // passed on to loadPackageTree.
        modelId = modelId == null ? -1L : modelId;
        DmFileModel model = dmFileModelDao.selectByPrimaryKey(modelId);
        if (model != null) {
            packageName = model.getName();
        }

        // The storage is rooted at dirPath, and getFile(dirPath) then returns the fileset for that
        // folder itself.
        IFileStorage fileStorage = new DirectoryFileStorage(dirPath, null, null);
        IFileset fileset = fileStorage.getFile(dirPath);
        // The format list may be empty; getFileFormats never throws.
        List<DmDictValueDTO> fileFormats = getFileFormats();
        RealFileModelNodeDTO result = FileModelFromFolderUtil.loadPackageTree(modelId, fileset, packageName, fileFormats);
        // Category is carried over only from an existing model; for a new tree it stays as
        // loadPackageTree left it.
        if (model != null) {
            result.setCategory(model.getCategory());
        }
        return result;
    }

    /**
     * Same flow as the path overload, but it takes an already opened fileset and so skips building
     * a DirectoryFileStorage.
     */
    @Override
    public RealFileModelNodeDTO creatFileModelFromFolder(Long modelId, IFileset dirFileset) {
        String packageName = "新建数据模型";
        modelId = modelId == null ? -1L : modelId;
        DmFileModel model = dmFileModelDao.selectByPrimaryKey(modelId);
        if (model != null) {
            packageName = model.getName();
        }
        List<DmDictValueDTO> fileFormats = getFileFormats();
        RealFileModelNodeDTO result = FileModelFromFolderUtil.loadPackageTree(modelId, dirFileset, packageName, fileFormats);
        if (model != null) {
            result.setCategory(model.getCategory());
        }
        return result;
    }

    /**
     * Returns the children of the format dictionary as the known file formats. Any failure, a
     * missing tree or a null child list yields an empty list instead of an exception, so folder
     * conversion still runs without format hints.
     */
    private List<DmDictValueDTO> getFileFormats() {
        List<DmDictValueDTO> fileFormats = new ArrayList<>();
        try {
            DmDictValueDTO dictValueDTO = dictionaryService.getDictionaryTree(FileModelFromFolderUtil.DataFormDicKey);
            if (dictValueDTO != null && dictValueDTO.getChildren() != null) {
                fileFormats = dictValueDTO.getChildren();
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return fileFormats;
    }


    /**
     * @param modelNodeDTO 转换后得到的结构模型根对象
     * @description 智能建模中--保存当前文件夹结构为文件模型
     */
    @Override
    public void saveFileModel(RealFileModelNodeDTO modelNodeDTO) {
        // The DTO tree becomes a DataPackage first. The row is looked up afterwards, with a null
        // id mapped to -1, so it finds no row unless one has that id.
        DataPackage dataPackage = FileModelFromFolderUtil.getPackage(modelNodeDTO);

        Long modelId = modelNodeDTO.getModelId() == null ? -1L : modelNodeDTO.getModelId();

        DmFileModel model = dmFileModelDao.selectByPrimaryKey(modelId);
        boolean isUpdate = false;
        // No row means insert: the fresh entity takes the DTO's category, and its id stays unset
        // until insert.
        if (model == null) {
            model = new DmFileModel();
            model.setCategory(modelNodeDTO.getCategory());
            // 新建模型时，nameRuler默认为主数据文件名
            dataPackage.setDataNameRuler(ModelNameRulerEnum.MainDataFile);
        } else {
            // The stored tree is parsed only to copy its ruler and description onto the new
            // package. Its nodes are discarded and replaced wholesale by the DTO tree.
            DatumModelDataObject modelDataObject = DatumDataModelUtil.parseDataModel(model);
            DataPackage originPackage = (DataPackage) modelDataObject;
            // 更新模型需要保持nameRuler和description不变
            dataPackage.setDescription(originPackage.getDescription());
            dataPackage.setDataNameRuler(originPackage.getDataNameRuler());
            isUpdate = true;
        }

        // Name and key flag come from the DTO root in both branches. On update, the row's category
        // and description columns stay as stored.
        model.setName(modelNodeDTO.getNodeName());
        model.setModelKey(modelNodeDTO.getModelKey() ? ConstantsValue.TRUE_VALUE.shortValue() : ConstantsValue.FALSE_VALUE.shortValue());

        model.setObject(DatumDataModelUtil.convertToString(dataPackage));
        // The flag set in the branches above chooses between update and insert, so an existing
        // model is overwritten in place rather than duplicated.
        if (isUpdate) {
            dmFileModelDao.updateByPrimaryKey(model);
        } else {
            dmFileModelDao.insert(model);
        }
    }

    /**
     * @param modelId           结构模型id
     * @param dirPath           文件夹路径
     * @param needScanInvalidData 是否需要扫描无效数据
     * @return 扫描结果
     * @description 根据文件结构模型的定义扫描标准文件夹，返回扫描结果
     */
    @Override
    public ScanResultDTO scanFile(Long modelId, String dirPath, Boolean needScanInvalidData) {
        // getDataPackage throws when the model id has no row, before any storage is opened.
        DataPackage dataPackage = getDataPackage(modelId);
        IFileStorage fileStorage = new DirectoryFileStorage(dirPath, null, null);
        IFileset fileset = fileStorage.getFile(dirPath);
        // The finally block disposes the archive environment whether scanFile returns or throws.
        // The package is parsed fresh for each call, so disposing it touches no other caller's
        // state.
        try {
            return dataPackage.scanFile(fileset, needScanInvalidData);
        } finally {
            dataPackage.getArchiveEnvironment().dispose();
        }
    }

    @Override
    public ScanResultDTO scanFile(Long modelId, IFileset dirFileset, Boolean needScanInvalidData) {
        // Same scan as the path overload, on a fileset the caller already holds; the archive
        // environment is still disposed in finally.
        DataPackage dataPackage = getDataPackage(modelId);
        try {
            return dataPackage.scanFile(dirFileset, needScanInvalidData);
        } finally {
            dataPackage.getArchiveEnvironment().dispose();
        }
    }

    /**
     * @param nodeTypes 节点类型
     * @return 属性Key列表
     * @description 获取文档结构模型对象节点类型属性Key字典
     */
    @Override
    public List<FilePropertyDTO> getFileProperty(List<Integer> nodeTypes) {
        // All property rows are loaded and filtered in memory. A null or empty nodeTypes list
        // skips the filter and returns every row.
        List<DmFileProperty> allFileProperty = dmFilePropertyDao.selectAll();
        if (nodeTypes != null && nodeTypes.size() > 0) {
            allFileProperty = ListUtil.findAll(allFileProperty, f -> nodeTypes.contains(f.getObjectType()));
        }

        List<FilePropertyDTO> result = new ArrayList<>();
        allFileProperty.forEach(item -> {
            FilePropertyDTO dto = new FilePropertyDTO();
            dto.setName(item.getName());
            dto.setNodeType(item.getObjectType());
            dto.setKey(item.getKey());
            // Necessary and unique are true only when the stored short equals TRUE_VALUE; null or
            // any other value maps to false.
            dto.setNecessary(item.getNecessary() != null && item.getNecessary().equals(ConstantsValue.TRUE_VALUE.shortValue()));
            dto.setUnique(item.getUnique() != null && item.getUnique().equals(ConstantsValue.TRUE_VALUE.shortValue()));
            result.add(dto);
        });
        return result;
    }

    /**
     * @param nodeTypes 节点类型
     * @return 名称规则参数列表
     * @description 获取文档结构模型对象节点类型命名规则字典
     */
    @Override
    public List<NameRuleDTO> getNameRule(List<Integer> nodeTypes) {
        // The list is built in four groups: file rules tagged as DataFile, folder rules tagged as
        // DataFolder, the same folder rules again tagged as CompactPackage, and model rules tagged
        // as DataPackage.
        List<NameRuleDTO> allNameRule = new ArrayList<>();
        for (DataFileNameRulerEnum dataNameRulerEnum : DataFileNameRulerEnum.values()) {
            allNameRule.add(
                    new NameRuleDTO(
                            dataNameRulerEnum.getValue(),
                            dataNameRulerEnum.getDesc(),
                            FileModelNodeTypeEnum.DataFile.getValue()
                    )
            );
        }
        for (DataFolderNameRulerEnum dataNameRulerEnum : DataFolderNameRulerEnum.values()) {
            allNameRule.add(
                    new NameRuleDTO(
                            dataNameRulerEnum.getValue(),
                            dataNameRulerEnum.getDesc(),
                            FileModelNodeTypeEnum.DataFolder.getValue()
                    )
            );
        }
        // Compact packages offer exactly the folder naming rules, matching the
        // DataFolderNameRulerEnum lookup in addOrUpdateModelCompactPackageNode.
        for (DataFolderNameRulerEnum dataNameRulerEnum : DataFolderNameRulerEnum.values()) {
            allNameRule.add(
                    new NameRuleDTO(
                            dataNameRulerEnum.getValue(),
                            dataNameRulerEnum.getDesc(),
                            FileModelNodeTypeEnum.CompactPackage.getValue()
                    )
            );
        }

        for (ModelNameRulerEnum dataNameRulerEnum : ModelNameRulerEnum.values()) {
            allNameRule.add(
                    new NameRuleDTO(
                            dataNameRulerEnum.getValue(),
                            dataNameRulerEnum.getDesc(),
                            FileModelNodeTypeEnum.DataPackage.getValue()
                    )
            );
        }


        // Filtering happens after all groups are built. For example, nodeTypes holding only
        // DataFile's value keeps just the first group, and null or empty keeps all four.
        if (nodeTypes != null && nodeTypes.size() > 0) {
            allNameRule = ListUtil.findAll(allNameRule, f -> nodeTypes.contains(f.getNodeType()));
        }
        return allNameRule;
    }

    /**
     * @param modelId 结构模型id
     * @return 属性详情
     * @description 获取文档结构模型主数据对象属性设置详情
     */
    @Override
    public List<String> getPropertySetting(Long modelId) {
        DmFileModel model = dmFileModelDao.selectByPrimaryKey(modelId);
        Assert.notNull(model, "文件结构模型不存在！");

        DatumModelDataObject modelDataObject = DatumDataModelUtil.parseDataModel(model);
        DataPackage dataPackage = (DataPackage) modelDataObject;

        List<String> strings = new ArrayList<>();
        // When selectByType(0) returns no rows, the method returns an empty list, without even the
        // data-key line.
        List<DmFileProperty> properties = dmFilePropertyDao.selectByType(0);
        if (properties != null && properties.size() > 0) {
            String tmp = "";

            // The key label is "<未指定>" when the package has no key object, the bare name when the
            // key object has no parent, and its full path otherwise.
            DatumModelDataObject main = dataPackage.getDataKeyObject();
            if (main == null) {
                tmp = "<未指定>";
            } else if (main.getParentObject() == null) {
                tmp = main.getName();
            } else {
                tmp = main.getPath();
            }
            strings.add(String.format("主数据标识： %s", tmp));

            // One line per property: the property name, then the comma-joined paths of the files
            // that carry that property key.
            for (DmFileProperty property : properties) {
                strings.add(String.format("%s： %s", property.getName(),
                        getSpecificDataFileName(dataPackage, property.getKey())
                ));
            }
        }
        return strings;
    }


    /**
     * @param modelId  结构模型id
     * @param nodePath 节点路径
     * @return 模型节点详情
     * @description 获取结构模型节点详情信息
     */
    @Override
    public ModelNodeDTO getModelNodeDetail(Long modelId, String nodePath) {
        DmFileModel model = dmFileModelDao.selectByPrimaryKey(modelId);
        Assert.notNull(model, "文件结构模型不存在！");

        DatumModelDataObject modelDataObject = DatumDataModelUtil.parseDataModel(model);
        DataPackage dataPackage = (DataPackage) modelDataObject;

        // 请求的是模型信息
        if (modelDataObject.getPath().equals(nodePath)) {
            // The tree is a throwaway parse that is never saved, so clearing children limits the
            // reply to this one node without touching stored data.
            modelDataObject.setChildren(new ArrayList<>());
            ModelPackageNodeDTO packageNode = new ModelPackageNodeDTO();
            packageNode.setNodeName(dataPackage.getName());
            packageNode.setModelKey(dataPackage.getIsDataKey());
            packageNode.setNodeType(dataPackage.getNodeType());
            packageNode.setNodePath(dataPackage.getPath());
            if (dataPackage.getDataNameRuler() != null) {
                packageNode.setModelNameRuler(dataPackage.getDataNameRuler().getValue());
            }
            return packageNode;
        }

        // 非模型
        DatumModelDataObject node = getDataNodeByPath(modelDataObject, nodePath);
        if (node != null) {
            node.setChildren(new ArrayList<>());
            // A DataPackage or unknown node type falls to default; like a path that matches
            // nothing, it ends at the exception after the switch.
            FileModelNodeTypeEnum nodeType = FileModelNodeTypeEnum.getByValue(node.getNodeType());
            switch (nodeType) {
                case DataFile:
                    return convertFileNodeDTO((DataFile) node);
                case DataFolder:
                    return convertFolderNodeDTO((DataFolder) node);
                case CompactPackage:
                    return convertCompactNodeDTO((DataCompactPackage) node);
                default:
                    break;
            }
        }
        throw new RuntimeException("模型节点不存在！");
    }


    /**
     * @param copyDTO 待复制数据模型的信息
     * @return 复制后节点的路径
     * @description 结构模型树形节点-复制
     */
    @Override
    public String copyModelNode(ModelNodeCopyDTO copyDTO) {
        // 获取源模型及相应的datumModdataobject对象
        DmFileModel sourceModel = dmFileModelDao.selectByPrimaryKey(copyDTO.getSourceModelId());
        Assert.notNull(sourceModel, "复制失败-源文件结构模型不存在！");
        DatumModelDataObject sourceModelDataObject = DatumDataModelUtil.parseDataModel(sourceModel);

        // 复制的是模型
        if (StringUtil.isEmptyOrWhiteSpace(copyDTO.getSourceNodePath()) && copyDTO.getTargetModelId() == null) {
            // 置空主键，插入时生成新主键；名称追加副本后缀直至不重名
            sourceModel.setId(null);
            // For a source named "A", the loop tries "A-副本", then "A-副本(1)", "A-副本(2)" and so on
            // until queryByName finds no row.
            String name = sourceModel.getName() + "-副本";
            int index = 0;
            while (dmFileModelDao.queryByName(name) != null) {
                index++;
                name = String.format("%s-副本(%d)", sourceModel.getName(), index);
            }

            sourceModel.setName(name);
            // The source entity itself is inserted after its id is cleared, so the copy keeps
            // every other column, including the serialized tree, category and key flag. The return
            // value is the new id, not a node path.
            dmFileModelDao.insert(sourceModel);
            return sourceModel.getId().toString();
        }

        // 获取源节点的详细信息
        DatumModelDataObject sourceNode = getDataNodeByPath(sourceModelDataObject, copyDTO.getSourceNodePath());
        Assert.notNull(sourceNode, "复制失败-源节点不存在！");
        DatumModelDataObject sourceDataKeyNode = sourceNode.getDataKeyNode();

        // 获取目标模型及相应的datumModdataobject对象
        DmFileModel targetModel = dmFileModelDao.selectByPrimaryKey(copyDTO.getTargetModelId());
        Assert.notNull(targetModel, "复制失败-目标文件结构模型不存在！");
        DatumModelDataObject targetModelDataObject = DatumDataModelUtil.parseDataModel(targetModel);

        // 获取目标节点的信息
        DatumModelDataObject targetNode = getDataNodeByPath(targetModelDataObject, copyDTO.getFatherNodePath());
        Assert.notNull(targetNode, "复制失败-目标父节点不存在！");
        // File nodes cannot hold children, so a file-type target parent is refused.
        if (targetNode.getNodeType() == FileModelNodeTypeEnum.DataFile.getValue()) {
            throw new RuntimeException("目标节点不能为文件类型节点！");
        }
        // 判断目标文件同级有无相同节点名
        DatumModelDataObject sameNameNode = ListUtil.find(targetNode.getChildren(), f -> f.getName().equals(sourceNode.getName()));
        Assert.isNull(sameNameNode, "存在同名节点");


        // When the target tree already has a data key and the copied node reports one too, that
        // flag is cleared, so the target keeps its existing key.
        if (targetModelDataObject.getDataKeyNode() != null && sourceDataKeyNode != null) {
            // 如果当前目标树种存在数据标识结点
            sourceDataKeyNode.setIsDataKey(false);
        }
        // The path returned below is read after the node is linked to its new parent in the target
        // tree.
        sourceNode.setParentObject(targetNode);
        targetNode.getChildren().add(sourceNode);
        targetModel.setObject(DatumDataModelUtil.convertToString(targetModelDataObject));
        // Only the target row is written; nothing about the source row changes here.
        dmFileModelDao.updateByPrimaryKey(targetModel);

        return sourceNode.getPath();
    }


    /**
     * @param createDTO 常规文件形状结点
     * @return 节点路径
     * @description 结构文件-添加常规文件节点
     */
    @Override
    public String addModelFileNode(ModelFileNodeCreateDTO createDTO) {
        DmFileModel model = dmFileModelDao.selectByPrimaryKey(createDTO.getModelId());
        Assert.notNull(model, "文件结构模型不存在！");

        DatumModelDataObject modelDataObject = DatumDataModelUtil.parseDataModel(model);
        DatumModelDataObject fatherNode = getDataNodeByPath(modelDataObject, createDTO.getFatherNodePath());
        Assert.notNull(fatherNode, "父节点不存在！");
        // The name is checked after the parent lookup, so a missing parent is reported first.
        Assert.notNull(createDTO.getNodeName(), "节点名称不能为空！");

        DataFile dataFile = new DataFile();
        // 判断同类型下有无相同节点名
        DatumModelDataObject sameNameNode = ListUtil.find(fatherNode.getChildren(), f -> f.getName().equals(createDTO.getNodeName()));
        Assert.isNull(sameNameNode, "存在同名节点");
        dataFile.setName(createDTO.getNodeName());
        dataFile.setDescription(createDTO.getRemark());
        dataFile.setDataFormat(createDTO.getFormat());
        dataFile.setFileExtension(createDTO.getFileExtension());
        dataFile.setProperties(createDTO.getPropertyKeys());
        // Enums are looked up from the DTO's numeric values, and a fresh CustomNameRuler is built
        // from the rule content type and string.
        dataFile.setFileNameRuler(DataFileNameRulerEnum.getByValue(createDTO.getNameRule()));
        CustomNameRuler customNameRuler = new CustomNameRuler();
        customNameRuler.setType(
                CustomNameRulerTypeEnum.getByValue(createDTO.getRuleContentType())
        );
        customNameRuler.setCustomString(createDTO.getRuleContent());
        dataFile.setCustomNameRuler(customNameRuler);

        dataFile.setNecessary(createDTO.getNecessary());

        // Both links are set, the parent on the child and the child in the parent's list, so the
        // tree is consistent in both directions before it is serialized.
        dataFile.setParentObject(fatherNode);
        fatherNode.getChildren().add(dataFile);

        // Each node edit rewrites the model's entire serialized tree into the row, not just the
        // changed node.
        model.setObject(DatumDataModelUtil.convertToString(modelDataObject));
        dmFileModelDao.updateByPrimaryKey(model);

        return dataFile.getPath();
    }


    /**
     * @param editDTO 常规文件形状结点
     * @return 节点路径
     * @description 结构文件-编辑常规文件节点
     */
    @Override
    public String updateModelFileNode(ModelFileNodeEditDTO editDTO) {
        DmFileModel model = dmFileModelDao.selectByPrimaryKey(editDTO.getModelId());
        Assert.notNull(model, "文件结构模型不存在！");
        Assert.notNull(editDTO.getNodeName(), "节点名称不能为空！");

        DatumModelDataObject modelDataObject = DatumDataModelUtil.parseDataModel(model);
        DatumModelDataObject node = getDataNodeByPath(modelDataObject, editDTO.getNodePath());
        // Casting null yields null, so the assert below still catches a missing node; a path that
        // names a non-file node fails here with ClassCastException.
        DataFile dataFile = (DataFile) node;
        Assert.notNull(dataFile, "节点不存在！");
        // Siblings are checked only when the node is renamed, so keeping its name does not collide
        // with itself.
        if (!dataFile.getName().equals(editDTO.getNodeName())) {
            DatumModelDataObject fatherNode = getDataNodeByPath(modelDataObject, dataFile.getParentObject().getPath());
            Assert.notNull(fatherNode, "父节点不存在！");
            // 判断同类型下有无相同节点名
            DatumModelDataObject sameNameNode = ListUtil.find(fatherNode.getChildren(), f -> f.getName().equals(editDTO.getNodeName()));
            Assert.isNull(sameNameNode, "存在同名节点");
        }

        // Every editable field is overwritten from the DTO, so a null DTO field sets the stored
        // value to null rather than keeping it. The node keeps its place and parent.
        dataFile.setName(editDTO.getNodeName());
        dataFile.setDescription(editDTO.getRemark());
        dataFile.setDataFormat(editDTO.getFormat());
        dataFile.setFileExtension(editDTO.getFileExtension());
        dataFile.setProperties(editDTO.getPropertyKeys());
        dataFile.setFileNameRuler(DataFileNameRulerEnum.getByValue(editDTO.getNameRule()));
        CustomNameRuler customNameRuler = new CustomNameRuler();
        customNameRuler.setType(
                CustomNameRulerTypeEnum.getByValue(editDTO.getRuleContentType())
        );
        customNameRuler.setCustomString(editDTO.getRuleContent());
        // The custom ruler is replaced with a new instance, not edited, so an old type and custom
        // string never survive the edit.
        dataFile.setCustomNameRuler(customNameRuler);

        dataFile.setNecessary(editDTO.getNecessary());

        model.setObject(DatumDataModelUtil.convertToString(modelDataObject));
        dmFileModelDao.updateByPrimaryKey(model);

        return dataFile.getPath();
    }

    /**
     * @param createDTO 普通文件夹节点
     * @return 节点路径
     * @description 结构文件-添加常规文件夹节点
     */
    @Override
    public String addModelFolderNode(ModelFolderNodeCreateDTO createDTO) {
        DmFileModel model = dmFileModelDao.selectByPrimaryKey(createDTO.getModelId());
        Assert.notNull(model, "文件结构模型不存在！");

        DatumModelDataObject modelDataObject = DatumDataModelUtil.parseDataModel(model);
        DatumModelDataObject fatherNode = getDataNodeByPath(modelDataObject, createDTO.getFatherNodePath());
        Assert.notNull(fatherNode, "父节点不存在！");
        Assert.notNull(createDTO.getNodeName(), "节点名称不能为空！");

        DataFolder dataFolder = new DataFolder();
        // 判断同类型下有无相同节点名
        DatumModelDataObject sameNameNode = ListUtil.find(fatherNode.getChildren(), f -> f.getName().equals(createDTO.getNodeName()));
        Assert.isNull(sameNameNode, "存在同名节点");

        dataFolder.setName(createDTO.getNodeName());
        dataFolder.setDescription(createDTO.getRemark());
        dataFolder.setProperties(createDTO.getPropertyKeys());
        dataFolder.setFolderNameRulerType(DataFolderNameRulerEnum.getByValue(createDTO.getNameRule()));
        CustomNameRuler customNameRuler = new CustomNameRuler();
        customNameRuler.setType(
                CustomNameRulerTypeEnum.getByValue(createDTO.getRuleContentType())
        );
        customNameRuler.setCustomString(createDTO.getRuleContent());
        dataFolder.setCustomNameRuler(customNameRuler);
        // containsSubFoldersAndFiles and canBeEmpty are folder-only settings that file nodes do
        // not carry.
        dataFolder.setContainsSubFoldersAndFiles(createDTO.getContainsSubFoldersAndFiles());
        dataFolder.setCanBeEmpty(createDTO.getCanBeEmpty());
        // The parent is set before the node is appended, so the path returned below reflects its
        // place under fatherNode.
        dataFolder.setParentObject(fatherNode);

        fatherNode.getChildren().add(dataFolder);
        model.setObject(DatumDataModelUtil.convertToString(modelDataObject));
        dmFileModelDao.updateByPrimaryKey(model);
        return dataFolder.getPath();
    }


    /**
     * @param editDTO 普通文件夹节点
     * @return 节点路径
     * @description 结构文件-编辑常规文件夹节点
     */
    @Override
    public String updateModelFolderNode(ModelFolderNodeEditDTO editDTO) {
        DmFileModel model = dmFileModelDao.selectByPrimaryKey(editDTO.getModelId());
        Assert.notNull(model, "文件结构模型不存在！");
        Assert.notNull(editDTO.getNodeName(), "节点名称不能为空！");

        DatumModelDataObject modelDataObject = DatumDataModelUtil.parseDataModel(model);
        DatumModelDataObject node = getDataNodeByPath(modelDataObject, editDTO.getNodePath());
        // A path that names a non-folder node fails at this cast with ClassCastException; a
        // missing node becomes null and is caught by the assert.
        DataFolder dataFolder = (DataFolder) node;
        Assert.notNull(dataFolder, "节点不存在！");
        if (!dataFolder.getName().equals(editDTO.getNodeName())) {
            DatumModelDataObject fatherNode = getDataNodeByPath(modelDataObject, dataFolder.getParentObject().getPath());
            Assert.notNull(fatherNode, "父节点不存在！");
            // 判断同类型下有无相同节点名
            DatumModelDataObject sameNameNode = ListUtil.find(fatherNode.getChildren(), f -> f.getName().equals(editDTO.getNodeName()));
            Assert.isNull(sameNameNode, "存在同名节点");
        }

        dataFolder.setName(editDTO.getNodeName());
        dataFolder.setDescription(editDTO.getRemark());
        dataFolder.setProperties(editDTO.getPropertyKeys());
        // As in the file edit, every field, including the naming rule and the two folder flags, is
        // replaced from the DTO.
        dataFolder.setFolderNameRulerType(DataFolderNameRulerEnum.getByValue(editDTO.getNameRule()));
        CustomNameRuler customNameRuler = new CustomNameRuler();
        customNameRuler.setType(
                CustomNameRulerTypeEnum.getByValue(editDTO.getRuleContentType())
        );
        customNameRuler.setCustomString(editDTO.getRuleContent());
        dataFolder.setCustomNameRuler(customNameRuler);
        dataFolder.setContainsSubFoldersAndFiles(editDTO.getContainsSubFoldersAndFiles());
        dataFolder.setCanBeEmpty(editDTO.getCanBeEmpty());

        model.setObject(DatumDataModelUtil.convertToString(modelDataObject));
        dmFileModelDao.updateByPrimaryKey(model);
        return dataFolder.getPath();
    }

    /**
     * @param createDTO 压缩包节点
     * @return 节点路径
     * @description 结构文件-添加或更新压缩包节点
     */
    @Override
    public String addOrUpdateModelCompactPackageNode(ModelCompactPackageNodeCreateDTO createDTO) {
        DmFileModel model = dmFileModelDao.selectByPrimaryKey(createDTO.getModelId());
        Assert.notNull(model, "文件结构模型不存在！");
        Assert.notNull(createDTO.getNodeName(), "节点名称不能为空！");
        Assert.notNull(createDTO.getPackageType(), "压缩包后缀不能为空！");

        DatumModelDataObject modelDataObject = DatumDataModelUtil.parseDataModel(model);
        DataCompactPackage dataCompactPackage = null;
        DatumModelDataObject fatherNode = null;
        boolean isAdd = false;
        // A non-empty nodePath means editing an existing compact package; an empty one means
        // adding a new package under fatherNodePath.
        if (StringUtil.isNotEmpty(createDTO.getNodePath())) {
            DatumModelDataObject node = getDataNodeByPath(modelDataObject, createDTO.getNodePath());
            dataCompactPackage = (DataCompactPackage) node;
            Assert.notNull(dataCompactPackage, "节点不存在！");
            // For an edit, the parent is found again by path, so the setParentObject below links
            // the node to the parent it already had.
            fatherNode = getDataNodeByPath(modelDataObject, dataCompactPackage.getParentObject().getPath());
        } else {
            dataCompactPackage = new DataCompactPackage();
            fatherNode = getDataNodeByPath(modelDataObject, createDTO.getFatherNodePath());
            isAdd = true;
        }

        Assert.notNull(fatherNode, "父节点不存在！");

        // 判断同类型下有无相同节点名
        if (StringUtil.isEmptyOrWhiteSpace(dataCompactPackage.getName()) || !dataCompactPackage.getName().equals(createDTO.getNodeName())) {
            DatumModelDataObject sameNameNode = ListUtil.find(fatherNode.getChildren(), f -> f.getName().equals(createDTO.getNodeName()));
            Assert.isNull(sameNameNode, "存在同名节点");
        }

        dataCompactPackage.setName(createDTO.getNodeName());
        dataCompactPackage.setPackageType(createDTO.getPackageType());
        dataCompactPackage.setDescription(createDTO.getRemark());
        dataCompactPackage.setProperties(createDTO.getPropertyKeys());
        dataCompactPackage.setFolderNameRulerType(DataFolderNameRulerEnum.getByValue(createDTO.getNameRule()));
        CustomNameRuler customNameRuler = new CustomNameRuler();
        customNameRuler.setType(
                CustomNameRulerTypeEnum.getByValue(createDTO.getRuleContentType())
        );
        customNameRuler.setCustomString(createDTO.getRuleContent());
        dataCompactPackage.setCustomNameRuler(customNameRuler);
        dataCompactPackage.setCanBeEmpty(createDTO.getCanBeEmpty());
        dataCompactPackage.setParentObject(fatherNode);

        // Only a new package is appended; an existing one is already in its parent's child list
        // and would otherwise appear twice.
        if (isAdd) {
            fatherNode.getChildren().add(dataCompactPackage);
        }

        model.setObject(DatumDataModelUtil.convertToString(modelDataObject));
        dmFileModelDao.updateByPrimaryKey(model);
        return dataCompactPackage.getPath();
    }

    /**
     * @param modelId  结构模型id
     * @param nodePath 被删除节点路径
     * @description 删除模型节点信息
     */
    @Override
    public void deleteModelNode(Long modelId, String nodePath) {

        DmFileModel model = dmFileModelDao.selectByPrimaryKey(modelId);
        Assert.notNull(model, "文件结构模型不存在！");

        DatumModelDataObject modelDataObject = DatumDataModelUtil.parseDataModel(model);
        DatumModelDataObject node = getDataNodeByPath(modelDataObject, nodePath);
        Assert.notNull(node, "节点不存在！");

        // The parent is found by the node's parent path. Removing the node from its children drops
        // the node and its whole subtree from the serialized tree.
        DatumModelDataObject fatherNode = getDataNodeByPath(modelDataObject, node.getParentObject().getPath());
        Assert.notNull(fatherNode, "父节点不存在！");

        fatherNode.getChildren().remove(node);

        model.setObject(DatumDataModelUtil.convertToString(modelDataObject));
        dmFileModelDao.updateByPrimaryKey(model);
    }

    /**
     * @param modelId  结构模型id
     * @param nodePath 节点路径
     * @description 将当前结构模型树形节点设置为模型标识
     */
    @Override
    public void setModelKey(Long modelId, String nodePath) {
        DmFileModel model = dmFileModelDao.selectByPrimaryKey(modelId);
        Assert.notNull(model, "文件结构模型不存在！");

        DatumModelDataObject modelDataObject = DatumDataModelUtil.parseDataModel(model);
        // The private overload resets the key flag on every node of the parsed tree before the
        // whole tree is saved.
        setModelKey(modelDataObject, nodePath);
        model.setObject(DatumDataModelUtil.convertToString(modelDataObject));
        dmFileModelDao.updateByPrimaryKey(model);
    }


    /**
     * @param checkDTO 待检查数据
     * @return 检查结果
     * @description 基于JavaScript规则校验纠正名命名规则
     */
    @Override
    public String checkNameRuleJs(NameRuleJsCheckDTO checkDTO) {
        // Delegates entirely to DataInstanceUtil; nothing is read from or written to the database.
        return DataInstanceUtil.checkNameRuleJs(checkDTO);
    }


    private FileModelDTO convertFileModel(DmFileModel dmFileModel) {
        FileModelDTO dto = new FileModelDTO();
        dto.setModelId(dmFileModel.getId());
        // modelKey is true only when the column equals TRUE_VALUE; null or any other value maps to
        // false.
        dto.setModelKey(dmFileModel.getModelKey() != null && dmFileModel.getModelKey().equals(ConstantsValue.TRUE_VALUE.shortValue()));
        dto.setName(dmFileModel.getName());
        dto.setDesc(dmFileModel.getDesc());
        dto.setCategory(dmFileModel.getCategory());
        return dto;
    }

    private FileModelDTO convertFileModelDetail(DmFileModel dmFileModel) {
        FileModelDTO dto = convertFileModel(dmFileModel);

        // The MainDataFile value is a default that is overwritten below when the stored package
        // has a ruler of its own.
        dto.setModelNameRuler(ModelNameRulerEnum.MainDataFile.getValue());
        DatumModelDataObject modelDataObject = DatumDataModelUtil.parseDataModel(dmFileModel);
        DataPackage dataPackage = (DataPackage) modelDataObject;
        if (dataPackage.getDataNameRuler() != null) {
            dto.setModelNameRuler(dataPackage.getDataNameRuler().getValue());
        }


        ModelPackageNodeDTO packageNode = new ModelPackageNodeDTO();
        packageNode.setNodeName(dataPackage.getName());
        packageNode.setModelKey(dataPackage.getIsDataKey());
        packageNode.setNodeType(dataPackage.getNodeType());
        packageNode.setNodePath(dataPackage.getPath());
        // The root DTO carries the full subtree, built recursively by getModelChildren, unlike
        // getModelNodeDetail, which returns one node.
        packageNode.setChildren(getModelChildren(dataPackage));
        if (dataPackage.getDataNameRuler() != null) {
            packageNode.setModelNameRuler(dataPackage.getDataNameRuler().getValue());
        }
        dto.setFileModelNode(packageNode);
        return dto;
    }

    /**
     * Files are leaves; folders and compact packages recurse into their own children. A null child
     * list gives an empty list, and unknown node types are dropped.
     */
    private List<ModelNodeDTO> getModelChildren(DatumModelDataObject modelDataObject) {
        List<DatumModelDataObject> children = modelDataObject.getChildren();

        List<ModelNodeDTO> result = new ArrayList<>();
        if (children == null) {
            return result;
        }
        for (DatumModelDataObject child : children) {
            FileModelNodeTypeEnum nodeType = FileModelNodeTypeEnum.getByValue(child.getNodeType());
            switch (nodeType) {
                case DataFile: {
                    DataFile dataFile = (DataFile) child;
                    ModelFileNodeDTO fileNodeDTO = convertFileNodeDTO(dataFile);
                    result.add(fileNodeDTO);
                    break;
                }
                case DataFolder: {
                    DataFolder dataFolder = (DataFolder) child;
                    ModelFolderNodeDTO folderNodeDTO = convertFolderNodeDTO(dataFolder);
                    folderNodeDTO.setChildren(getModelChildren(dataFolder));
                    result.add(folderNodeDTO);
                    break;

                }
                case CompactPackage: {
                    DataCompactPackage dataCompactPackage = (DataCompactPackage) child;
                    ModelCompactNodeDTO compactNodeDTO = convertCompactNodeDTO(dataCompactPackage);
                    compactNodeDTO.setChildren(getModelChildren(dataCompactPackage));
                    result.add(compactNodeDTO);
                    break;
                }
                default:
                    break;
            }
        }

        return result;
    }


    /**
     * The file name ruler and custom ruler are read without null checks, so both must be present.
     * Nodes built by the add and update methods in this class always carry a custom ruler.
     */
    private ModelFileNodeDTO convertFileNodeDTO(DataFile dataFile) {
        ModelFileNodeDTO fileNodeDTO = new ModelFileNodeDTO();
        fileNodeDTO.setNodeName(dataFile.getName());
        fileNodeDTO.setNodeType(dataFile.getNodeType());
        fileNodeDTO.setModelKey(dataFile.getIsDataKey());
        fileNodeDTO.setNodePath(dataFile.getPath());
        fileNodeDTO.setRemark(dataFile.getDescription());
        fileNodeDTO.setFormat(dataFile.getDataFormat());
        fileNodeDTO.setFileExtension(dataFile.getFileExtension());
        fileNodeDTO.setPropertyKeys(dataFile.getProperties());
        fileNodeDTO.setNameRule(dataFile.getFileNameRuler().getValue());
        fileNodeDTO.setRuleContent(dataFile.getCustomNameRuler().getCustomString());
        fileNodeDTO.setRuleContentType(dataFile.getCustomNameRuler().getType().getValue());
        fileNodeDTO.setNecessary(dataFile.getNecessary());
        return fileNodeDTO;
    }

    /**
     * Same mapping as for files, plus the two folder flags; the folder name ruler and custom ruler
     * must be present.
     */
    private ModelFolderNodeDTO convertFolderNodeDTO(DataFolder dataFolder) {
        ModelFolderNodeDTO folderNodeDTO = new ModelFolderNodeDTO();
        folderNodeDTO.setNodeName(dataFolder.getName());
        folderNodeDTO.setNodeType(dataFolder.getNodeType());
        folderNodeDTO.setModelKey(dataFolder.getIsDataKey());
        folderNodeDTO.setNodePath(dataFolder.getPath());
        folderNodeDTO.setRemark(dataFolder.getDescription());
        folderNodeDTO.setPropertyKeys(dataFolder.getProperties());
        folderNodeDTO.setNameRule(dataFolder.getFolderNameRulerType().getValue());
        folderNodeDTO.setRuleContent(dataFolder.getCustomNameRuler().getCustomString());
        folderNodeDTO.setRuleContentType(dataFolder.getCustomNameRuler().getType().getValue());
        folderNodeDTO.setContainsSubFoldersAndFiles(dataFolder.getContainsSubFoldersAndFiles());
        folderNodeDTO.setCanBeEmpty(dataFolder.getCanBeEmpty());
        return folderNodeDTO;
    }

    /**
     * Compact packages map like folders but add the package type and have no
     * containsSubFoldersAndFiles flag.
     */
    private ModelCompactNodeDTO convertCompactNodeDTO(DataCompactPackage dataCompactPackage) {
        ModelCompactNodeDTO compactNodeDTO = new ModelCompactNodeDTO();
        compactNodeDTO.setNodeName(dataCompactPackage.getName());
        compactNodeDTO.setPackageType(dataCompactPackage.getPackageType());
        compactNodeDTO.setNodeType(dataCompactPackage.getNodeType());
        compactNodeDTO.setModelKey(dataCompactPackage.getIsDataKey());
        compactNodeDTO.setNodePath(dataCompactPackage.getPath());
        compactNodeDTO.setRemark(dataCompactPackage.getDescription());
        compactNodeDTO.setPropertyKeys(dataCompactPackage.getProperties());
        compactNodeDTO.setNameRule(dataCompactPackage.getFolderNameRulerType().getValue());
        compactNodeDTO.setRuleContent(dataCompactPackage.getCustomNameRuler().getCustomString());
        compactNodeDTO.setRuleContentType(dataCompactPackage.getCustomNameRuler().getType().getValue());
        compactNodeDTO.setCanBeEmpty(dataCompactPackage.getCanBeEmpty());
        return compactNodeDTO;
    }


    /**
     * Joins the paths of the files that getSpecificDataFile returns for this key, or yields
     * "<未指定>" when there are none.
     */
    private String getSpecificDataFileName(DataPackage dataPackage, String key) {
        StringBuilder builder = new StringBuilder();
        List<DataFile> files = dataPackage.getSpecificDataFile(key);
        if (files != null && files.size() > 0) {
            for (DataFile file : files) {
                builder.append(file.getPath()).append(", ");
            }
            // The last ", " is cut off; for example, paths "a" and "b" build "a, b, ", which
            // becomes "a, b".
            builder = new StringBuilder(builder.substring(0, builder.length() - 2));
        } else {
            builder = new StringBuilder("<未指定>");
        }
        return builder.toString();
    }

    /**
     * Depth-first search that returns the first match in child order, or null. Every visited
     * node's child list is iterated directly, so it must not be null.
     */
    private DatumModelDataObject getDataNodeByPath(DatumModelDataObject dataObject, String nodePath) {
        // The root comparison ignores letter case.
        if (dataObject.getPath().equalsIgnoreCase(nodePath)) {
            return dataObject;
        }
        for (DatumModelDataObject item : dataObject.getChildren()) {
            // Because the recursive call compares the item's own path ignoring case first, a child
            // whose path differs only in letter case is still returned there; this exact check
            // only returns sooner.
            if (item.getPath().equals(nodePath)) {
                return item;
            } else {
                DatumModelDataObject temp = getDataNodeByPath(item, nodePath);
                if (temp != null) {
                    return temp;
                }
            }
        }

        return null;
    }

    /**
     * Sets isDataKey true only on nodes whose path exactly equals nodePath, and false on all
     * others, including the root. If nothing matches, every node ends up false. Each child is set
     * in the loop and again by the first line of the recursive call, with the same value.
     */
    private void setModelKey(DatumModelDataObject dataObject, String nodePath) {
        dataObject.setIsDataKey(nodePath.equals(dataObject.getPath()));
        for (DatumModelDataObject item : dataObject.getChildren()) {
            item.setIsDataKey(item.getPath().equals(nodePath));
            setModelKey(item, nodePath);
        }
    }

}
