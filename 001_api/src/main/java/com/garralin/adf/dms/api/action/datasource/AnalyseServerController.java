/*
 * Exposes a POST endpoint at /datasource/analysesrv/create that binds the JSON body to a
 * FuncServiceCreateDTO, passes it to the analysis engine service and returns the created
 * DatasetFuncServiceDTO in a Response.ok wrapper.
 */
package com.garralin.adf.dms.api.action.datasource;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.dto.funcservice.DatasetFuncServiceDTO;
import com.garralin.adf.dms.datasource.dto.funcservice.FuncServiceCreateDTO;
import com.garralin.adf.dms.datasource.service.AnalyseServerEngineService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/datasource/analysesrv")
@Api(tags="01.08-应用分析服务")
public class AnalyseServerController {

    @Resource
    private AnalyseServerEngineService analyseServerEngineService;

    @ApiOperation("01-创建应用分析服务")
    @PostMapping("/create")
    public Response<DatasetFuncServiceDTO> createAnalyseService(@RequestBody FuncServiceCreateDTO service){
        // Exceptions from the service are not caught here, so the ok envelope is built only after
        // creation returns.
        return Response.ok(analyseServerEngineService.createAnalyseService(service));
    }
}
