/*
 * Manages file structure models: rows whose object text holds a serialized tree rooted at a
 * DataPackage, with DataFolder and DataFile nodes below it. Most edits run the same cycle. They
 * load the row by id, parse it with DatumDataModelUtil.parseDataModel, cast the root to
 * DataPackage, change the in-memory tree, serialize it again with convertToString and write it
 * back with updateByPrimaryKey. Nodes are addressed by path strings and found by the recursive
 * getDataNodeByPath. The class also builds DTO trees for display, lists properties and naming
 * rules, imports and exports the stored text as XML, builds models from a directory and scans a
 * directory against a model.
 */
package com.garralin.adf.dms.datasource.datum.service.impl;

import com.garralin.adf.dms.common.config.UploadPathConfig;
import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.common.util.DownloadUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.ObjectCloseUtil;
import com.garralin.adf.dms.config.dto.dict.DmDictValueDTO;
import com.garralin.adf.dms.config.service.DictionaryService;
import com.garralin.adf.dms.datasource.dao.DmFileModelDao;
import com.garralin.adf.dms.datasource.dao.DmFilePropertyDao;
import com.garralin.adf.dms.datasource.datum.constant.CustomNameRulerTypeEnum;
import com.garralin.adf.dms.datasource.datum.constant.DataFileNameRulerEnum;
import com.garralin.adf.dms.datasource.datum.constant.DataFolderNameRulerEnum;
import com.garralin.adf.dms.datasource.datum.constant.FileModelNodeTypeEnum;
import com.garralin.adf.dms.datasource.datum.constant.ModelNameRulerEnum;
import com.garralin.adf.dms.datasource.datum.dto.create.FileModelCreateDTO;
import com.garralin.adf.dms.datasource.datum.dto.create.FileModelEditDTO;
import com.garralin.adf.dms.datasource.datum.dto.create.ModelFileNodeCreateDTO;
import com.garralin.adf.dms.datasource.datum.dto.create.ModelFileNodeEditDTO;
import com.garralin.adf.dms.datasource.datum.dto.create.ModelFolderNodeCreateDTO;
import com.garralin.adf.dms.datasource.datum.dto.create.ModelFolderNodeEditDTO;
import com.garralin.adf.dms.datasource.datum.dto.model.FileModelDTO;
import com.garralin.adf.dms.datasource.datum.dto.model.FilePropertyDTO;
import com.garralin.adf.dms.datasource.datum.dto.model.ModelFileNodeDTO;
import com.garralin.adf.dms.datasource.datum.dto.model.ModelFolderNodeDTO;
import com.garralin.adf.dms.datasource.datum.dto.model.ModelNodeDTO;
import com.garralin.adf.dms.datasource.datum.dto.model.ModelPackageNodeDTO;
import com.garralin.adf.dms.datasource.datum.dto.model.NameRuleDTO;
import com.garralin.adf.dms.datasource.datum.dto.model.RealFileModelNodeDTO;
import com.garralin.adf.dms.datasource.datum.dto.model.ScanResultDTO;
import com.garralin.adf.dms.datasource.datum.model.CustomNameRuler;
import com.garralin.adf.dms.datasource.datum.model.DataFile;
import com.garralin.adf.dms.datasource.datum.model.DataFolder;
import com.garralin.adf.dms.datasource.datum.model.DataPackage;
import com.garralin.adf.dms.datasource.datum.model.DatumModelDataObject;
import com.garralin.adf.dms.datasource.datum.model.util.DatumDataModelUtil;
import com.garralin.adf.dms.datasource.datum.model.util.FileModelFromFolderUtil;
import com.garralin.adf.dms.datasource.datum.service.FileModelService;
import com.garralin.adf.dms.datasource.entity.DmFileModel;
import com.garralin.adf.dms.datasource.entity.DmFileProperty;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.web.multipart.MultipartFile;

@Service
public class FileModelServiceImpl implements FileModelService {
    private static final Logger log = LoggerFactory.getLogger(FileModelServiceImpl.class);
    /**
     * Holds one row per model. The row's object column is the only store of the node tree, so
     * every node edit rewrites that whole column.
     */
    @Resource
    private DmFileModelDao dmFileModelDao;
    @Resource
    private DictionaryService dictionaryService;
    /**
     * Property definitions read by getFileProperty and getPropertySetting; nothing in this class
     * writes them.
     */
    @Resource
    private DmFilePropertyDao dmFilePropertyDao;

    /**
     * Maps each row through convertFileModel, which reads only row columns, so no tree is parsed
     * here. A query with no hits gives an empty list.
     */
    @Override
    public List<FileModelDTO> list(String keyword) {
        List<DmFileModel> allFileModel = dmFileModelDao.queryByKeyword(keyword);
        List<FileModelDTO> result = new ArrayList<>();
        allFileModel.forEach(f->{
            result.add(convertFileModel(f));
        });
        return result;
    }

