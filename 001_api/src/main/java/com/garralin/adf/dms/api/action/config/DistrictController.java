/*
 * Serves administrative-district configuration over HTTP under /config/district, at three levels:
 * district schemes, their numbered levels, and the district items (units) inside a scheme. Most
 * handlers forward request parameters or a JSON body to the injected DistrictService and wrap the
 * result in Response.ok. The two item-detail endpoints also combine two service calls: they first
 * load one item, then, when withChildren is true, load its sub-tree through getDistrictItem and
 * attach it as children. The region endpoint is the one handler that can answer with
 * Response.error. It does so instead of returning a null geometry.
 */
package com.garralin.adf.dms.api.action.config;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.dto.district.DistrictCreateDTO;
import com.garralin.adf.dms.datasource.dto.district.DistrictEditDTO;
import com.garralin.adf.dms.datasource.dto.district.DistrictItemDTO;
import com.garralin.adf.dms.datasource.dto.district.DistrictItemEditDTO;
import com.garralin.adf.dms.datasource.dto.district.DistrictItemImportDTO;
import com.garralin.adf.dms.datasource.dto.district.DistrictLevelCreateDTO;
import com.garralin.adf.dms.datasource.dto.district.DistrictLevelDTO;
import com.garralin.adf.dms.datasource.dto.district.DistrictLevelEditDTO;
import com.garralin.adf.dms.datasource.dto.district.DistrictTreeDTO;
import com.garralin.adf.dms.datasource.dto.district.DmDistrictDTO;
import com.garralin.adf.dms.datasource.service.DistrictService;
import com.garralin.adf.gis.basic.geometry.IGeometry;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/config/district")
@Api(tags = "04.10-配置管理-政区方案配置")
public class DistrictController {

    /**
     * Single injected service; the controller keeps no other state, so every handler works only
     * with its own request.
     */
    @Resource
    private DistrictService districtService;

    @ApiOperation("01-获取行政区域方案列表")
    @GetMapping("/list")
    public Response<List<DmDistrictDTO>> list() {
        return Response.ok(districtService.list());
    }

    @ApiOperation("02-获取区域方案-级别树")
    @GetMapping("/dic/level/tree")
    public Response<List<DistrictTreeDTO>> tree() {
        return Response.ok(districtService.tree());
    }

