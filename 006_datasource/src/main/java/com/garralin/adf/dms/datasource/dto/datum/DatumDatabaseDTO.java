package com.garralin.adf.dms.datasource.dto.datum;

import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DatabaseDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * 文件数据库-连接信息
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("文件数据库")
public class DatumDatabaseDTO extends DataSourceDTO
{
	/**
	 * 存储数据库
	 */
	@ApiModelProperty("存储数据库")
	private DatabaseDTO geoDatabase;
	/**
	 * 存储节点
	 */
	@ApiModelProperty("存储节点")
	private List<DataSourceDTO> fileStorage;
}
