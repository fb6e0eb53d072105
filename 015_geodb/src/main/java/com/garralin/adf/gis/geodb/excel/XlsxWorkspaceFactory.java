/*
 * Registers Excel workspaces under the name "xlsx". openWorkspace builds an ExcelWorkspace and
 * returns it only when open() reports success, else null, while createWorkspace always throws
 * UnsupportedOperationException.
 */
package com.garralin.adf.gis.geodb.excel;

import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IWorkspaceFactory;
import com.garralin.adf.gis.geodb.metadata.ExcelWorkspace;

import java.util.Map;

/**
 * Xlsx工作空间工厂实现类
 */
public class XlsxWorkspaceFactory implements IWorkspaceFactory {
    @Override
    public String getName() {
        return "xlsx";
    }

    @Override
    public IFeatureWorkspace openWorkspace(String url, String userName, String password,
            Map options) {
        IFeatureWorkspace workspace = new ExcelWorkspace(this, url, userName, password, options);
        if (workspace.open()) {
            return workspace;
        }
        return null;
    }

    @Override
    public IFeatureWorkspace createWorkspace(String url, String userName, String password,
            Map options) {
        // Nothing is written to disk before this throw, so the call leaves no file at url.
        throw new UnsupportedOperationException("暂不支持创建");
    }
}
