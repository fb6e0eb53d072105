/*
 * Reports the connection type "excel" and adds a third way to open a workbook, through a connected
 * file storage instead of a local path.
 */
package com.garralin.adf.gis.geodb.excel;

import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.metadata.ExcelWorkspace;

import java.util.Map;

/**
 * Excel(csv、xls、xlsx)工作空间工厂；本地文件的打开与创建同Xls工作空间工厂，另可经文件存储打开
 */
public class ExcelWorkspaceFactory extends XlsWorkspaceFactory {
    @Override
    public String getName() {
        return "excel";
    }

    /**
     * 经文件存储打开工作空间
     *
     * @param url         文件在存储中的路径
     * @param fileStorage 已连接的文件存储
     * @param options     连接参数
     * @return 工作空间，打开失败为null
     */
    public IFeatureWorkspace openWorkspace(String url, IFileStorage fileStorage, Map options) {
        IFeatureWorkspace workspace = new ExcelWorkspace(this, url, fileStorage, options);
        // A failed open() returns null and the constructed workspace is dropped, so callers must
        // check for null.
        if (workspace.open()) {
            return workspace;
        }
        return null;
    }
}