    /**
     * Spring's Assert.notNull throws IllegalArgumentException carrying the given message, which is
     * how every missing-row check in this class fails. The result holds the summary fields plus
     * the full node tree.
     */
    @Override
    public FileModelDTO getFileModelDetail(Long modelId) {
        DmFileModel model = dmFileModelDao.selectByPrimaryKey(modelId);
        Assert.notNull(model,"文件结构模型不存在！");
        return convertFileModelDetail(model);
    }

    @Override
    public DataPackage getDataPackage(Long modelId) {
        DmFileModel model = dmFileModelDao.selectByPrimaryKey(modelId);
        Assert.notNull(model,"文件结构模型不存在！");
        // The cast assumes the parsed root is a DataPackage; any other root type fails with
        // ClassCastException.
        DatumModelDataObject modelDataObject = DatumDataModelUtil.parseDataModel(model);
        return (DataPackage) modelDataObject;
    }

    /**
     * The duplicate-name check runs before the file is read, so a clashing name is rejected
     * without parsing. The upload is decoded as UTF-8 and parsed only to copy the package's key
     * flag and description onto the row. Any failure in reading, parsing or casting is logged and
     * turned into a RuntimeException with a fixed message. Because insert comes after the try
     * block, a file that fails to parse leaves no row behind.
     */
    @Override
    public Long importXml(MultipartFile file, String name) {
        Assert.isNull(dmFileModelDao.queryByName(name),"名称重复");
        DmFileModel dataModel = new DmFileModel();
        dataModel.setName(name);
        dataModel.setObjectTypeId((short)2);
        try {
            byte[] bytes = file.getBytes();
            String xmlFile = new String(bytes, StandardCharsets.UTF_8);
            dataModel.setObject(xmlFile);
            DatumModelDataObject modelDataObject = DatumDataModelUtil.parseDataModel(dataModel);
            DataPackage dataPackage = (DataPackage)modelDataObject;
            // The package's boolean isDataKey is stored as the short form of TRUE_VALUE or
            // FALSE_VALUE. convertFileModel reads it back by comparing with TRUE_VALUE.
            dataModel.setModelKey(dataPackage.getIsDataKey() ? ConstantsValue.TRUE_VALUE.shortValue() : ConstantsValue.FALSE_VALUE.shortValue());
            dataModel.setDesc(dataPackage.getDescription());
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new RuntimeException("结构模型文件解析失败！");
        }
        // Returns whatever id the entity holds once insert has run.
        dmFileModelDao.insert(dataModel);
        return dataModel.getId();
    }

    /**
     * Writes the stored text unchanged to "<name>.xml" in the upload directory, then hands that
     * path to DownloadUtil.downloadFile. A file of the same name is overwritten, since
     * PrintWriter(File) truncates an existing file.
     */
    @Override
    public void exportXml(Long modelId) {
        DmFileModel model = dmFileModelDao.selectByPrimaryKey(modelId);
        Assert.notNull(model,"文件结构模型不存在！");
        String xmlFileContent = model.getObject();
        String uploadPath = UploadPathConfig.getUploadPath().toString();
        String filePath = Paths.get(uploadPath,model.getName() + ".xml").toString();
        Path basePath = Paths.get(uploadPath).toAbsolutePath().normalize();
        Path targetPath = Paths.get(filePath).toAbsolutePath().normalize();
        // Both paths are made absolute and normalized before comparing, so a name that climbs out
        // of the directory is rejected. For example, the name "../a" yields "<upload>/../a.xml",
        // which normalizes to the upload directory's parent and does not start with basePath.
        if (!targetPath.startsWith(basePath) || targetPath.equals(basePath)) {
            throw new RuntimeException("写文件失败 : 文件名称不合法");
        }
        File file = new File(filePath);

        PrintWriter printWriter = null;
        try {
            printWriter = new PrintWriter(file);
            printWriter.write(xmlFileContent);
            printWriter.flush();
        } catch (Exception e) {
            throw new RuntimeException("写文件失败 : " + e.getMessage());
        } finally {
            ObjectCloseUtil.close(printWriter);
        }
        DownloadUtil.downloadFile(filePath);
    }

