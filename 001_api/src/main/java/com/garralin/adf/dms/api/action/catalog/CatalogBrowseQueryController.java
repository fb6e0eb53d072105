/*
 * Exposes HTTP endpoints under /catalog/browse for application catalogs: flagging a catalog as
 * default, listing, creating, updating and deleting view schemas, and running attribute, identify,
 * feature, full-library, aggregation, statistics, count, distinct-value and export queries. Each
 * handler only binds request values and hands them to one of four injected services, so filtering,
 * validation and persistence happen there. The controller keeps no state of its own beyond those
 * service references and imposes no call order. Most results are wrapped with Response.ok, but the
 * aggregation handler returns a bare list and the download handler returns nothing.
 */
package com.garralin.adf.dms.api.action.catalog;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.api.action.check.UploadFileCheck;
import com.garralin.adf.dms.catalog.dto.CatalogDataNodeFieldsDTO;
import com.garralin.adf.dms.catalog.dto.query.AttributeQueryDTO;
import com.garralin.adf.dms.catalog.dto.query.FeatureFieldQueryResultDTO;
import com.garralin.adf.dms.catalog.dto.query.FeatureQueryFilterDTO;
import com.garralin.adf.dms.catalog.dto.query.IdentifyQueryFilterDTO;
import com.garralin.adf.dms.catalog.dto.query.QueryByFieldValueDTO;
import com.garralin.adf.dms.catalog.dto.query.QueryByObjectIdDTO;
import com.garralin.adf.dms.catalog.dto.query.StatQueryFilterDTO;
import com.garralin.adf.dms.catalog.dto.query.StatQueryResultDTO;
import com.garralin.adf.dms.catalog.dto.view.ViewSchemaCreateDTO;
import com.garralin.adf.dms.catalog.dto.view.ViewSchemaDTO;
import com.garralin.adf.dms.catalog.service.AppCatalogLayerQueryService;
import com.garralin.adf.dms.catalog.service.AppCatalogService;
import com.garralin.adf.dms.catalog.service.ViewSchemaService;
import com.garralin.adf.dms.catalog.service.impl.AggregationQueryService;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring creates one shared instance and routes every request under /catalog/browse to it, so
 * handlers must not keep per-request data in fields.
 */
@RestController
@RequestMapping("/catalog/browse")
@Api(tags = "03.02-应用目录-浏览查询")
public class CatalogBrowseQueryController {

  /**
   * Used only by setDefaultCatalog.
   */
  @Resource
  private AppCatalogService appCatalogService;

  /**
   * Backs all view schema endpoints, both reads and writes.
   */
  @Resource
  private ViewSchemaService viewSchemaService;


  /**
   * Serves every /query endpoint except aggregation, so most query behaviour lives here.
   */
  @Resource
  private AppCatalogLayerQueryService queryService;

  /**
   * Used only by the aggregation endpoint.
   */
  @Resource
  private AggregationQueryService aggregationQueryService;

  @ApiOperation("01-设置默认应用目录")
  @ApiImplicitParams({
      @ApiImplicitParam(name = "id", value = "目录标识", required = true),
      @ApiImplicitParam(name = "isDefault", value = "是否为默认", required = true, dataType = "Boolean")
          })
  @PutMapping("/default")
  public Response setDefaultCatalog(@RequestParam String id, @RequestParam Boolean isDefault) {
    // The service takes the flag first and the id second, the reverse of the request parameter
    // order, so swapping these arguments would not compile but would mislead a reader.
    appCatalogService.setDefaultCatalog(isDefault,id);
    return Response.ok();
  }

  @ApiOperation("02-获取显示方案列表")
  @ApiImplicitParams({
      @ApiImplicitParam(name="keyword",value = "关键词")
  })
  @GetMapping("/view/schemas")
  public Response<List<ViewSchemaDTO>> getViewSchemaList(@RequestParam(required = false)String keyword,
                                                         @RequestParam(required = false,defaultValue = "false") Boolean withPicture){
    // keyword may be null when absent; withPicture falls back to false, so pictures are only
    // requested when the caller asks for them.
    return Response.ok(viewSchemaService.listViewSchema(keyword,withPicture));
  }

