/*
 * Serves the public chart-scene endpoints: it returns a scene's stored config string or the
 * component types used in it, runs chart data queries built from loose request parameters, and
 * passes administrative-division lookups to XzqhQueryService. Each handler is stateless and
 * delegates to one injected service. The only logic here is turning free-form query parameters
 * into a ChartDataQueryParam and reading the component list out of the config JSON. A missing
 * scene is reported by Spring's Assert, which throws IllegalArgumentException with the given
 * message.
 */
package com.garralin.adf.dms.api.action.charts;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.garralin.adf.dms.charts.dto.ChartDataQueryParam;
import com.garralin.adf.dms.charts.dto.ChartSceneDTO;
import com.garralin.adf.dms.charts.service.ChartDataQueryService;
import com.garralin.adf.dms.charts.service.ChartSceneService;
import com.garralin.adf.dms.charts.service.impl.XzqhQueryService;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.Response;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

/**
 * @description: 图表场景
 **/
@RestController
@RequestMapping("/chart/scene")
@Api(tags = "02-应用场景")
public class ChartSceneController {

    /**
     * Used only by getChartConfigTypes, to log config read failures with the scene id.
     */
    private final Logger log = LoggerFactory.getLogger(this.getClass());

    @Resource
    private ChartSceneService chartSceneService;
    @Resource
    private ChartDataQueryService chartDataQueryService;
    @Resource
    private XzqhQueryService xzqhQueryService;

    /**
     * Spring matches literal paths before the /{id} pattern, so /chart/scene/tree, /list, /detail
     * and the other fixed paths in ChartSceneManageController are served there and never reach
     * this handler.
     */
    @ApiOperation("00-图表场景配置信息")
    @GetMapping({"/{id}"})
    public String getChartConfig(@PathVariable String id) {
        // The stored config is returned as-is, as a raw string and not wrapped in Response; an
        // unknown id fails at the Assert below.
        ChartSceneDTO chartSceneDTO = chartSceneService.getDetail(id);
        Assert.notNull(chartSceneDTO, "图表场景不存在！");
        return chartSceneDTO.getConfig();
    }