    /**
     * Creates a model with no nodes. Both the row's modelKey and the package's isDataKey start as
     * true, and the row and the package share the same name and description. The naming rule is
     * resolved from the DTO's value through ModelNameRulerEnum.getByValue.
     */
    @Override
    public Long addFileModel(FileModelCreateDTO createDTO) {
        Assert.isNull(dmFileModelDao.queryByName(createDTO.getName()),"名称已存在！");
        DmFileModel dataModel = new DmFileModel();
        dataModel.setName(createDTO.getName());
        dataModel.setObjectTypeId((short)2);
        dataModel.setModelKey(ConstantsValue.TRUE_VALUE.shortValue());
        dataModel.setDesc(createDTO.getDesc());

        DataPackage dataPackage = new DataPackage();
        dataPackage.setName(createDTO.getName());
        dataPackage.setDescription(createDTO.getDesc());
        dataPackage.setIsDataKey(true);
        dataPackage.setDataNameRuler(ModelNameRulerEnum.getByValue(createDTO.getModelNameRuler()));

        // Only the serialized package goes into the row; parseDataModel later rebuilds the tree
        // from this text.
        String modelString = DatumDataModelUtil.convertToString(dataPackage);
        dataModel.setObject(modelString);
        dmFileModelDao.insert(dataModel);
        return dataModel.getId();
    }

    /**
     * The uniqueness check runs only when the name actually changes, so saving a model under its
     * own name does not find itself as a duplicate. The new name is written to both the row and
     * the parsed package to keep them equal. A null naming rule or a null description leaves the
     * stored value as it was.
     */
    @Override
    public void updateFileModel(FileModelEditDTO editDTO) {
        DmFileModel model = dmFileModelDao.selectByPrimaryKey(editDTO.getModelId());
        Assert.notNull(model,"文件结构模型不存在！");
        if(!model.getName().equals(editDTO.getName())){
            Assert.isNull(dmFileModelDao.queryByName(editDTO.getName()),"名称已存在！");
        }
        model.setName(editDTO.getName());
        DatumModelDataObject modelDataObject = DatumDataModelUtil.parseDataModel(model);
        DataPackage dataPackage = (DataPackage) modelDataObject;
        dataPackage.setName(editDTO.getName());
        if(editDTO.getModelNameRuler() != null){
            dataPackage.setDataNameRuler(ModelNameRulerEnum.getByValue(editDTO.getModelNameRuler()));
        }
        if(editDTO.getDesc() != null){
            model.setDesc(editDTO.getDesc());
            dataPackage.setDescription(editDTO.getDesc());
        }
        model.setObject(DatumDataModelUtil.convertToString(dataPackage));
        dmFileModelDao.updateByPrimaryKey(model);
    }

    /**
     * Deletes the row by id directly; no existence check is made here, unlike the other methods.
     */
    @Override
    public void delete(Long modelId) {
        dmFileModelDao.deleteByPrimaryKey(modelId);
    }

    /**
     * Builds a candidate tree from a directory without saving it. A null id is replaced with -1 so
     * the lookup always receives a key; when no row is found, the fixed default package name is
     * used. If reading the format dictionary throws, the error is logged and fileFormats stays
     * empty, so the tree is still built.
     */
    @Override
    public RealFileModelNodeDTO creatFileModelFromFolder(Long modelId, String dirPath) {
        String packageName = "新建数据模型";
        modelId = (modelId == null ? -1 : modelId);
        DmFileModel model = dmFileModelDao.selectByPrimaryKey(modelId);
        if(model != null){
            packageName = model.getName();
        }

        List<DmDictValueDTO> fileFormats = new ArrayList<>();
        try {
            DmDictValueDTO dictValueDTO = dictionaryService.getDictionaryTree(FileModelFromFolderUtil.DataFormDicKey);
            if((dictValueDTO != null) && (dictValueDTO.getChildren() != null)){
                fileFormats = dictValueDTO.getChildren();
            }
        }catch (Exception ex){
            log.error(ex.getMessage());
        }

        return FileModelFromFolderUtil.loadPackageTree(modelId, dirPath, packageName, fileFormats);
    }

    /**
     * Saves a tree built by creatFileModelFromFolder. It updates the existing row when the id
     * matches one, and otherwise inserts a new row whose naming rule defaults to MainDataFile. The
     * row name and key flag come from the root DTO, and getModelKey() is unboxed, so it must not
     * be null.
     */
    @Override
    public void saveFileModel(RealFileModelNodeDTO modelNodeDTO) {
        DataPackage dataPackage = FileModelFromFolderUtil.getPackage(modelNodeDTO);

        Long modelId = (modelNodeDTO.getModelId() == null ? -1 : modelNodeDTO.getModelId());
        DmFileModel model = dmFileModelDao.selectByPrimaryKey(modelId);

        boolean isUpdate = false;
        if(model == null){
            model = new DmFileModel();
            dataPackage.setDataNameRuler(ModelNameRulerEnum.MainDataFile);
        }else {
            // Description and naming rule are copied from the stored package. Without this step,
            // saving a scanned folder over an existing model would drop both values.
            DatumModelDataObject modelDataObject = DatumDataModelUtil.parseDataModel(model);
            DataPackage originPackage = (DataPackage)modelDataObject;
            dataPackage.setDescription(originPackage.getDescription());
            dataPackage.setDataNameRuler(originPackage.getDataNameRuler());
            isUpdate = true;
        }
        model.setName(modelNodeDTO.getNodeName());
        model.setModelKey(modelNodeDTO.getModelKey() ? ConstantsValue.TRUE_VALUE.shortValue() : ConstantsValue.FALSE_VALUE.shortValue());
        model.setObject(DatumDataModelUtil.convertToString(dataPackage));
        if(isUpdate){
            dmFileModelDao.updateByPrimaryKey(model);
        }else {
            dmFileModelDao.insert(model);
        }
    }