  @ApiOperation("02.01-获取显示方案详情")
  @ApiImplicitParams({
     @ApiImplicitParam(name = "schemaId" , value = "显示方案标识", required = true)
  })
  @GetMapping("/view/schema")
  public Response<ViewSchemaDTO> getViewSchemaDetail(@RequestParam Long schemaId){
    // schemaId is required and must parse as a Long, otherwise Spring rejects the request before
    // this line runs.
    return Response.ok(viewSchemaService.getViewSchemaDetail(schemaId));
  }

  @ApiOperation("03-获取显示方案分组")
  @GetMapping("/view/schema/groups")
  public Response<List<String>> getViewSchemaGroupList(){
    return Response.ok(viewSchemaService.groupList());
  }

  /**
   * The upload check annotation lists .png, .jpg and .svg as the supported suffixes for the
   * picture part.
   */
  @ApiOperation("04-新增显示方案")
  @UploadFileCheck(supportedSuffixes = {".png",".jpg",".svg"})
  @PostMapping("/view/schema")
  public Response addViewSchema(@RequestParam String name,
                                @RequestParam(required = false) String groupName,
                                @RequestParam Short catalogModel,
                                @RequestParam String appCatalogId,
                                @RequestParam(required = false) String cardId,
                                @RequestParam(required = false) String layerInfo,
                                @RequestParam(required = false) String location,
                                @RequestParam(required = false) String chartUrl,
                                @RequestPart(required = false) MultipartFile picture){
    // No schemaId is set here, unlike the update handler, which is the only field difference
    // between the two DTOs built for the shared save method.
    ViewSchemaCreateDTO createDTO = new ViewSchemaCreateDTO();
    createDTO.setName(name);
    createDTO.setGroupName(groupName);
    createDTO.setCatalogModel(catalogModel);
    createDTO.setAppCatalogId(appCatalogId);
    createDTO.setCardId(cardId);
    createDTO.setLayerInfo(layerInfo);
    createDTO.setLocation(location);
    createDTO.setChartUrl(chartUrl);
    createDTO.setPicture(picture);

    // false is passed as the delete-picture flag, since a new schema has no earlier picture to
    // remove.
    viewSchemaService.addOrUpdateViewSchema(createDTO, false);
    return Response.ok();
  }

  @ApiOperation("05-更新显示方案")
  @UploadFileCheck(supportedSuffixes = {".png",".jpg",".svg"})
  @PutMapping("/view/schema")
  public Response updateViewSchema(@RequestParam Long schemaId,
                                @RequestParam String name,
                                @RequestParam(required = false) String groupName,
                                @RequestParam Short catalogModel,
                                @RequestParam String appCatalogId,
                                @RequestParam(required = false) String cardId,
                                @RequestParam(required = false) String layerInfo,
                                   @RequestParam(required = false) String location,
                                   @RequestParam(required = false) String chartUrl,
                                @RequestPart(required = false) MultipartFile picture,
                                @RequestParam(required = false,defaultValue = "false") Boolean deletePicture){
    // Same mapping as addViewSchema plus schemaId, so a change to the DTO fields must be made in
    // both handlers.
    ViewSchemaCreateDTO schemaDTO = new ViewSchemaCreateDTO();
    schemaDTO.setSchemaId(schemaId);
    schemaDTO.setName(name);
    schemaDTO.setGroupName(groupName);
    schemaDTO.setCatalogModel(catalogModel);
    schemaDTO.setAppCatalogId(appCatalogId);
    schemaDTO.setCardId(cardId);
    schemaDTO.setLayerInfo(layerInfo);
    schemaDTO.setLocation(location);
    schemaDTO.setChartUrl(chartUrl);
    schemaDTO.setPicture(picture);
    // deletePicture defaults to false, so omitting it keeps whatever picture the service already
    // holds unless a new one is uploaded.
    viewSchemaService.addOrUpdateViewSchema(schemaDTO,deletePicture);
    return Response.ok();
  }

  @ApiOperation("06-删除显示方案")
  @DeleteMapping("/view/schema/{id}")
  public Response deleteViewSchema(@PathVariable Long id){
    viewSchemaService.deleteViewSchema(id);
    return Response.ok();
  }

  @ApiOperation("07-应用目录图属查询")
  @PostMapping("/query")
  public Response<DataQueryResult> queryData(@RequestBody() FeatureQueryFilterDTO queryFilterDTO){
    // The second argument is always null from this endpoint.
    return Response.ok(queryService.queryData(queryFilterDTO,null));
  }

