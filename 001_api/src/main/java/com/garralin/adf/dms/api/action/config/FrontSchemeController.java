/*
 * Serves the REST endpoints under /front/scheme for storing front-end schemes, grouped by a type
 * string each caller defines. A scheme is addressed either by type plus name or by a single key,
 * and both ways exist for detail and delete. Every handler delegates to FrontSchemeService. The
 * two detail handlers turn a null result into a logged error Response, while the others return ok
 * after the service call.
 */
package com.garralin.adf.dms.api.action.config;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.config.dto.frontscheme.FrontSchemeDTO;
import com.garralin.adf.dms.config.service.FrontSchemeService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 通用方案管理
 */
@RestController
@RequestMapping("/front/scheme")
@Api(tags = "04.02-通用方案管理")
public class FrontSchemeController {

    /**
     * Used only to record lookups that found no scheme.
     */
    private static final Logger log = LoggerFactory.getLogger(FrontSchemeController.class);

    @Resource
    private FrontSchemeService frontSchemeService;

    @ApiOperation("01-获取方案列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "type", value = "方案类型（不同功能使用不同类型，可自行定义）", required = true),
            @ApiImplicitParam(name = "keyword", value = "关键词")
    })
    @GetMapping("/list")
    public Response<List<FrontSchemeDTO>> list(@RequestParam String type,
                                               @RequestParam(required = false) String keyword) {
        // type is required and keyword optional; keyword arrives as null when omitted.
        return Response.ok(frontSchemeService.list(type, keyword));
    }


    @ApiOperation("02-获取方案详情")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "type", value = "方案类型（不同功能使用不同类型，可自行定义）", required = true),
            @ApiImplicitParam(name = "name", value = "名称", required = true)
    })
    @GetMapping("")
    public Response<FrontSchemeDTO> getDetail(@RequestParam String type,
                                              @RequestParam String name) {
        // A null result means no scheme matches this type and name.
        FrontSchemeDTO frontScheme = frontSchemeService.getDetail(type, name);
        if (frontScheme == null) {
            // The log line records type and name, but the client only gets the generic message.
            log.error(type + " " + name + "方案不存在！");
            return Response.error("方案不存在！");
        }
        return Response.ok(frontScheme);
    }

    @ApiOperation("02.1-获取方案详情")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "key", value = "方案key", required = true)
    })
    @GetMapping("/detail")
    public Response<FrontSchemeDTO> getDetailByKey(@RequestParam String key) {
        // Same null handling as getDetail, with the key as the only lookup value.
        FrontSchemeDTO frontScheme = frontSchemeService.getDetailByKey(key);
        if (frontScheme == null) {
            log.error(key + "方案不存在！");
            return Response.error("方案不存在！");
        }
        return Response.ok(frontScheme);
    }

    @ApiOperation("03-新增方案")
    @PostMapping("")
    public Response<String> add(@RequestBody FrontSchemeDTO schemeDTO) {
        // The String returned by add is sent back to the caller.
        return Response.ok(frontSchemeService.add(schemeDTO));
    }

    @ApiOperation("04-修改方案")
    @PutMapping("")
    public Response update(@RequestBody FrontSchemeDTO schemeDTO) {
        // Declared as a raw Response, but it still wraps whatever update returns.
        return Response.ok(frontSchemeService.update(schemeDTO));
    }

    @ApiOperation("05-删除方案")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "type", value = "方案类型（不同功能使用不同类型，可自行定义）", required = true),
            @ApiImplicitParam(name = "name", value = "名称", required = true)
    })
    @DeleteMapping("")
    public Response deleteByName(@RequestParam String type,
                                 @RequestParam String name) {
        // Removes the scheme by type and name; the response carries no data.
        frontSchemeService.deleteByName(type, name);
        return Response.ok();
    }

    @ApiOperation("06-(推荐)删除方案（通过key删除）")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "key", value = "标识", required = true)
    })
    @DeleteMapping("/key")
    public Response deleteByKey(@RequestParam String key) {
        // The operation label marks deleting by key as the recommended way, compared with deleting
        // by type and name.
        frontSchemeService.deleteByKey(key);
        return Response.ok();
    }

    @ApiOperation("07-调整方案顺序")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "key", value = "标识", required = true),
            @ApiImplicitParam(name = "order", value = "移动后上一个兄弟节点的位次（位次从1开始，没有上个兄弟节点时此处为0）", required = true)
    })
    @PostMapping("/move")
    public Response move(@RequestParam String key,
                         @RequestParam Integer order) {
        // order is the 1-based position of the scheme's previous sibling after the move, or 0 when
        // it has none. For example, pass 2 to place the scheme right after the second one, and 0
        // to put it first.
        frontSchemeService.move(key, order);
        return Response.ok();
    }
}