    /**
     * Unlike the Assert-based checks elsewhere, a missing row or a row with no object text fails
     * with a RuntimeException. The directory comparison itself is done by
     * DatumDataModelUtil.scanFileData.
     */
    @Override
    public ScanResultDTO scanFile(Long modelId, String dirPath, Boolean needScanInvalidData) {
        DmFileModel model = dmFileModelDao.selectByPrimaryKey(modelId);
        if(model == null || model.getObject() == null){
            throw new RuntimeException("未找到该结构模型！");
        }
        DatumModelDataObject modelDataObject = DatumDataModelUtil.parseDataModel(model);
        DataPackage dataPackage = (DataPackage)modelDataObject;
        return DatumDataModelUtil.scanFileData(dataPackage,dirPath,needScanInvalidData);
    }

    /**
     * A null or empty nodeTypes list means no filtering, and every property is returned. The
     * necessary and unique flags are true only when the column equals the short form of
     * TRUE_VALUE; null or any other value counts as false.
     */
    @Override
    public List<FilePropertyDTO> getFileProperty(List<Integer> nodeTypes) {
        List<DmFileProperty> allFileProperty = dmFilePropertyDao.selectAll();
        if(nodeTypes != null && nodeTypes.size() > 0){
            allFileProperty = ListUtil.findAll(allFileProperty,f->nodeTypes.contains(f.getObjectType()));
        }

        List<FilePropertyDTO> result = new ArrayList<>();
        allFileProperty.forEach(item->{
            FilePropertyDTO dto = new FilePropertyDTO();
            dto.setName(item.getName());
            dto.setNodeType(item.getObjectType());
            dto.setKey(item.getKey());
            dto.setNecessary((item.getNecessary() != null) && (item.getNecessary().equals(ConstantsValue.TRUE_VALUE.shortValue())));
            dto.setUnique((item.getUnique() != null) && (item.getUnique().equals(ConstantsValue.TRUE_VALUE.shortValue())));
            result.add(dto);
        });
        return result;
    }

    /**
     * Produces one entry for each constant of the three naming-rule enums. File rules are tagged
     * with the DataFile node type, folder rules with DataFolder, and model rules with DataPackage.
     * The filter runs last; for example, a list holding only DataFolder's value keeps only the
     * folder rules. A null or empty list keeps all of them.
     */
    @Override
    public List<NameRuleDTO> getNameRule(List<Integer> nodeTypes) {
        List<NameRuleDTO> allNameRule = new ArrayList<>();
        for(DataFileNameRulerEnum dataNameRulerEnum : DataFileNameRulerEnum.values()){
            allNameRule.add(new NameRuleDTO(dataNameRulerEnum.getValue(),
                    dataNameRulerEnum.getDesc(),
                    FileModelNodeTypeEnum.DataFile.getValue()));
        }

        for(DataFolderNameRulerEnum dataNameRulerEnum : DataFolderNameRulerEnum.values()){
            allNameRule.add(new NameRuleDTO(dataNameRulerEnum.getValue(),
                    dataNameRulerEnum.getDesc(),
                    FileModelNodeTypeEnum.DataFolder.getValue()));
        }

        for(ModelNameRulerEnum dataNameRulerEnum : ModelNameRulerEnum.values()){
            allNameRule.add(new NameRuleDTO(dataNameRulerEnum.getValue(),
                    dataNameRulerEnum.getDesc(),
                    FileModelNodeTypeEnum.DataPackage.getValue()));
        }

        if(nodeTypes != null && nodeTypes.size() > 0){
            allNameRule = ListUtil.findAll(allNameRule,f->nodeTypes.contains(f.getNodeType()));
        }
        return allNameRule;
    }

