/*
 * Tests FileModelServiceImpl with its DAO backed by an in-memory map of rows. Inserts and updates
 * store copies, and selects return copies, so every service call must read the model XML back from
 * the row and save it again for changes to stick. The main test walks one model through creation,
 * folder and file nodes, a duplicate-name refusal, moving the data key, copying the whole model
 * and deleting a node. Other tests run naming-rule scripts and FileHelper's directory search.
 */
package com.garralin.adf.dms.config.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.garralin.adf.dms.config.dao.DmFileModelDao;
import com.garralin.adf.dms.config.dto.filepackage.create.FileModelCreateDTO;
import com.garralin.adf.dms.config.dto.filepackage.create.ModelFileNodeCreateDTO;
import com.garralin.adf.dms.config.dto.filepackage.create.ModelFolderNodeCreateDTO;
import com.garralin.adf.dms.config.dto.filepackage.create.ModelNodeCopyDTO;
import com.garralin.adf.dms.config.dto.filepackage.model.FileModelDTO;
import com.garralin.adf.dms.config.dto.filepackage.model.ModelFileNodeDTO;
import com.garralin.adf.dms.config.dto.filepackage.model.ModelNodeDTO;
import com.garralin.adf.dms.config.dto.filepackage.model.NameRuleJsCheckDTO;
import com.garralin.adf.dms.config.entity.DmFileModel;
import com.garralin.adf.dms.config.filemodel.DataFile;
import com.garralin.adf.dms.config.filemodel.DataPackage;
import com.garralin.adf.dms.config.filemodel.DatumModelDataObject;
import com.garralin.adf.dms.config.filemodel.util.FileHelper;
import com.garralin.adf.dms.config.service.impl.FileModelServiceImpl;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.adf.gis.fs.directory.DirectoryFileStorage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.BeanUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * File-structure models kept as XML in their rows: nodes added, keyed, copied and removed
 * through the service, the model read back from the stored XML each time.
 */
class FileModelServiceImplTest {

    /**
     * Rows are kept by id in insertion order, so queryByName returns the first matching row in
     * that order.
     */
    private final Map<Long, DmFileModel> rows = new LinkedHashMap<>();
    private FileModelServiceImpl service;

    @BeforeEach
    void setUp() {
        // Ids continue from 100, so the first model gets 101.
        AtomicLong ids = new AtomicLong(100);
        DmFileModelDao dao = mock(DmFileModelDao.class);
        when(dao.insert(any())).thenAnswer(call -> {
            DmFileModel row = call.getArgument(0);
            row.setId(ids.incrementAndGet());
            // A copy is stored so that later changes to the service's object reach the row only
            // through an update.
            rows.put(row.getId(), copy(row));
            return 1;
        });
        when(dao.updateByPrimaryKey(any())).thenAnswer(call -> {
            DmFileModel row = call.getArgument(0);
            rows.put(row.getId(), copy(row));
            return 1;
        });
        // Returns a copy, or null for an unknown id because copy passes null through.
        when(dao.selectByPrimaryKey(anyLong())).thenAnswer(call -> copy(rows.get(call.<Long>getArgument(0))));
        when(dao.queryByName(anyString())).thenAnswer(call -> rows.values().stream()
                .filter(r -> r.getName().equals(call.getArgument(0))).findFirst().map(this::copy).orElse(null));
        // Delete reports 1 when the id was present and 0 otherwise.
        doAnswer(call -> rows.remove(call.<Long>getArgument(0)) == null ? 0 : 1).when(dao).deleteByPrimaryKey(anyLong());

        // The event publisher is a mock, so published events have no effect.
        service = new FileModelServiceImpl(mock(ApplicationEventPublisher.class));
        ReflectionTestUtils.setField(service, "dmFileModelDao", dao);
    }

