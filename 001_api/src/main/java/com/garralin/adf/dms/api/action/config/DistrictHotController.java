/*
 * REST endpoints under /config/district/hot for listing, creating, editing and deleting
 * hot-district records, and for reading their dataset and extent. Every handler forwards its
 * parameter or JSON body to DistrictHotService and wraps the outcome in a Response. The controller
 * holds no state, and no call order is required between the endpoints.
 */
package com.garralin.adf.dms.api.action.config;

import com.garralin.adf.dms.common.dto.ExtentDTO;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.dto.district.HotDistrictDatasetDTO;
import com.garralin.adf.dms.datasource.dto.district.HotDistrictRecordDTO;
import com.garralin.adf.dms.datasource.service.DistrictHotService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/config/district/hot")
@Api(tags = "04.11-配置管理-热点区域配置")
public class DistrictHotController {

    /**
     * Injected service that all endpoints delegate to; the field name differs from the type name.
     */
    @Resource
    private DistrictHotService hotDistrictService;

    @ApiOperation("01-获取热点区域列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "keyword", value = "关键词")
    })
    @GetMapping("/list")
    public Response<List<HotDistrictRecordDTO>> list(@RequestParam(required = false) String keyword) {
        // Without a keyword, null is forwarded to the service.
        return Response.ok(hotDistrictService.list(keyword));
    }

    @ApiOperation("02-添加热点区域")
    @PostMapping("")
    public Response<Integer> add(@RequestBody HotDistrictRecordDTO addDTO) {
        // The Integer in the response is the value the service returns for the new record.
        return Response.ok(hotDistrictService.add(addDTO));
    }

    @ApiOperation("03-修改热点区域")
    @PutMapping("")
    public Response update(@RequestBody HotDistrictRecordDTO editDTO) {
        hotDistrictService.update(editDTO);
        return Response.ok();
    }

    @ApiOperation("04-删除热点区域")
    @ApiImplicitParam(name = "id", value = "标识", required = true)
    @DeleteMapping("")
    public Response delete(@RequestParam Integer id) {
        hotDistrictService.delete(id);
        return Response.ok();
    }

    @ApiOperation("05-获取热点区域数据集详情")
    @GetMapping("/dataset")
    public Response<HotDistrictDatasetDTO> getHotDistrictDataset() {
        // Takes no parameters; the service alone decides which dataset details to return.
        return Response.ok(hotDistrictService.getHotDistrictDataset());
    }

    @ApiOperation("06-获取热点区域的四至")
    @GetMapping("/region")
    public Response<ExtentDTO> getHotDistrictExtent(@RequestParam Integer id) {
        return Response.ok(hotDistrictService.getHotDistrictExtent(id));
    }
}