    @ApiOperation("01-查询图表数据")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "indicator", value = "统计指标id", required = true),
            @ApiImplicitParam(name = "yearfilter", value = "数据年份"),
            @ApiImplicitParam(name = "xzqhfilter", value = "行政区过滤编码"),
            @ApiImplicitParam(name = "geometryfilter", value = "空间过滤几何"),
            @ApiImplicitParam(name = "fieldfilter", value = "字段过滤", example = "Q!fieldA!S!EQ=500;Q!fieldB!N!LT=600"),
            @ApiImplicitParam(name = "onlyfields", value = "是否只返回字段列表"),
            @ApiImplicitParam(name = "rows", value = "返回行数", defaultValue = "10000"),
    })
    @RequestMapping(value = {"/data"}, method = {RequestMethod.POST, RequestMethod.GET})
    public List queryStatResult(@RequestParam @ApiIgnore Map<String, Object> params) {
        // Stays null when no indicator parameter is sent; onlyfields then queries fields for a
        // null indicator.
        String indicator = null;
        Boolean onlyfields = null;
        ChartDataQueryParam queryParam = new ChartDataQueryParam();
        Map<String, Object> fieldValueFilters = new LinkedHashMap<>();
        // Known keys are matched case-insensitively, so INDICATOR and Rows are accepted; "_t" is
        // matched exactly, so "_T" falls through to the field filters.
        for (Map.Entry<String, Object> kv : params.entrySet()) {
            if (kv.getKey().equalsIgnoreCase("onlyfields")) {
                // Boolean.parseBoolean gives true only for "true" in any case, so "1" or "yes"
                // count as false.
                onlyfields = Boolean.parseBoolean(kv.getValue().toString());
            } else if (kv.getKey().equalsIgnoreCase("indicator")) {
                indicator = kv.getValue().toString();
                queryParam.setIndicator(indicator);
            } else if (kv.getKey().equalsIgnoreCase("yearfilter")) {
                queryParam.setYearfilter(kv.getValue().toString());
            } else if (kv.getKey().equalsIgnoreCase("xzqhfilter")) {
                queryParam.setXzqhfilter(kv.getValue().toString());
            } else if (kv.getKey().equalsIgnoreCase("geometryfilter")) {
                queryParam.setGeometryfilter(kv.getValue().toString());
            } else if (kv.getKey().equalsIgnoreCase("fieldfilter")) {
                queryParam.setFieldfilter(kv.getValue().toString());
            } else if (kv.getKey().equalsIgnoreCase("rows")) {
                // Integer.parseInt throws NumberFormatException for a non-numeric rows value,
                // which fails the request.
                queryParam.setRows(Integer.parseInt(kv.getValue().toString()));
            } else if (kv.getKey().equals("_t")) {
                // 忽略_t参数
            } else//属性字段过滤
                fieldValueFilters.put(kv.getKey(), kv.getValue());
        }
        // Each other parameter is added to the field filter as an equality test on the field of
        // that name; a name that is no field of the indicator is skipped by the filter parser.
        for (Map.Entry<String, Object> kv : fieldValueFilters.entrySet()) {
            // The appending runs after the first loop, so an explicit fieldfilter parameter is
            // always kept first, wherever it sits in the map. For example, fieldfilter=Q!a!N!LT=5
            // plus name=abc gives "Q!a!N!LT=5;Q!name!S!EQ=abc". Every extra value is tested as a
            // string (S) with EQ.
            String filter = "Q!" + kv.getKey() + "!S!EQ=" + kv.getValue();
            queryParam.setFieldfilter(queryParam.getFieldfilter() == null ? filter : queryParam.getFieldfilter() + ";" + filter);
        }
        // With onlyfields=true only the indicator is used, and every filter built above is
        // dropped.
        if (Boolean.TRUE.equals(onlyfields)) {
            return chartDataQueryService.queryChartDataFields(indicator);
        } else {
            // Any other case runs the full query through the service's cached path.
            return chartDataQueryService.queryChartDataUseCache(queryParam);
        }
    }

    @ApiOperation("02-获取行政区划树")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "yearfilter", value = "数据年份")
    })
    @GetMapping({"/xzqh.json"})
    public String getXzqh(@RequestParam(required = false) String yearfilter) {

        // yearfilter is optional and passed on as null when absent; the tree is returned as a
        // plain JSON string.
        return xzqhQueryService.getXzqhTree(yearfilter);
    }

    @ApiOperation("03-获取下一级行政区空间数据")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "yearfilter", value = "数据年份")
    })
    @GetMapping({"/xzqhGeomtry.json"})
    public String getXzqhGeometry(@RequestParam(required = false) String yearfilter, @RequestParam(required = false) String code) {

        // Both yearfilter and code may be null; choosing the parent division and its children is
        // left to the service.
        return xzqhQueryService.getXzqhGeojson(yearfilter, code);
    }

    @ApiOperation("04-获取行政区级别列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "yearfilter", value = "数据年份")
    })
    @GetMapping({"/xzqhLevels.json"})
    public String getXzqhLevels(@RequestParam(required = false) String yearfilter) {

        // Returns the service's string unchanged and not wrapped in Response.
        return xzqhQueryService.getXzqhLevels(yearfilter);
    }

    @ApiOperation("05-图表场景配置中组件类型列表")
    @GetMapping({"/{id}/types"})
    public Response<List<String>> getChartConfigTypes(@PathVariable String id) {
        // Created before the try, so the error response can still carry the types gathered before
        // a failure.
        List<String> types = new ArrayList<>();
        try {
            ChartSceneDTO chartSceneDTO = chartSceneService.getDetail(id);
            Assert.notNull(chartSceneDTO, "图表场景不存在！");
            String strConfig = chartSceneDTO.getConfig();
            // An empty or blank config is not an error and gives an empty list.
            if (StringUtil.isEmptyOrWhiteSpace(strConfig)) {
                return Response.ok(types);
            }

            // A config without a "components" array makes getJSONArray return null, so size()
            // throws. That, like malformed JSON or an unknown scene, lands in the catch below.
            JSONObject jsonObject = JSONObject.parseObject(strConfig);
            // 组件列表：components
            JSONArray components = jsonObject.getJSONArray("components");
            for (int i = 0; i < components.size(); i++) {
                JSONObject component = components.getJSONObject(i);
                String type = component.getString("type");
                // Keeps first-seen order and removes duplicates. For types [bar, map, bar], the
                // result is [bar, map]. A component without a type adds null once.
                if (!types.contains(type)) {
                    types.add(type);
                }
            }
        } catch (Exception e) {
            log.error(id + "图标场景配置读取失败", e);
            // Errors are turned into a Response error carrying the partial list, so the client
            // never gets an exception.
            Response<List<String>> response = Response.error("图标场景配置读取失败");
            response.setData(types);
            return response;
        }
        return Response.ok(types);
    }
}
