/*
 * Describes a file database as a data source that pairs one storage database with a list of
 * storage-node data sources. Lombok @Data generates the accessors, equals, hashCode and toString.
 */
package com.garralin.adf.dms.datasource.datum.dto;

import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DatabaseDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel("文件数据库")
public class DatumDatabaseDTO extends DataSourceDTO {
    @ApiModelProperty("存储数据库")
    private DatabaseDTO geoDatabase;
    /**
     * Holds full data-source objects here, whereas DatumDatabaseUrlDTO names the same parts only
     * by key.
     */
    @ApiModelProperty("存储节点")
    private List<DataSourceDTO> fileStorage;
}