  @ApiOperation("08-应用目录属性表查询")
  @GetMapping("/query/attribute")
  public Response<DataQueryResult> queryData(AttributeQueryDTO queryDTO){
    return Response.ok(queryService.queryAttribute(queryDTO));
  }

  @ApiOperation("09-应用目录i查询")
  @RequestMapping(value = "/query/identify", method = {RequestMethod.GET, RequestMethod.POST})
  public Response<List<DataQueryResult>> identityQueryData(IdentifyQueryFilterDTO queryFilterDTO){
    return Response.ok(queryService.identifyQuery(queryFilterDTO));
  }

  @ApiOperation("10-应用目录要素查询")
  @GetMapping("/query/feature")
  public Response<DataQueryResult> queryByObjectId(QueryByObjectIdDTO queryByObjectIdDTO){
    return Response.ok(queryService.queryByObjectId(queryByObjectIdDTO));
  }

  @ApiOperation("11-全库查询")
  @GetMapping("/query/value")
  public Response<List<FeatureFieldQueryResultDTO>> queryByFieldValue(QueryByFieldValueDTO queryByFieldValueDTO){
    // Returns one result entry per matched field, as a list, rather than a single DataQueryResult.
    return Response.ok(queryService.queryByFieldValue(queryByFieldValueDTO));
  }


  @ApiOperation("12-聚合数据查询")
  @GetMapping("/query/aggregation/{nodeId}")
  public List<JSONObject> queryAggregation(@PathVariable String nodeId,
                                           @RequestParam Integer x,
                                           @RequestParam Integer y,
                                           @RequestParam Integer l){
    // x, y and l are all required integers and are passed through in that order.
    return aggregationQueryService.query(nodeId,x,y,l);
  }

  @ApiOperation("13-结果导出")
  @PostMapping("/query/export")
  public Response<String> exportQueryResult(@RequestBody() FeatureQueryFilterDTO queryFilterDTO){
    return Response.ok(queryService.exportQueryResult(queryFilterDTO));
  }

  @ApiOperation("14-下载导出结果")
  @GetMapping("/query/download")
  public void exportQueryResult(@RequestParam String id){
    queryService.downloadQueryResult(id);
  }

  @ApiOperation("15-获取数据节点字段列表")
  @ApiImplicitParams({
     @ApiImplicitParam(name = "nodeId",value = "目录节点标识", required = true),
     @ApiImplicitParam(name = "onlyNumber", value = "仅获取数值型字段")
  })
  @GetMapping("/query/fields")
  public Response<List<CatalogDataNodeFieldsDTO>> queryFields(@RequestParam String nodeId,
                                                    @RequestParam(required = false,defaultValue = "false")Boolean onlyNumber){
    // onlyNumber defaults to false, so all fields are requested unless the caller restricts them
    // to numeric ones.
    return Response.ok(queryService.queryStatFields(nodeId,onlyNumber));
  }

  @ApiOperation("16-结果统计")
  @PostMapping("/query/stat")
  public Response<Map<String,List<StatQueryResultDTO>>> queryStat(@RequestBody() StatQueryFilterDTO statDTO){
    // The result map is keyed by strings chosen by the service, each key holding its own list of
    // statistics rows.
    return Response.ok(queryService.queryStat(statDTO));
  }

  @ApiOperation("17-数据节点数据数量")
  @PostMapping("/query/count")
  public Response<Long> queryDataCount(@RequestBody() FeatureQueryFilterDTO queryFilterDTO){
    // Uses the same filter as the query endpoint, so a count and a page of results can be
    // requested with one filter object.
    return Response.ok(queryService.queryDataCount(queryFilterDTO));
  }

  @ApiOperation("18-数据节点字段唯一值")
  @PostMapping("/query/distinct")
  public Response<List> queryDataUniqValues(@RequestParam String nodeId,
                               @RequestParam String fieldName,
                               @RequestParam(required = false,defaultValue = "100") Integer limit){
    // limit defaults to 100 when omitted; nodeId and fieldName are required and are forwarded with
    // the limit unchanged.
    return Response.ok(queryService.queryDataFieldUniqValues(nodeId,fieldName,limit));
  }

}
