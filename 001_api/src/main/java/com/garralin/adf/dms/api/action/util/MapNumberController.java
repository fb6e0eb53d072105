/*
 * Exposes a GET endpoint that takes a comma-separated string of map sheet numbers, splits it into
 * a list and converts each entry with MapIDUtil.getMapNumber. The resulting MapNumber list is
 * returned in a Response.
 */
package com.garralin.adf.dms.api.action.util;

import com.garralin.adf.dms.common.dto.MapNumber;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.MapIDUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.Response;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 图幅号相关
 */
@RestController
@RequestMapping("/util")
@Api(tags = "06-工具")
public class MapNumberController {


    @ApiOperation("01-图幅号定位")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "mapNos", value = "图幅号，多个用逗号隔开")
    })
    @GetMapping("/map/number")
    public Response<List<MapNumber>> list(@RequestParam String mapNos){
        // 1. 分割
        List<String> mapNoList = StringUtil.split(mapNos, ",", (str) -> str);

        // 2.数据处理
        List<MapNumber> mapNumberList = ListUtil.convertAll(mapNoList, MapIDUtil::getMapNumber);

        return Response.ok(mapNumberList);
    }
}