    /**
     * Returns display lines describing the model's key settings. When no property of type 0
     * exists, the result is empty and even the main-key line is left out.
     */
    @Override
    public List<String> getPropertySetting(Long modelId) {
        DmFileModel model = dmFileModelDao.selectByPrimaryKey(modelId);
        Assert.notNull(model,"文件结构模型不存在！");
        DatumModelDataObject modelDataObject = DatumDataModelUtil.parseDataModel(model);
        DataPackage dataPackage = (DataPackage)modelDataObject;
        List<String> strings = new ArrayList<>();

        List<DmFileProperty> properties = dmFilePropertyDao.selectByType(0);
        if((properties != null) && (properties.size() > 0)){
            String tmp = "";
            // The main key is shown as "<未指定>" when unset, by name when it has no parent, and by
            // full path otherwise.
            DatumModelDataObject main = dataPackage.getDataKeyObject();
            if(main == null){
                tmp = "<未指定>";
            }else {
                if(main.getParentObject() == null){
                    tmp = main.getName();
                }else {
                    tmp = main.getPath();
                }
            }
            strings.add(String.format("主数据标识： %s",tmp));

            // One line is added per property, listing the paths of the data files that carry that
            // property key.
            for(DmFileProperty property:properties){
                strings.add(String.format("%s： %s",
                        property.getName(),
                        getSpecificDataFileName(dataPackage,property.getKey())));
            }
        }
        return strings;
    }

    /**
     * When nodePath is the root's path, a shallow summary of the package is returned. Otherwise
     * the matching file or folder is converted without its children. Clearing children affects
     * only the parsed copy, which is never saved, so the stored model is unchanged. An unmatched
     * path, or a node that is neither file nor folder, ends in the final exception.
     */
    @Override
    public ModelNodeDTO getModelNodeDetail(Long modelId, String nodePath) {
        DmFileModel model = dmFileModelDao.selectByPrimaryKey(modelId);
        Assert.notNull(model,"文件结构模型不存在！");
        DatumModelDataObject modelDataObject = DatumDataModelUtil.parseDataModel(model);
        DataPackage dataPackage = (DataPackage)modelDataObject;

        if(modelDataObject.getPath().equals(nodePath)){
            modelDataObject.setChildren(new ArrayList<>());
            ModelNodeDTO packageNode = new ModelFileNodeDTO();
            packageNode.setNodeName(dataPackage.getName());
            packageNode.setModelKey(dataPackage.getIsDataKey());
            packageNode.setNodeType(dataPackage.getNodeType());
            packageNode.setNodePath(dataPackage.getPath());
            return packageNode;
        }else {
            DatumModelDataObject node = getDataNodeByPath(modelDataObject,nodePath);
            if(node != null){
                node.setChildren(new ArrayList<>());
                FileModelNodeTypeEnum nodeType = FileModelNodeTypeEnum.getByValue(node.getNodeType());
                switch (nodeType){
                    case DataFile:return convertFileNodeDTO((DataFile)node);
                    case DataFolder:return convertFolderNodeDTO((DataFolder) node);
                }
            }
        }
        throw new RuntimeException("模型节点不存在！");
    }

    /**
     * Adds a data file under the node at fatherNodePath and returns the new node's path. The
     * parent must exist, and no existing child of it may have exactly the same name
     * (case-sensitive String.equals). A custom name ruler is always attached, even when rule type
     * and content are null.
     */
    @Override
    public String addModelFileNode(ModelFileNodeCreateDTO createDTO) {
        DmFileModel model = dmFileModelDao.selectByPrimaryKey(createDTO.getModelId());
        Assert.notNull(model,"文件结构模型不存在！");
        DatumModelDataObject modelDataObject = DatumDataModelUtil.parseDataModel(model);
        DatumModelDataObject fatherNode = getDataNodeByPath(modelDataObject,createDTO.getFatherNodePath());
        Assert.notNull(fatherNode,"父节点不存在！");
        Assert.notNull(createDTO.getNodeName(),"节点名称不能为空！");

        DataFile dataFile = new DataFile();
        DatumModelDataObject sameNameNode = ListUtil.find(fatherNode.getChildren(),f->f.getName().equals(createDTO.getNodeName()));
        Assert.isNull(sameNameNode,"存在同名节点");

        dataFile.setName(createDTO.getNodeName());
        dataFile.setDescription(createDTO.getRemark());
        dataFile.setDataFormat(createDTO.getFormat());
        dataFile.setFileExtension(createDTO.getFileExtension());
        dataFile.setProperties(createDTO.getPropertyKeys());
        dataFile.setFileNameRuler(DataFileNameRulerEnum.getByValue(createDTO.getNameRule()));
        CustomNameRuler customNameRuler = new CustomNameRuler();
        customNameRuler.setType(CustomNameRulerTypeEnum.getByValue(createDTO.getRuleContentType()));
        customNameRuler.setCustomString(createDTO.getRuleContent());
        dataFile.setCustomNameRuler(customNameRuler);
        dataFile.setNecessary(createDTO.getNecessary());

        // The node is linked to its parent both ways before serializing. The returned path is read
        // after that link is made, once the whole tree has been written back.
        dataFile.setParentObject(fatherNode);
        fatherNode.getChildren().add(dataFile);
        model.setObject(DatumDataModelUtil.convertToString(modelDataObject));
        dmFileModelDao.updateByPrimaryKey(model);
        return dataFile.getPath();
    }

