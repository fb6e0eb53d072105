/*
 * Serves per-role data permissions at three nested levels under /datasource/rights: data sources,
 * the datasets of one data source, and the fields of one dataset. Each level has a GET that lists
 * a role's rights, narrowed first by dsKey and then by datasetId, and a POST on the same path that
 * saves rights from a JSON body. Every handler calls DataSourceRightService directly and wraps its
 * result, or nothing, in Response.ok.
 */
package com.garralin.adf.dms.api.action.datasource;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.dto.right.DsDataSourceRightSaveDTO;
import com.garralin.adf.dms.datasource.dto.right.DsDatasetRightSaveDTO;
import com.garralin.adf.dms.datasource.dto.right.DsFieldRightSaveDTO;
import com.garralin.adf.dms.datasource.dto.right.DsRightDTO;
import com.garralin.adf.dms.datasource.service.DataSourceRightService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/datasource/rights")
@Api(tags = "01.16-数据角色权限")
public class DataSourceRightController {

    @Resource
    private DataSourceRightService dataSourceRightService;

    @ApiOperation(value = "01-查询空间库数据源权限")
    @ApiImplicitParam(name = "roleId", value = "角色ID", required = true, paramType = "query")
    @GetMapping("/datasources")
    public Response<List<DsRightDTO>> listDataSourceRights(@RequestParam String roleId) {
        return Response.ok(dataSourceRightService.listDataSourceRights(roleId));
    }


    @ApiOperation(value = "02-查询数据集列表权限")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "roleId", value = "角色ID", required = true, paramType = "query"),
            @ApiImplicitParam(name = "dsKey", value = "数据源key", required = true, paramType = "query")
    })
    @GetMapping("/datasets")
    public Response<List<DsRightDTO>> listDatasetRights(@RequestParam String roleId, @RequestParam String dsKey) {
        return Response.ok(dataSourceRightService.listDatasetRights(roleId, dsKey));
    }

    @ApiOperation(value = "03-查询字段权限")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "roleId", value = "角色ID", required = true, paramType = "query"),
            @ApiImplicitParam(name = "dsKey", value = "数据源key", required = true, paramType = "query"),
            @ApiImplicitParam(name = "datasetId", value = "数据集ID", required = true, paramType = "query")
    })
    @GetMapping("/fields")
    public Response<List<DsRightDTO>> listFieldRights(@RequestParam String roleId,
                                                      @RequestParam String dsKey,
                                                      @RequestParam String datasetId) {
        // All three identifiers are required and are passed in the order roleId, dsKey, datasetId,
        // so the service receives the data-source key along with the dataset id.
        return Response.ok(dataSourceRightService.listFieldRights(roleId, dsKey,datasetId));
    }


    @ApiOperation(value = "04-批量保存数据源连接权限")
    @PostMapping("/datasources")
    public Response saveDataSourceRights(@RequestBody DsDataSourceRightSaveDTO saveDTO) {
        dataSourceRightService.saveDataSourceRights(saveDTO);
        return Response.ok();
    }

    @ApiOperation(value = "05-批量保存数据集权限")
    @PostMapping("/datasets")
    public Response saveDatasetRights(@RequestBody DsDatasetRightSaveDTO saveDTO) {
        dataSourceRightService.saveDatasetRights(saveDTO);
        return Response.ok();
    }

    @ApiOperation(value = "06-保存数据集字段权限")
    @PostMapping("/fields")
    public Response saveFieldRights(@RequestBody DsFieldRightSaveDTO saveDTO) {
        dataSourceRightService.saveFieldRights(saveDTO);
        return Response.ok();
    }

}