    @ApiOperation("03-获取区域方案的所有区域级别")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "districtId", value = "行政区域方案唯一标识")
    })
    @GetMapping("/level/list")
    public Response<List<DistrictLevelDTO>> getDistrictLevels(@RequestParam Long districtId) {
        return Response.ok(districtService.getDistrictLevels(districtId));
    }

    @ApiOperation("04-获取区域单元树")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "districtId", value = "行政区域方案唯一标识", required = true),
            @ApiImplicitParam(name = "pid", value = "父节点标识"),
            @ApiImplicitParam(name = "pCode", value = "父政区编码，如果pid为null时才生效"),
            @ApiImplicitParam(name = "withChildren", value = "是否获取孩子节点信息"),
            @ApiImplicitParam(name = "keyword", value = "关键词"),
            @ApiImplicitParam(name = "searchCount", value = "搜索结果返回上限")
    })
    @GetMapping("/tree")
    public Response<List<DistrictItemDTO>> getDistrictItem(@RequestParam Long districtId
            , @RequestParam(required = false) Long pid
            , @RequestParam(required = false) String pCode
            , @RequestParam(required = false, defaultValue = "false") Boolean withChildren
            , @RequestParam(required = false) String keyword
            , @RequestParam(required = false) Integer searchCount) {
        // The service signature takes keyword before withChildren, which is not the order of the
        // request parameters, so keep the argument order in sync when editing.
        return Response.ok(districtService.getDistrictItem(districtId, pid, pCode,
                keyword, withChildren, searchCount));
    }

    @ApiOperation("05-获取区域单元树(按首字母分组)")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "districtId", value = "行政区域方案唯一标识", required = true),
            @ApiImplicitParam(name = "pid", value = "父节点标识"),
            @ApiImplicitParam(name = "withChildren", value = "是否获取孩子节点信息"),
            @ApiImplicitParam(name = "keyword", value = "关键词")
    })
    @GetMapping("/tree/group")
    public Response<Map<String, List<DistrictItemDTO>>> getDistrictItemsGroup(@RequestParam Long districtId
            , @RequestParam(required = false, defaultValue = "-1") Long pid
            , @RequestParam(required = false, defaultValue = "false") Boolean withChildren
            , @RequestParam(required = false) String keyword) {
        return Response.ok(districtService.getDistrictItemsGroup(districtId, pid, keyword, withChildren));
    }

    @ApiOperation("06-添加行政区域方案")
    @PostMapping("")
    public Response<Long> addDistrict(@RequestBody DistrictCreateDTO createDTO) {
        return Response.ok(districtService.addDistrict(createDTO));
    }

    @ApiOperation("07-修改行政区域方案")
    @PutMapping("")
    public Response updateDistrict(@RequestBody DistrictEditDTO editDTO) {
        districtService.updateDistrict(editDTO);
        return Response.ok();
    }

    @ApiOperation("08-删除行政区域方案")
    @DeleteMapping("/{id}")
    public Response deleteDistrict(@PathVariable Long id) {
        districtService.deleteDistrict(id);
        return Response.ok();
    }

    @ApiOperation("09-设置默认区域方案")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "目录标识", required = true),
            @ApiImplicitParam(name = "isDefault", value = "是否为默认", required = true, dataType = "Boolean")
    })
    @PutMapping("/default")
    public Response setDefaultDistrict(@RequestParam Long id, @RequestParam Boolean isDefault) {
        districtService.setDefaultDistrict(isDefault, id);
        return Response.ok();
    }

    @ApiOperation("10-获取区域级别详情")
    @GetMapping("/level")
    public Response<DistrictLevelDTO> getDistrictLevelDetail(@RequestParam Long districtId
            , @RequestParam Short index) {
        return Response.ok(districtService.getDistrictLevelDetail(districtId, index));
    }

    @ApiOperation("11-添加区域级别")
    @PostMapping("/level")
    public Response addDistrictLevel(@RequestBody DistrictLevelCreateDTO createDTO) {
        districtService.addDistrictLevel(createDTO);
        return Response.ok();
    }

    @ApiOperation("12-修改区域级别")
    @PutMapping("/level")
    public Response updateDistrictLevel(@RequestBody DistrictLevelEditDTO editDTO) {
        districtService.updateDistrictLevel(editDTO);
        return Response.ok();
    }

    @ApiOperation("13-删除区域级别")
    @DeleteMapping("/level")
    public Response deleteDistrictLevel(@RequestParam Long districtId
            , @RequestParam Short index) {
        districtService.deleteDistrictLevel(districtId, index);
        return Response.ok();
    }

    @ApiOperation("14-导入区域单元")
    @PostMapping("/item/import")
    public Response importDistrictItems(@RequestBody DistrictItemImportDTO importDTO) {
        districtService.importDistrictItems(importDTO);
        return Response.ok();
    }

    @ApiOperation("15-获取区域单元详情")
    @GetMapping("/item")
    public Response<DistrictItemDTO> getDistrictItemDetail(@RequestParam Long id
        , @RequestParam(required = false) Long districtId
    , @RequestParam(required = false) Boolean withChildren) {
        // The item is looked up by id alone; districtId is only needed when children are
        // requested.
        DistrictItemDTO districtItemDTO = districtService.getDistrictItemDetail(id);
        if(districtItemDTO != null && Boolean.TRUE.equals(withChildren)) {
            // Spring's Assert throws IllegalArgumentException when withChildren is true but
            // districtId is missing. This check runs only after an item was found, so an unknown
            // id without districtId still returns ok(null).
            Assert.notNull(districtId, "未设置districtId");
            // Loads the sub-tree under this item: pid is the item's id, no parent code, no
            // keyword, children included, and no result limit.
            districtItemDTO.setChildren(districtService.getDistrictItem(districtId, id, null, null, true,null));
        }
        return Response.ok(districtItemDTO);
    }

    @ApiOperation("15.2-获取区域单元详情")
    @GetMapping("/itemByCode")
    public Response<DistrictItemDTO> getDistrictItemDetail(@RequestParam(required = false) Long districtId
            ,@RequestParam(required = false) Integer level
            , @RequestParam String code
            , @RequestParam(required = false) Boolean withChildren) {
        DistrictItemDTO districtItemDTO = districtService.getDistrictItemDetail(districtId, level, code);
        if(districtItemDTO != null && Boolean.TRUE.equals(withChildren)) {
            // districtId is replaced with the found item's own scheme id, so children load
            // correctly even when the client sent no districtId or a different one.
            districtId = districtItemDTO.getDistrictId();
            // pid is passed as null here, so the children are selected by parent code; by the
            // /tree annotation, pCode only takes effect when pid is null.
            districtItemDTO.setChildren(districtService.getDistrictItem(districtId, null, code, null, true,null));
        }
        return Response.ok(districtItemDTO);
    }

    @ApiOperation("16-修改区域单元")
    @PostMapping("/item")
    public Response updateDistrictItem(@RequestBody DistrictItemEditDTO editDTO) {
        districtService.updateDistrictItem(editDTO);
        return Response.ok();
    }

    @ApiOperation("17-删除区域单元")
    @DeleteMapping("/item")
    public Response deleteDistrictItem(@RequestParam Long districtId
            , @RequestParam Long id) {
        districtService.deleteDistrictItem(districtId, id);
        return Response.ok();
    }

    @ApiOperation("18-获取区域单元范围")
    @GetMapping("/item/region")
    public Response<String> getDistrictItemExtent(@RequestParam Long id) {
        IGeometry geometry = districtService.getDistrictItemGeometry(id);
        // A missing geometry returns Response.error with a message rather than ok with null, so
        // clients can see the failure.
        if (geometry == null) {
            return Response.error("未读取到政区单元范围");
        }
        // The geometry is returned as WKT text.
        return Response.ok(geometry.toWkt());
    }

    @ApiOperation("19-设置默认区域单元")
    @PutMapping("/item/default")
    public Response updateDistrictLevel(@RequestParam Long districtId
            , @RequestParam(required = false) Long id) {
        districtService.setDefaultDistrictItem(districtId, id);
        return Response.ok();
    }

    @ApiOperation("20-获取默认区域单元")
    @GetMapping("/item/default")
    public Response<DistrictItemDTO> getDefaultDistrictItem(@RequestParam(required = false) Long districtId) {
        return Response.ok(districtService.getDefaultDistrictItem(districtId));
    }

    @ApiOperation("21-区域单元空间查询")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "districtId", value = "政区方案id，不设置使用默认的政区方案", required = false),
            @ApiImplicitParam(name = "level", value = "政区级别，从1开始", required = true),
            @ApiImplicitParam(name = "geometry", value = "查询wkt", required = true),
    })
    @GetMapping("/item/query")
    public Response<List<DistrictItemDTO>> queryDistrictItem(@RequestParam(required = false) Long districtId
            , @RequestParam Short level, @RequestParam String geometry) {
        return Response.ok(districtService.queryDistrictItem(districtId, level, geometry));
    }
}
