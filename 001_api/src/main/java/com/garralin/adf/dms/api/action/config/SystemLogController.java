/*
 * Serves REST endpoints under /config/syslog for operation logs: a paged, filtered listing, the
 * list of event types, a download, and deletion of logs older than a given number of days. Each
 * handler only binds request parameters, applying defaults and day-precision date parsing, and
 * hands them to the injected SysLogService. The listing and the download accept the same filters
 * (eventId, startTime, endTime, orderDesc and keyword), so the two stay comparable, but only the
 * listing takes paging values.
 */
package com.garralin.adf.dms.api.action.config;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.common.web.ResponsePage;
import com.garralin.adf.dms.config.entity.SysLog;
import com.garralin.adf.dms.config.service.SysLogService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/config/syslog")
@Api(tags = "04.05-系统操作日志")
public class SystemLogController {

    /**
     * Container-injected service that does all querying, writing and deletion; the controller
     * keeps no state.
     */
    @Resource
    private SysLogService sysLogService;

    @ApiOperation("01-获取操作日志列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "eventId", value = "事件id", dataType = "int"),
            @ApiImplicitParam(name = "startTime", value = "执行时间范围开始时间", dataType = "date"),
            @ApiImplicitParam(name = "endTime", value = "执行时间范围结束时间", dataType = "date"),
            @ApiImplicitParam(name = "orderDesc", value = "按执行时间倒叙排序", defaultValue = "true", dataType = "boolean"),
            @ApiImplicitParam(name = "keyword", value = "关键词"),
    })
    @GetMapping({"/list"})
    public ResponsePage<SysLog> list(@RequestParam(required = false, defaultValue = "0") int pageIndex,
                                     @RequestParam(required = false, defaultValue = "1000") int rows,
                                     @RequestParam(required = false) Integer eventId,
                                     @RequestParam(required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date startTime,
                                     @RequestParam(required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date endTime,
                                     @RequestParam(required = false, defaultValue = "true") Boolean orderDesc,
                                     @RequestParam(required = false) String keyword) {
        // Unset parameters arrive as pageIndex 0, rows 1000 and orderDesc true, while eventId,
        // startTime, endTime and keyword stay null. startTime and endTime are parsed from the
        // yyyy-MM-dd form, so they carry no time of day. The service result is wrapped by
        // ResponsePage.ok.
        return ResponsePage.ok(sysLogService.list(pageIndex, rows, eventId, startTime, endTime, orderDesc, keyword));
    }

    @ApiOperation("02-获取执行事件列表")
    @GetMapping({"/listEvents"})
    public Response<List<Map<String, String>>> listEvents() {
        // Each event comes back as a map of strings; the key names are whatever getEvents
        // produces.
        return Response.ok(sysLogService.getEvents());
    }

    @ApiOperation("03-下载操作日志")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "eventId", value = "事件id", dataType = "int"),
            @ApiImplicitParam(name = "startTime", value = "执行时间范围开始时间", dataType = "date"),
            @ApiImplicitParam(name = "endTime", value = "执行时间范围结束时间", dataType = "date"),
            @ApiImplicitParam(name = "orderDesc", value = "按执行时间倒叙排序", defaultValue = "true", dataType = "boolean"),
            @ApiImplicitParam(name = "keyword", value = "关键词"),
    })
    @GetMapping({"/download"})
    public void download(@RequestParam(required = false) Integer eventId,
                         @RequestParam(required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date startTime,
                         @RequestParam(required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date endTime,
                         @RequestParam(required = false, defaultValue = "true") Boolean orderDesc,
                         @RequestParam(required = false) String keyword,
                         HttpServletResponse response) {
        // The servlet response is handed to the service, which writes the download into it; the
        // method itself returns nothing. There are no pageIndex or rows parameters here, so no
        // paging values reach the service.
        sysLogService.downloadLog(eventId, startTime, endTime, orderDesc, keyword, response);
    }

    @ApiOperation("04-删除日志")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "beforeDays", value = "删除多少天之前的日志", dataType = "int"),
    })
    @PostMapping({"/del"})
    public Response deleteLog(@RequestParam Integer beforeDays) {
        // beforeDays is required, so a request without it fails at parameter binding before the
        // service is called. The value returned by deleteLog is wrapped through ResponsePage.ok.
        return ResponsePage.ok(sysLogService.deleteLog(beforeDays));
    }


}