    @Test
    void nodesAreAddedKeyedCopiedAndRemovedInTheStoredModel() {
        FileModelCreateDTO create = new FileModelCreateDTO();
        create.setName("地形图");
        create.setDesc("1:1万");
        create.setCategory("DLG");
        Long modelId = service.addFileModel(create);

        // Adds a folder under the root path and returns the new node's path.
        String folderPath = service.addModelFolderNode(folder(modelId, "地形图", "DOM"));
        assertThat(folderPath).isEqualTo("地形图/DOM");
        String filePath = service.addModelFileNode(file(modelId, folderPath, "影像"));
        assertThat(filePath).isEqualTo("地形图/DOM/影像");
        // A second folder with the same name under the same parent is refused.
        assertThatThrownBy(() -> service.addModelFolderNode(folder(modelId, "地形图", "DOM"))).hasMessage("存在同名节点");

        FileModelDTO detail = service.getFileModelDetail(modelId);
        assertThat(detail.getCategory()).isEqualTo("DLG");
        ModelNodeDTO root = detail.getFileModelNode();
        assertThat(root.getNodePath()).isEqualTo("地形图");
        // A new model's root starts out as the data key.
        assertThat(root.getModelKey()).isTrue();
        ModelNodeDTO folderNode = root.getChildren().get(0);
        assertThat(folderNode.getNodePath()).isEqualTo(folderPath);
        ModelFileNodeDTO fileNode = (ModelFileNodeDTO) folderNode.getChildren().get(0);
        assertThat(fileNode.getNodePath()).isEqualTo(filePath);
        // The extension is given without a dot and read back as tif.
        assertThat(fileNode.getFileExtension()).isEqualTo("tif");
        assertThat(fileNode.getNecessary()).isTrue();

        // the key moves to the file: the package and the folder stop being keys
        service.setModelKey(modelId, filePath);
        DataPackage dataPackage = service.getDataPackage(modelId);
        DatumModelDataObject key = dataPackage.getDataKeyObject();
        assertThat(key).isInstanceOf(DataFile.class);
        assertThat(key.getPath()).isEqualTo(filePath);
        assertThat(key.getPathWithoutModelName()).isEqualTo("DOM/影像");
        // The key found through getDataKeyObject must be the same node that the inherited preorder
        // search returns.
        assertThat(dataPackage.getDataKeyNode()).isSameAs(key);
        // No compressed package was added, so hasCompactNode is false.
        assertThat(dataPackage.hasCompactNode()).isFalse();
        assertThat(service.getModelNodeDetail(modelId, filePath).getModelKey()).isTrue();

        // a copy of the whole model takes a free name
        ModelNodeCopyDTO copyModel = new ModelNodeCopyDTO();
        copyModel.setSourceModelId(modelId);
        // Only the source model id is set; the copy is stored as a new row, and the returned
        // string parses to that row's id.
        Long copyId = Long.valueOf(service.copyModelNode(copyModel));
        assertThat(rows.get(copyId).getName()).isEqualTo("地形图-副本");
        // The copy keeps the key on the same node, with paths now under the new root name.
        assertThat(service.getDataPackage(copyId).getDataKeyObject().getPath()).isEqualTo("地形图-副本/DOM/影像");

        service.deleteModelNode(modelId, filePath);
        // After the delete, the folder has no children left.
        assertThat(service.getFileModelDetail(modelId).getFileModelNode().getChildren().get(0).getChildren()).isEmpty();
        assertThatThrownBy(() -> service.getModelNodeDetail(modelId, filePath)).hasMessage("模型节点不存在！");
    }

    @Test
    void namingRuleScriptsRunInTheJavaScriptEngine() {
        NameRuleJsCheckDTO check = new NameRuleJsCheckDTO();
        // The script body sees CurrentFileName and MainDataFileName as variables; J50 and dom.tif
        // give J50_DOM.TIF.
        check.setJsContent("return MainDataFileName + '_' + CurrentFileName.toUpperCase();");
        check.setCurrentFileName("dom.tif");
        check.setMainDataFileName("J50");
        assertThat(service.checkNameRuleJs(check)).isEqualTo("J50_DOM.TIF");

        // A syntax error comes back as an exception whose message starts with js脚本错误.
        check.setJsContent("return (;");
        assertThatThrownBy(() -> service.checkNameRuleJs(check)).hasMessageStartingWith("js脚本错误");
    }

    @Test
    void wholeDirectoriesAreSearchedBelowFoldersThePatternLeavesOut(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("P1/data"));
        // A real directory tree P1/data; the search for folders named data must still find data,
        // even though P1 does not match.
        IFileset root = new DirectoryFileStorage(dir.toString(), null, null).getFile(dir.toString());
        assertThat(FileHelper.getWholeDirectories(root, f -> f.getName().equals("data"), false))
                .extracting(IFileset::getName).containsExactly("data");
    }

    private static ModelFolderNodeCreateDTO folder(Long modelId, String fatherPath, String name) {
        ModelFolderNodeCreateDTO folder = new ModelFolderNodeCreateDTO();
        folder.setModelId(modelId);
        folder.setFatherNodePath(fatherPath);
        folder.setNodeName(name);
        folder.setPropertyKeys(Collections.emptyList());
        folder.setNameRule(0);
        folder.setRuleContentType(0);
        folder.setContainsSubFoldersAndFiles(false);
        folder.setCanBeEmpty(false);
        return folder;
    }

    private static ModelFileNodeCreateDTO file(Long modelId, String fatherPath, String name) {
        ModelFileNodeCreateDTO file = new ModelFileNodeCreateDTO();
        file.setModelId(modelId);
        file.setFatherNodePath(fatherPath);
        file.setNodeName(name);
        file.setFileExtension("tif");
        file.setPropertyKeys(Collections.emptyList());
        file.setNameRule(0);
        file.setRuleContentType(0);
        file.setNecessary(true);
        return file;
    }

    /**
     * Shallow copy through Spring BeanUtils using the Lombok accessors; null passes through
     * unchanged.
     */
    private DmFileModel copy(DmFileModel row) {
        if (row == null) {
            return null;
        }
        DmFileModel copy = new DmFileModel();
        BeanUtils.copyProperties(row, copy);
        return copy;
    }
}
