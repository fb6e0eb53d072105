package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.dto.create.TableCreateDTO;
import com.garralin.adf.dms.datasource.dto.create.TableEditDTO;
import com.garralin.adf.dms.datasource.dto.create.TableViewCreateDTO;
import com.garralin.adf.dms.datasource.dto.create.TableViewEditDTO;

/**
 * @Description 一般表创建相关Service
 */
public interface TableDatasetService {

    /**
     * 创建非空间表
     */
    String createTable(TableCreateDTO createDTO);

    /**
     * 修改非空间表
     */
    void updateTable(TableEditDTO editDTO);

    /**
     * 创建一般表视图
     */
    String createTableView(TableViewCreateDTO createDTO);

    /**
     * 更新一般表视图
     */
    void updateTableView(TableViewEditDTO editDTO);

}
