/*
 * REST endpoints under /datasource/relation read and write dataset relations by handing every
 * request straight to DatasetRelationService and wrapping its result in Response.ok. Reads return
 * the relations of one dataset, optionally narrowed by a relation value, or details of the related
 * datasets keyed by string. Writes add one relation, add a batch, or delete by dataset id. The
 * injected service is the only state.
 */
package com.garralin.adf.dms.api.action.datasource;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.entity.DsDatasetRelation;
import com.garralin.adf.dms.datasource.service.DatasetRelationService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/datasource/relation")
@Api(tags = "01.10-数据集关联关系")
public class DatasetRelationController {
    @Resource
    private DatasetRelationService datasetRelationService;

    @ApiOperation("01-获取数据集关联关系")
    @GetMapping("datasetrel")
    public Response<List<DsDatasetRelation>> getDatasetRelations(String datasetId, @RequestParam(required = false) String relation) {
        // Only a missing relation parameter selects the one-argument overload; an empty string is
        // not null, so it goes to the two-argument call as a filter value.
        if (relation == null) {
            return Response.ok(datasetRelationService.getDatasetRelations(datasetId));
        } else {
            return Response.ok(datasetRelationService.getDatasetRelations(datasetId, relation));
        }
    }

    @ApiOperation("02-获取关联数据集详情")
    @GetMapping("datasetrel/detail")
    public Response<Map<String, DatasetDTO>> getDatasetDetail(String datasetId) {
        return Response.ok(datasetRelationService.getRelateDatasetDetail(datasetId));
    }

    @ApiOperation("03-新增数据集关联关系")
    @PostMapping("add")
    public Response getDatasetRelations(@RequestBody DsDatasetRelation datasetRelation) {
        return Response.ok(datasetRelationService.addRelation(datasetRelation));
    }

    @ApiOperation("04-批量新增数据集关联关系")
    @PostMapping("batchadd")
    public Response batchAddRelation(@RequestBody List<DsDatasetRelation> datasetRelations) {
        return Response.ok(datasetRelationService.batchAddRelation(datasetRelations));
    }

    @ApiOperation("05-删除数据集关联关系")
    @PostMapping("datasetdel")
    public Response deleteDatasetRelation(String datasetId) {
        return Response.ok(datasetRelationService.deleteDatasetRelation(datasetId));
    }
}