    /**
     * Overwrites every editable field of an existing data file, nulls included, and returns its
     * path. The cast runs before the null check: a missing node casts as null and is caught by the
     * assert, but a node of another type throws ClassCastException.
     */
    @Override
    public String updateModelFileNode(ModelFileNodeEditDTO editDTO) {
        DmFileModel model = dmFileModelDao.selectByPrimaryKey(editDTO.getModelId());
        Assert.notNull(model,"文件结构模型不存在！");
        Assert.notNull(editDTO.getNodeName(),"节点名称不能为空！");
        DatumModelDataObject modelDataObject = DatumDataModelUtil.parseDataModel(model);
        DatumModelDataObject node = getDataNodeByPath(modelDataObject,editDTO.getNodePath());
        DataFile dataFile = (DataFile) node;
        Assert.notNull(dataFile,"节点不存在！");

        // Siblings are checked only when the name changes, so a node kept under its own name does
        // not clash with itself.
        if(!dataFile.getName().equals(editDTO.getNodeName())){
            // The parent is looked up again by its path in the same parsed tree; its children
            // include the edited node itself.
            DatumModelDataObject fatherNode = getDataNodeByPath(modelDataObject,dataFile.getParentObject().getPath());
            Assert.notNull(fatherNode,"父节点不存在！");
            DatumModelDataObject sameNameNode = ListUtil.find(fatherNode.getChildren(),f->f.getName().equals(editDTO.getNodeName()));
            Assert.isNull(sameNameNode,"存在同名节点");
        }

        dataFile.setName(editDTO.getNodeName());
        dataFile.setDescription(editDTO.getRemark());
        dataFile.setDataFormat(editDTO.getFormat());
        dataFile.setFileExtension(editDTO.getFileExtension());
        dataFile.setProperties(editDTO.getPropertyKeys());
        dataFile.setFileNameRuler(DataFileNameRulerEnum.getByValue(editDTO.getNameRule()));
        CustomNameRuler customNameRuler = new CustomNameRuler();
        customNameRuler.setType(CustomNameRulerTypeEnum.getByValue(editDTO.getRuleContentType()));
        customNameRuler.setCustomString(editDTO.getRuleContent());
        dataFile.setCustomNameRuler(customNameRuler);
        dataFile.setNecessary(editDTO.getNecessary());
        model.setObject(DatumDataModelUtil.convertToString(modelDataObject));
        dmFileModelDao.updateByPrimaryKey(model);
        return dataFile.getPath();
    }

    /**
     * Same flow as addModelFileNode, but it creates a DataFolder. The folder-specific flags for
     * sub-content and emptiness are taken from the DTO as given.
     */
    @Override
    public String addModelFolderNode(ModelFolderNodeCreateDTO createDTO) {
        DmFileModel model = dmFileModelDao.selectByPrimaryKey(createDTO.getModelId());
        Assert.notNull(model,"文件结构模型不存在！");
        DatumModelDataObject modelDataObject = DatumDataModelUtil.parseDataModel(model);
        DatumModelDataObject fatherNode = getDataNodeByPath(modelDataObject,createDTO.getFatherNodePath());
        Assert.notNull(fatherNode,"父节点不存在！");
        Assert.notNull(createDTO.getNodeName(),"节点名称不能为空！");

        DataFolder dataFolder = new DataFolder();
        DatumModelDataObject sameNameNode = ListUtil.find(fatherNode.getChildren(),f->f.getName().equals(createDTO.getNodeName()));
        Assert.isNull(sameNameNode,"存在同名节点");

        dataFolder.setName(createDTO.getNodeName());
        dataFolder.setDescription(createDTO.getRemark());
        dataFolder.setProperties(createDTO.getPropertyKeys());
        dataFolder.setFolderNameRulerType(DataFolderNameRulerEnum.getByValue(createDTO.getNameRule()));
        CustomNameRuler customNameRuler = new CustomNameRuler();
        customNameRuler.setType(CustomNameRulerTypeEnum.getByValue(createDTO.getRuleContentType()));
        customNameRuler.setCustomString(createDTO.getRuleContent());
        dataFolder.setCustomNameRuler(customNameRuler);
        dataFolder.setContainsSubFoldersAndFiles(createDTO.getContainsSubFoldersAndFiles());
        dataFolder.setCanBeEmpty(createDTO.getCanBeEmpty());
        dataFolder.setParentObject(fatherNode);
        fatherNode.getChildren().add(dataFolder);
        model.setObject(DatumDataModelUtil.convertToString(modelDataObject));
        dmFileModelDao.updateByPrimaryKey(model);
        return dataFolder.getPath();
    }

