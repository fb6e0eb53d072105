/*
 * Converts a real directory on disk into a RealFileModelNodeDTO template tree, and converts such a
 * tree back into a DataPackage model. loadPackageTree creates a package node (type 2) and recurses
 * into subdirectories through appendFolder (type 1 nodes). appendFile then groups each level's
 * files under format nodes (type 0), with each file as a type 99 leaf. getPackage walks the DTO
 * tree through getDataPackageCall, building fixed-name DataFolders and DataFiles. It fails unless
 * some node is marked as the model key.
 */
package com.garralin.adf.dms.datasource.datum.model.util;

import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.dict.DmDictValueDTO;
import com.garralin.adf.dms.config.entity.DmDictValue;
import com.garralin.adf.dms.datasource.datum.constant.CustomNameRulerTypeEnum;
import com.garralin.adf.dms.datasource.datum.constant.DataFolderNameRulerEnum;
import com.garralin.adf.dms.datasource.datum.constant.FileModelNodeTypeEnum;
import com.garralin.adf.dms.datasource.datum.dto.model.RealFileModelNodeDTO;
import com.garralin.adf.dms.datasource.datum.model.CustomNameRuler;
import com.garralin.adf.dms.datasource.datum.model.DataFile;
import com.garralin.adf.dms.datasource.datum.model.DataFolder;
import com.garralin.adf.dms.datasource.datum.model.DataPackage;
import com.garralin.adf.dms.datasource.datum.model.DatumModelDataObject;
import com.garralin.adf.gis.basic.RefObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 从实际存储的文件夹生成文件格式模板
 */
public class FileModelFromFolderUtil {

    /**
     * 字典表键值--数据格式
     */
    public static String DataFormDicKey = "DIC_DATAFORMAT";


    /**
     * 从文件夹目录结构生成文件格式模板树
     *
     * @param dir 文件夹路径
     * @return
     */
    public static RealFileModelNodeDTO loadPackageTree(Long modelId, String dir, String packageName, List<DmDictValueDTO> fileFormats) {
        // If the path is missing, is not a directory, or cannot be listed, the bare package node
        // is returned.
        RealFileModelNodeDTO rootNode = new RealFileModelNodeDTO(packageName, false, "", "", 2, ""); //数据包
        rootNode.setModelId(modelId);
        File rootFile = new File(dir);
        if (!rootFile.isDirectory() || !rootFile.exists()) {
            return rootNode;
        }
        File[] subFiles = rootFile.listFiles();
        if (subFiles == null) {
            return rootNode;
        }
        // Files are gathered and added only after every subfolder, so format nodes follow folder
        // nodes among the children.
        List<String> files = new ArrayList<>();
        for (File item : subFiles) {
            if (item.isFile()) {
                files.add(item.getPath());
            } else {
                appendFolder(item.getPath(), rootNode, fileFormats);
            }
        }
        appendFile(files, rootNode, fileFormats);//文件加到最后一级
        return rootNode;

    }

    /**
     * 生成实际模板对象
     *
     * @param treeNode
     * @return
     */
    public static DataPackage getPackage(RealFileModelNodeDTO treeNode) {
        // The holder lets the recursion report whether any node is marked as the key; it starts
        // from the root's own flag.
        RefObject<Boolean> hasModelKey = new RefObject<>();
        hasModelKey.set(treeNode.getModelKey());
        DataPackage dataPackage = new DataPackage();
        dataPackage.setName(treeNode.getNodeName());
        dataPackage.setIsDataKey(treeNode.getModelKey());
        getDataPackageCall(treeNode, dataPackage, hasModelKey);//递归填充文件夹及文件
        // Thrown when neither the root nor any descendant has modelKey set to true.
        if (!hasModelKey.get()) {
            throw new RuntimeException("未设置主数据标识");
        }
        return dataPackage;
    }


