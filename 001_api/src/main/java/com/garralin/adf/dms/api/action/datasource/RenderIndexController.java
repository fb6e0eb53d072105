/*
 * Exposes render-index operations under /datasource/render as POST endpoints, each passing its
 * input straight to the injected RenderIndexService and wrapping the result in Response.ok. Vector
 * and raster creation come in single and batch forms. A single call takes one DTO and returns a
 * DatasetRenderDTO, while a batch call takes a JSON array and returns a list of
 * RenderIndexResultDTO. The controller keeps no state of its own beyond the service reference.
 */
package com.garralin.adf.dms.api.action.datasource;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.IMEServiceCreateDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.RenderIndexResultDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.RenderIndexSelectDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.VTileServiceCreateDTO;
import com.garralin.adf.dms.datasource.service.RenderIndexService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 渲染索引控制器
 */
@RestController
@RequestMapping("/datasource/render")
@Api(tags = "01.09-渲染索引")
public class RenderIndexController {

    @Resource
    private RenderIndexService renderIndexService;

    @ApiOperation(value = "01-批量创建矢量渲染索引")
    @PostMapping("/batchcreatevector")
    public Response<List<RenderIndexResultDTO>> batchCreateVectorRenderIndex(@RequestBody List<VTileServiceCreateDTO> services) {
        // The batch and single vector endpoints call two overloads of createVectorRenderIndex,
        // chosen at compile time by whether the argument is a List or one VTileServiceCreateDTO.
        return Response.ok(renderIndexService.createVectorRenderIndex(services));
    }

    @ApiOperation(value = "02-创建矢量渲染索引")
    @PostMapping("/createvector")
    public Response<DatasetRenderDTO> createVectorRenderIndex(@RequestBody VTileServiceCreateDTO service) {
        return Response.ok(renderIndexService.createVectorRenderIndex(service));
    }

    @ApiOperation(value = "03-批量创建栅格渲染索引")
    @PostMapping("/batchcreateraster")
    public Response<List<RenderIndexResultDTO>> batchCreateRasterRenderIndex(@RequestBody List<IMEServiceCreateDTO> services) {
        return Response.ok(renderIndexService.createRasterRenderIndex(services));
    }

    @ApiOperation(value = "04-创建栅格渲染索引")
    @PostMapping("/createraster")
    public Response<DatasetRenderDTO> createRasterRenderIndex(@RequestBody IMEServiceCreateDTO service) {
        return Response.ok(renderIndexService.createRasterRenderIndex(service));
    }

    @ApiOperation(value = "05-创建瓦片渲染索引")
    @PostMapping("/createtile")
    public Response<DatasetRenderDTO> createTileRenderIndex(@RequestBody IMEServiceCreateDTO service) {
        // Tile creation takes the same IMEServiceCreateDTO as raster creation, and only the
        // service method called differs.
        return Response.ok(renderIndexService.createTileRenderIndex(service));
    }

    @ApiOperation(value = "06-保存选择的渲染索引")
    @PostMapping("/saveselect")
    public Response<List<RenderIndexResultDTO>> createTileRenderIndex(@RequestBody List<RenderIndexSelectDTO> services) {
        return Response.ok(renderIndexService.saveSelectRenderIndex(services));
    }

    @ApiOperation(value = "07-删除数据集渲染索引")
    @PostMapping("/delete")
    public Response deleteRenderIndex(String datasetId){
        renderIndexService.deleteDatasetRender(datasetId);
        // Returns an ok response with no data once the service call completes; an exception from
        // the service propagates instead.
        return Response.ok();
    }

    @ApiOperation(value = "08-创建临时渲染索引")
    @PostMapping("/temp")
    public Response<DatasetRenderDTO> createTempRenderIndex(String datasetId){
        return Response.ok(renderIndexService.createTempRenderIndex(datasetId));
    }
}