    /**
     * Same flow as updateModelFileNode for folders: every field is overwritten from the DTO, and a
     * node that is not a DataFolder fails at the cast.
     */
    @Override
    public String updateModelFolderNode(ModelFolderNodeEditDTO editDTO) {
        DmFileModel model = dmFileModelDao.selectByPrimaryKey(editDTO.getModelId());
        Assert.notNull(model,"文件结构模型不存在！");
        Assert.notNull(editDTO.getNodeName(),"节点名称不能为空！");
        DatumModelDataObject modelDataObject = DatumDataModelUtil.parseDataModel(model);
        DatumModelDataObject node = getDataNodeByPath(modelDataObject,editDTO.getNodePath());
        DataFolder dataFolder = (DataFolder) node;
        Assert.notNull(dataFolder,"节点不存在！");


        if(!dataFolder.getName().equals(editDTO.getNodeName())){
            DatumModelDataObject fatherNode = getDataNodeByPath(modelDataObject,dataFolder.getParentObject().getPath());
            Assert.notNull(fatherNode,"父节点不存在！");
            DatumModelDataObject sameNameNode = ListUtil.find(fatherNode.getChildren(),f->f.getName().equals(editDTO.getNodeName()));
            Assert.isNull(sameNameNode,"存在同名节点");
        }

        dataFolder.setName(editDTO.getNodeName());
        dataFolder.setDescription(editDTO.getRemark());
        dataFolder.setProperties(editDTO.getPropertyKeys());
        dataFolder.setFolderNameRulerType(DataFolderNameRulerEnum.getByValue(editDTO.getNameRule()));
        CustomNameRuler customNameRuler = new CustomNameRuler();
        customNameRuler.setType(CustomNameRulerTypeEnum.getByValue(editDTO.getRuleContentType()));
        customNameRuler.setCustomString(editDTO.getRuleContent());
        dataFolder.setCustomNameRuler(customNameRuler);
        dataFolder.setContainsSubFoldersAndFiles(editDTO.getContainsSubFoldersAndFiles());
        dataFolder.setCanBeEmpty(editDTO.getCanBeEmpty());
        model.setObject(DatumDataModelUtil.convertToString(modelDataObject));
        dmFileModelDao.updateByPrimaryKey(model);
        return dataFolder.getPath();
    }

    /**
     * Removing the node from its parent's child list also drops its whole subtree from the
     * serialized text. The node removed is the very instance found in this parsed tree, so
     * List.remove matches it.
     */
    @Override
    public void deleteModelNode(Long modelId, String nodePath) {
        DmFileModel model = dmFileModelDao.selectByPrimaryKey(modelId);
        Assert.notNull(model,"文件结构模型不存在！");
        DatumModelDataObject modelDataObject = DatumDataModelUtil.parseDataModel(model);
        DatumModelDataObject node = getDataNodeByPath(modelDataObject,nodePath);
        Assert.notNull(node,"节点不存在！");
        DatumModelDataObject fatherNode = getDataNodeByPath(modelDataObject,node.getParentObject().getPath());
        Assert.notNull(fatherNode,"父节点不存在！");
        fatherNode.getChildren().remove(node);
        model.setObject(DatumDataModelUtil.convertToString(modelDataObject));
        dmFileModelDao.updateByPrimaryKey(model);
    }

    /**
     * Makes the node at nodePath the model's only key node: every other node in the tree has its
     * flag cleared, and the whole tree is saved again. A path that matches no node clears the flag
     * everywhere.
     */
    @Override
    public void setModelKey(Long modelId, String nodePath) {
        DmFileModel model = dmFileModelDao.selectByPrimaryKey(modelId);
        Assert.notNull(model,"文件结构模型不存在！");
        DatumModelDataObject modelDataObject = DatumDataModelUtil.parseDataModel(model);
        setModelKey(modelDataObject,nodePath);
        model.setObject(DatumDataModelUtil.convertToString(modelDataObject));
        dmFileModelDao.updateByPrimaryKey(model);
    }

    /**
     * Reads only row columns. modelKey is true only when the stored short equals TRUE_VALUE, so
     * null counts as false.
     */
    private FileModelDTO convertFileModel(DmFileModel dmFileModel){
        FileModelDTO dto = new FileModelDTO();
        dto.setModelId(dmFileModel.getId());
        dto.setModelKey((dmFileModel.getModelKey() != null) && dmFileModel.getModelKey().equals(ConstantsValue.TRUE_VALUE.shortValue()));
        dto.setName(dmFileModel.getName());
        dto.setDesc(dmFileModel.getDesc());
        return dto;
    }