    private static void getDataPackageCall(RealFileModelNodeDTO treeNode, DatumModelDataObject dataPackage, RefObject<Boolean> hasModelKey) {
        for (RealFileModelNodeDTO item : treeNode.getChildren()) {
            if (item.getModelKey()) {
                hasModelKey.set(true);
            }
            FileModelNodeTypeEnum nodeType = FileModelNodeTypeEnum.getByValue(item.getNodeType());
            // Nested package nodes are skipped, so nothing beneath them is converted.
            switch (nodeType) {
                case DataPackage:
                    break;
                case DataFolder:
                    DataFolder dataFolder = new DataFolder();
                    dataFolder.setName(item.getNodeName());
                    // The folder is matched by a fixed name: a string rule whose text is the
                    // folder's own name.
                    dataFolder.setFolderNameRulerType(DataFolderNameRulerEnum.FixedName);
                    CustomNameRuler ruler = new CustomNameRuler();
                    ruler.setType(CustomNameRulerTypeEnum.String);
                    ruler.setCustomString(dataFolder.getName());
                    dataFolder.setCustomNameRuler(ruler);
                    List<String> folderProperties = new ArrayList<>();
                    // An empty property key, or the value "无" ("none"), leaves the property list
                    // empty.
                    if (StringUtil.isNotEmpty(item.getPropertyKey()) && !"无".equals(item.getPropertyKey())) {
                        folderProperties.add(item.getPropertyKey());
                    }
                    dataFolder.setProperties(folderProperties);
                    dataFolder.setIsDataKey(item.getModelKey());
                    // Children are filled in before the folder is attached, and the key flag is
                    // shared through the whole recursion.
                    getDataPackageCall(item, dataFolder, hasModelKey);
                    dataPackage.getChildren().add(dataFolder);
                    break;
                // Only the format node itself becomes a DataFile; its sample-file leaves are not
                // carried over.
                case DataFile:
                    DataFile dataFile = new DataFile();
                    dataFile.setName(item.getNodeName());
                    dataFile.setDataFormat(item.getFormat());
                    dataFile.setFileExtension(item.getFileExtension());
                    List<String> properties = new ArrayList<>();
                    if (StringUtil.isNotEmpty(item.getPropertyKey()) && !"无".equals(item.getPropertyKey())) {
                        properties.add(item.getPropertyKey());
                    }
                    dataFile.setProperties(properties);
                    dataFile.setIsDataKey(item.getModelKey());
                    dataPackage.getChildren().add(dataFile);
                    break;
            }
        }
    }


    /**
     * 添加文件夹
     *
     * @param folder
     * @param pNode
     */
    private static void appendFolder(String folder, RealFileModelNodeDTO pNode, List<DmDictValueDTO> fileFormats) {
        File dir = new File(folder);
        // The folder node is attached before its contents. An unlistable folder stays as an empty
        // node.
        RealFileModelNodeDTO node = pNode.appendNode(dir.getName(), false, "", "", 1, "");
        File[] subFiles = dir.listFiles();
        if (subFiles == null) {
            return;
        }
        List<String> files = new ArrayList<>();
        for (File item : subFiles) {
            if (item.isFile()) {
                files.add(item.getPath());
            } else {
                appendFolder(item.getPath(), node, fileFormats);
            }
        }
        appendFile(files, node, fileFormats);//文件加到最后一级
    }

    /**
     * 添加文件节点
     *
     * @param files
     * @param pNode
     * @param fileFormats
     */
    private static void appendFile(List<String> files, RealFileModelNodeDTO pNode, List<DmDictValueDTO> fileFormats) {
        // The catch-all node is created up front with extension ".*", which never equals a real
        // extension. It is removed at the end if nothing lands in it.
        RealFileModelNodeDTO nodeOther = pNode.appendNode("其他文件", false, "其他文件", ".*", 0, "无");
        for (String file : files) {
            boolean onTree = false;
            File subFile = new File(file);
            //首先查找是否存在相同后缀的树文件
            String ext = FileUtil.getExtension(file).toUpperCase(Locale.ROOT);
            // Children include format nodes created for earlier files in this same loop. For
            // example, with a.shp then b.shp, the first file creates a dictionary node and the
            // second finds it here.
            for (RealFileModelNodeDTO item : pNode.getChildren()) {
                //对于“.TIF”和“.TIFF”的情况可能无法避免
                if (!ext.isEmpty() && ext.equals(item.getFileExtension())) {
                    //不中断遍历，所有同后缀节点均添加该文件
                    item.appendNode(subFile.getName(), false, "", "", 99, "");
                    onTree = true;
                }
            }
            if (!onTree) {
                boolean onDic = false;
                // The first dictionary entry whose code matches wins. Its code is compared as "."
                // plus the upper-cased code, so code "tif" matches ".TIF".
                for (DmDictValue item : (List<DmDictValue>) (List) fileFormats) {
                    String tmp = item.getCode().toUpperCase(Locale.ROOT);
                    if (ext.equals("." + tmp)) {
                        // The new format node is named after the dictionary entry, and the file is
                        // added under it as a leaf.
                        RealFileModelNodeDTO node = pNode.appendNode(item.getName(), false, item.getName(), "." + tmp, 0, "无");
                        node.appendNode(subFile.getName(), false, "", "", 99, "");
                        onDic = true;
                        break;
                    }
                }
                if (!onDic) {//不存在树文件，且文件格式不在字典表中，归属其他文件
                    nodeOther.appendNode(subFile.getName(), false, "", "", 99, "");
                }
            }
        }
        //“其他文件”节点下无文件时移除该节点
        if (nodeOther.getChildren().size() == 0) {
            // This keeps empty "其他文件" groups out of the template.
            pNode.getChildren().remove(nodeOther);
        }
    }

}
