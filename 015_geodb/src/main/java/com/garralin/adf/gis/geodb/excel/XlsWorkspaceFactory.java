/*
 * Creates and opens Excel-backed feature workspaces registered under the name "xls".
 * createWorkspace writes an empty workbook to the given path and then passes the same arguments to
 * openWorkspace. openWorkspace wraps them in an ExcelWorkspace and returns it only if open()
 * succeeds, otherwise null.
 */
package com.garralin.adf.gis.geodb.excel;

import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IWorkspaceFactory;
import com.garralin.adf.gis.geodb.metadata.ExcelWorkspace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import lombok.SneakyThrows;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Xls工作空间工厂实现类
 */
public class XlsWorkspaceFactory implements IWorkspaceFactory {
    @Override
    public String getName() {
        return "xls";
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

    @SneakyThrows
    @Override
    public IFeatureWorkspace createWorkspace(String url, String userName, String password,
            Map options) {
        try {
            File file = new File(url);
            // The extension check ignores case, so "DATA.XLS" gets the legacy binary format, while
            // any other name, including ".xlsx" or none, gets the OOXML format.
            if (file.getName().toLowerCase().endsWith(".xls")) {
                HSSFWorkbook wb = new HSSFWorkbook();
                wb.write(file);
                wb.close();
            } else {
                XSSFWorkbook wb = new XSSFWorkbook();
                // FileOutputStream truncates any existing file at url, and try-with-resources
                // closes the stream before wb.close().
                try (FileOutputStream out = new FileOutputStream(file)) {
                    wb.write(out);
                }
                wb.close();
            }

            return openWorkspace(url, userName, password, options);
        } catch (IOException e) {
            throw e;
        }
    }
}
