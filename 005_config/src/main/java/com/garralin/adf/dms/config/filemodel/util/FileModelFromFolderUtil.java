/*
 * Builds a RealFileModelNodeDTO tree from a directory fileset, then turns such a tree into a
 * DataPackage model. loadPackageTree walks the directory depth-first. Subfolders become folder
 * nodes through appendFolder. The plain files at each level are grouped by appendFile under
 * per-extension nodes taken from the format dictionary, or else under a catch-all node. getPackage
 * recurses through getDataPackageCall, mapping file and folder nodes to DataFile and DataFolder
 * objects, and uses a shared RefObject to record whether any node is flagged as the data key.
 */
package com.garralin.adf.dms.config.filemodel.util;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.dict.DmDictValueDTO;
import com.garralin.adf.dms.config.dto.filepackage.model.RealFileModelNodeDTO;
import com.garralin.adf.dms.config.entity.DmDictValue;
import com.garralin.adf.dms.config.filemodel.CustomNameRuler;
import com.garralin.adf.dms.config.filemodel.DataFile;
import com.garralin.adf.dms.config.filemodel.DataFolder;
import com.garralin.adf.dms.config.filemodel.DataPackage;
import com.garralin.adf.dms.config.filemodel.DatumModelDataObject;
import com.garralin.adf.dms.config.filemodel.constant.CustomNameRulerTypeEnum;
import com.garralin.adf.dms.config.filemodel.constant.DataFolderNameRulerEnum;
import com.garralin.adf.dms.config.filemodel.constant.FileModelNodeTypeEnum;
import com.garralin.adf.gis.basic.RefObject;
import com.garralin.adf.gis.fs.IFileset;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileModelFromFolderUtil {

    public static String DataFormDicKey = "DIC_DATAFORMAT";

    /**
     * Returns a root with no children when the fileset is null, is not a directory, or lists null.
     * Otherwise this level's folders are appended during the loop, so their nodes sit ahead of the
     * extension groups that appendFile adds afterwards.
     */
    public static RealFileModelNodeDTO loadPackageTree(Long modelId, IFileset dirFileset, String packageName, List<DmDictValueDTO> fileFormats) {
        RealFileModelNodeDTO rootNode = new RealFileModelNodeDTO(packageName,false, "","",2, "");
        rootNode.setModelId(modelId);
        if (null != dirFileset && dirFileset.getIsDirectory()) {
            List<IFileset> subFiles = dirFileset.listFiles();

            if (null == subFiles) {
                return rootNode;
            }
            List<IFileset> files = new ArrayList<>();
            for (IFileset item : subFiles) {
                if (item.getIsDirectory()) {
                    appendFolder(item, rootNode, fileFormats);
                } else {
                    files.add(item);
                }
            }
            appendFile(files, rootNode, fileFormats);

        }
        return rootNode;
    }

    /**
     * The root's own flag seeds hasModelKey, and the recursion can only set it to true. The call
     * therefore throws unless the root, or some node the walk reaches, has the model key set.
     */
    public static DataPackage getPackage(RealFileModelNodeDTO treeNode) {
        RefObject<Boolean> hasModelKey = new RefObject<>();
        hasModelKey.set(treeNode.getModelKey());
        DataPackage dataPackage = new DataPackage();
        dataPackage.setName(treeNode.getNodeName());
        dataPackage.setIsDataKey(treeNode.getModelKey());
        getDataPackageCall(treeNode, dataPackage, hasModelKey);
        if(!hasModelKey.get())
            throw new RuntimeException("未设置主数据标识");
        return dataPackage;

    }

    /**
     * Children are appended in tree order, and a folder's subtree is built before the folder is
     * added to its parent. Node types other than DataFile and DataFolder are dropped together with
     * their subtrees, so flags below them are never seen.
     */
    private static void getDataPackageCall(RealFileModelNodeDTO treeNode, DatumModelDataObject dataPackage, RefObject<Boolean> hasModelKey) {
        for (RealFileModelNodeDTO item : treeNode.getChildren()) {
            if (item.getModelKey())
                hasModelKey.set(true);
            FileModelNodeTypeEnum nodeType = FileModelNodeTypeEnum.getByValue(item.getNodeType());
            switch (nodeType) {
                case DataFile:
                    DataFile df = new DataFile();
                    df.setName(item.getNodeName());
                    df.setDataFormat(item.getFormat());
                    df.setFileExtension(item.getFileExtension());
                    List<String> properties = new ArrayList<>();
                    // "无" is the property key that appendFile gives its group nodes, so those
                    // nodes, like nodes with empty keys, get an empty property list.
                    if(StringUtil.isNotEmpty(item.getPropertyKey()) && !"无".equals(item.getPropertyKey()))
                        properties.add(item.getPropertyKey());
                    df.setProperties(properties);
                    df.setIsDataKey(item.getModelKey());
                    dataPackage.getChildren().add(df);
                    break;
                case DataFolder:
                    DataFolder folder = new DataFolder();
                    folder.setName(item.getNodeName());
                    folder.setFolderNameRulerType(DataFolderNameRulerEnum.FixedName);
                    CustomNameRuler ruler=new CustomNameRuler();
                    ruler.setType(CustomNameRulerTypeEnum.String);
                    ruler.setCustomString(folder.getName());

                    folder.setCustomNameRuler(ruler);

                    List<String> folderProperties = new ArrayList<>();
                    if(StringUtil.isNotEmpty(item.getPropertyKey()) && !"无".equals(item.getPropertyKey()))
                        folderProperties.add(item.getPropertyKey());
                    folder.setProperties(folderProperties);
                    folder.setIsDataKey(item.getModelKey());

                    getDataPackageCall(item, folder, hasModelKey);
                    dataPackage.getChildren().add(folder);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Repeats loadPackageTree's split one level down: the new node first receives its subfolders
     * recursively, then its files grouped by appendFile. A null listing leaves the node empty.
     */
    private static void appendFolder(IFileset folder, RealFileModelNodeDTO pNode, List<DmDictValueDTO> fileFormats) {
        RealFileModelNodeDTO node = pNode.appendNode(folder.getName(), false, "","",1, "");
        List<IFileset> subFiles = folder.listFiles();
        if (null != subFiles) {
            List<IFileset> files = new ArrayList<>();
            for (IFileset item : subFiles) {
                if (item.getIsDirectory()) {
                    appendFolder(item, node, fileFormats);
                } else {
                    files.add(item);
                }
            }
            appendFile(files, node, fileFormats);
        }

    }

    /**
     * Each file's upper-cased extension is matched first against existing child groups, so a group
     * made for an earlier file is reused. Only then is the dictionary searched, and the catch-all
     * group takes whatever is left. The extension is compared with "." plus the code, so it
     * matches only if it carries the leading dot. Example: a.tif and b.TIF both give ".TIF"; with
     * dictionary code "tif", a.tif creates a ".TIF" group, and b.TIF then finds that group among
     * the children.
     */
    private static void appendFile(List<IFileset> files, RealFileModelNodeDTO pNode, List<DmDictValueDTO> fileFormats) {
        RealFileModelNodeDTO nodeOther = pNode.appendNode("其他文件", false, "其他文件", ".*",0, "无");
        for (IFileset file : files) {
            boolean onTree = false;
            //判断文件是否属于文件夹模型定义
            String ext = file.getExt().toUpperCase(Locale.ROOT);
            for (RealFileModelNodeDTO item : pNode.getChildren()) {
                if (StringUtil.isNotEmpty(item.getFileExtension()) && ext.equals(item.getFileExtension())) {
                    item.appendNode(file.getName(), false, "","",99, "");
                    onTree = true;
                }
            }
            if (!onTree) {

                boolean onDic = false;
                for (DmDictValue item : fileFormats) {
                    String tmp = item.getCode().toUpperCase(Locale.ROOT);
                    if (ext.equals("." + tmp)) {
                        RealFileModelNodeDTO node = pNode.appendNode(item.getName(), false, item.getName(), "." + tmp,0, "无");
                        node.appendNode(file.getName(), false, "","",99, "");
                        onDic = true;
                        // The first matching dictionary entry wins, and later entries with the
                        // same code are ignored.
                        break;
                    }
                }
                if (!onDic) {
                    nodeOther.appendNode(file.getName(), false, "","",99, "");
                }
            }
        }
        // The catch-all group is kept only if some file fell through to it; a call with an empty
        // file list always removes it.
        if (nodeOther.getChildren().size() == 0)
            pNode.getChildren().remove(nodeOther);
    }
}
