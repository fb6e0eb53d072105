/*
 * Serves the snapshot endpoints for a chart scene under /chart/scene/snapshot. They list a scene's
 * snapshots page by page, fetch a scene screenshot or a map snapshot, save one, and delete several
 * at once. Each handler makes one call on ChartSceneSnapshotService with no logic of its own, and
 * the list endpoint wraps its result in ResponsePage rather than Response.
 */
package com.garralin.adf.dms.api.action.charts;

import com.garralin.adf.dms.charts.entity.ChartSnapshot;
import com.garralin.adf.dms.charts.service.ChartSceneSnapshotService;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.common.web.ResponsePage;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 图表场景快照
 **/
@RestController
@RequestMapping("/chart/scene/snapshot")
@Api(tags = "05-场景快照")
public class ChartSceneSnapshotController {

    @Resource
    private ChartSceneSnapshotService chartSceneSnapshotService;

    @ApiOperation("01-获取快照列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "sceneId", value = "场景Id"),
            @ApiImplicitParam(name = "pageIndex", value = "分页索引", paramType = "query"),
            @ApiImplicitParam(name = "rows", value = "每页数量", paramType = "query"),
            @ApiImplicitParam(name = "keyword", value = "关键字", paramType = "query")
    })
    @GetMapping({"/list"})
    public ResponsePage<ChartSnapshot> list(@RequestParam(required = false, defaultValue = "0") int pageIndex,
                                            @RequestParam(required = false, defaultValue = "1000") int rows,
                                            @RequestParam String sceneId,
                                            @RequestParam(required = false) String keyword) {
        return ResponsePage.ok(chartSceneSnapshotService.list(pageIndex, rows, sceneId, keyword));
    }

    @ApiOperation("02-获取场景截图")
    @GetMapping({"/sceneshot"})
    public Response<String> getSceneShot(@RequestParam String sceneId, @RequestParam(required = false) String snapshotKey) {
        return Response.ok(chartSceneSnapshotService.getSceneShot(sceneId, snapshotKey));
    }

    @ApiOperation("03-获取地图快照")
    @GetMapping({"/mapshot"})
    public Response<String> getMapShot(@RequestParam String sceneId, @RequestParam(required = false) String snapshotKey) {
        // Same parameter rules as getSceneShot, but reads the map snapshot instead.
        return Response.ok(chartSceneSnapshotService.getMapShot(sceneId, snapshotKey));
    }

    @ApiOperation("04-保存快照")
    @PostMapping("/save")
    public Response saveSceneSnapshot(@RequestBody ChartSnapshot chartSnapshot) {
        chartSceneSnapshotService.saveSceneSnapshot(chartSnapshot);
        return Response.ok();
    }

    @ApiOperation("05-删除快照")
    @PostMapping("/del")
    public Response deleteSceneSnapshot(@RequestParam String ids) {
        chartSceneSnapshotService.deleteSceneSnapshot(ids);
        return Response.ok();
    }
}