    /**
     * The naming rule defaults to MainDataFile and is overwritten only when the parsed package has
     * one. The same fallback is applied to the package node below, so the top-level value and the
     * node value always agree.
     */
    private FileModelDTO convertFileModelDetail(DmFileModel dmFileModel){
        FileModelDTO dto = convertFileModel(dmFileModel);
        dto.setModelNameRuler(ModelNameRulerEnum.MainDataFile.getValue());

        DatumModelDataObject modelDataObject = DatumDataModelUtil.parseDataModel(dmFileModel);
        DataPackage dataPackage = (DataPackage)modelDataObject;
        if(dataPackage.getDataNameRuler() != null){
            dto.setModelNameRuler(dataPackage.getDataNameRuler().getValue());
        }

        ModelPackageNodeDTO packageNode = new ModelPackageNodeDTO();
        packageNode.setNodeName(dataPackage.getName());
        packageNode.setModelKey(dataPackage.getIsDataKey());
        packageNode.setNodeType(dataPackage.getNodeType());
        packageNode.setNodePath(dataPackage.getPath());
        packageNode.setChildren(getModelChildren(dataPackage));
        packageNode.setModelNameRuler(dataPackage.getDataNameRuler() != null
                ? dataPackage.getDataNameRuler().getValue()
                : ModelNameRulerEnum.MainDataFile.getValue());
        dto.setFileModelNode(packageNode);
        return dto;
    }

    /**
     * Walks the tree recursively. Files become leaf DTOs, folders recurse into their own children,
     * and any other node type is skipped. Null children give an empty list, so leaves end the
     * recursion.
     */
    private List<ModelNodeDTO> getModelChildren(DatumModelDataObject modelDataObject){
        List<DatumModelDataObject> children = modelDataObject.getChildren();
        List<ModelNodeDTO> result = new ArrayList<>();
        if(children == null){
            return result;
        }

        for(DatumModelDataObject child : children){
            FileModelNodeTypeEnum nodeType = FileModelNodeTypeEnum.getByValue(child.getNodeType());
            switch (nodeType){
                case DataFile:
                    DataFile dataFile = (DataFile) child;
                    ModelFileNodeDTO fileNodeDTO = convertFileNodeDTO(dataFile);
                    result.add(fileNodeDTO);
                    break;
                case DataFolder:
                    DataFolder dataFolder = (DataFolder)child;
                    ModelFolderNodeDTO folderNodeDTO = convertFolderNodeDTO(dataFolder);
                    folderNodeDTO.setChildren(getModelChildren(dataFolder));
                    result.add(folderNodeDTO);
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Requires the file to have a file naming rule and a custom name ruler with a non-null type,
     * since all three are dereferenced. Nodes made by addModelFileNode always carry a custom ruler
     * object.
     */
    private ModelFileNodeDTO convertFileNodeDTO(DataFile dataFile){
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
     * Folder counterpart of convertFileNodeDTO, with the same non-null requirements on the folder
     * naming rule and the custom ruler's type.
     */
    private ModelFolderNodeDTO convertFolderNodeDTO(DataFolder dataFolder){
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
     * Joins the paths of the files that carry the given key with ", " and then cuts the last two
     * characters. For example, "a/x, b/y, " becomes "a/x, b/y". When no file matches, "<未指定>" is
     * returned.
     */
    private String getSpecificDataFileName(DataPackage dataPackage,String key){
        StringBuilder builder = new StringBuilder();
        List<DataFile> files = dataPackage.getSpecificDataFile(key);
        if((files != null) && (files.size() > 0)){
            for(DataFile dataFile:files){
                builder.append(dataFile.getPath()).append(", ");
            }
            builder = new StringBuilder(builder.substring(0,builder.length() - 2));
        }else {
            builder = new StringBuilder("<未指定>");
        }
        return builder.toString();
    }

    /**
     * Depth-first, pre-order search that returns the first node whose path matches, or null. The
     * starting node is compared ignoring case, while children are compared exactly. Every visited
     * node must have a non-null child list, since it is iterated without a check.
     */
    private DatumModelDataObject getDataNodeByPath(DatumModelDataObject dataObject,String nodePath){
        if(dataObject.getPath().equalsIgnoreCase(nodePath)){
            return dataObject;
        }
        for(DatumModelDataObject item:dataObject.getChildren()){
            if(item.getPath().equals(nodePath)){
                return item;
            }

            DatumModelDataObject temp = getDataNodeByPath(item,nodePath);
            if(temp != null){
                return temp;
            }
        }
        return null;
    }

    /**
     * Recursively sets each node's flag to whether its path equals nodePath. Each child is set
     * once by its parent's loop and again by its own call, with the same result. For example, with
     * root R and children A and A/B, the path of A leaves only A flagged.
     */
    private void setModelKey(DatumModelDataObject dataObject,String nodePath){
        dataObject.setIsDataKey(nodePath.equals(dataObject.getPath()));
        for(DatumModelDataObject item:dataObject.getChildren()){
            item.setIsDataKey(item.getPath().equals(nodePath));
            setModelKey(item, nodePath);
        }
    }
}
