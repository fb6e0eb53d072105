/*
 * Exposes the application-catalog management operations over HTTP under /appcatalog and turns each
 * request into one service call. JSON-body endpoints pass their deserialized DTO straight through.
 * The multipart endpoints that accept a picture instead build their create or edit DTO field by
 * field from separate request parameters before delegating. Catalog-level writes (add or update,
 * reordering, deletion, catalog start position) go to appCatalogService, while node work,
 * whole-catalog copying, charts and export go to appCatalogNodeManageSerivce. The controller holds
 * no state beyond the two injected services, and every handler except the export answers through
 * Response.ok, either empty or wrapping the service result.
 */
package com.garralin.adf.dms.api.action.catalog;

import com.garralin.adf.dms.api.action.check.UploadFileCheck;
import com.garralin.adf.dms.catalog.dto.MoveCatalogNodeDTO;
import com.garralin.adf.dms.catalog.dto.StartLocationEditDTO;
import com.garralin.adf.dms.catalog.dto.VectorRenderStyleDTO;
import com.garralin.adf.dms.catalog.dto.app.AppCatalogDTO;
import com.garralin.adf.dms.catalog.dto.app.AppCatalogNodeDTO;
import com.garralin.adf.dms.catalog.dto.app.create.AppCatalogAddDTO;
import com.garralin.adf.dms.catalog.dto.app.create.AppCatalogComplexCreateDTO;
import com.garralin.adf.dms.catalog.dto.app.create.AppCatalogDatasetsCreateDTO;
import com.garralin.adf.dms.catalog.dto.app.create.AppCatalogFolderCreateDTO;
import com.garralin.adf.dms.catalog.dto.app.create.AppCatalogNodeCopyDTO;
import com.garralin.adf.dms.catalog.dto.app.edit.AppCatalogComplexEditDTO;
import com.garralin.adf.dms.catalog.dto.app.edit.AppCatalogDatasetEditDTO;
import com.garralin.adf.dms.catalog.dto.app.edit.AppCatalogEmptyDataNodeEditDTO;
import com.garralin.adf.dms.catalog.dto.app.edit.AppCatalogFolderEditDTO;
import com.garralin.adf.dms.catalog.dto.app.edit.AppCatalogMoveDTO;
import com.garralin.adf.dms.catalog.dto.app.edit.AppCatalogTimingNodeEditDTO;
import com.garralin.adf.dms.catalog.dto.app.edit.AppCatalogVectorDatasetEditDTO;
import com.garralin.adf.dms.catalog.dto.app.edit.AppCatalogVectorServiceDatasetEditDTO;
import com.garralin.adf.dms.catalog.dto.app.edit.LayerNodeListEditDTO;
import com.garralin.adf.dms.catalog.service.AppCatalogNodeManageSerivce;
import com.garralin.adf.dms.catalog.service.AppCatalogService;
import com.garralin.adf.dms.common.web.Response;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 应用目录配置接口
 */
@RestController
@RequestMapping("/appcatalog")
@Api(tags = "03.02-应用目录-配置管理")
public class AppCatalogManageController {


    /**
     * Service for operations on the catalog itself. It is injected by the container through
     * javax.annotation.Resource, so it is set only when the controller runs as a managed bean.
     */
    @Resource
    private AppCatalogService appCatalogService;
    /**
     * Service behind every node endpoint here, and also behind copying a whole catalog, chart
     * configuration and the catalog tree export.
     */
    @Resource
    private AppCatalogNodeManageSerivce appCatalogNodeManageSerivce;

    /**
     * One endpoint covers both create and update. The service decides which one applies from the
     * posted AppCatalogDTO, and the String it returns is wrapped unchanged as the response data.
     */
    @ApiOperation("01-添加或更新应用目录")
    @PostMapping("/addorupdate")
    public Response<String> addOrUpdateCatalog(@RequestBody AppCatalogDTO appCatalog) {
        return Response.ok(
                appCatalogService.addOrUpdateAppCatalog(appCatalog)
        );
    }

    /**
     * Reorders catalogs as described by AppCatalogMoveDTO. The service call returns nothing, so
     * the response has no payload and a failure can only surface as an exception from the service.
     */
    @ApiOperation("02-调整目录列表顺序")
    @PutMapping("/move/catalog")
    public Response moveCatalog(@RequestBody AppCatalogMoveDTO moveDTO) {
        appCatalogService.moveCatalog(moveDTO);
        return Response.ok();
    }

    /**
     * The id comes from the URL path. DELETE /appcatalog/nodes is a literal path that Spring ranks
     * above this {id} pattern, so a request for it never lands here with id "nodes".
     */
    @ApiOperation("03-删除应用目录")
    @DeleteMapping("/{id}")
    public Response deleteAppCatalog(@PathVariable String id) {
        appCatalogService.deleteAppCatalog(id);
        return Response.ok();
    }

    /**
     * Copies a whole catalog whose id arrives as a request parameter, not a path variable. It
     * shares the name copyAppCatalog with the node-copy handler further down: Java allows this
     * because the parameter types differ, and Spring keeps the two apart by path.
     */
    @ApiOperation("04-复制应用目录")
    @PostMapping("/copy")
    public Response copyAppCatalog(@RequestParam String id) {
        appCatalogNodeManageSerivce.copyAppCatalog(id);
        return Response.ok();
    }


    /**
     * nodeIds is one comma-separated string, for example "a1,b2,c3", forwarded unsplit. Splitting
     * it and handling empty items or duplicates is up to deleteCatalogNode.
     */
    @ApiOperation("05-批量删除节点")
    @DeleteMapping("/nodes")
    @ApiImplicitParam(name = "nodeIds", value = "目录节点ID，多个逗号分隔")
    public Response deleteNodes(@RequestParam String nodeIds) {
        appCatalogNodeManageSerivce.deleteCatalogNode(nodeIds);
        return Response.ok();
    }

    /**
     * Moves a node according to MoveCatalogNodeDTO. As with the catalog move, only success or an
     * exception comes back.
     */
    @ApiOperation("06-调整节点顺序")
    @PutMapping("/move/node")
    public Response moveCatalogNode(@RequestBody MoveCatalogNodeDTO moveCatalogNodeDTO) {
        appCatalogNodeManageSerivce.moveCatalogNode(moveCatalogNodeDTO);
        return Response.ok();
    }


    /**
     * Adds folder nodes taken from the resource catalog. The JSON body is bound to
     * AppCatalogAddDTO and passed on as is.
     */
    @ApiOperation("07-从资源目录添加分类节点")
    @PostMapping("/res/folder")
    public Response addFromResCatalog(@RequestBody AppCatalogAddDTO addDTO) {
        appCatalogNodeManageSerivce.addFromResCatalog(addDTO);
        return Response.ok();
    }

    /**
     * Creates a folder node from form parameters rather than a JSON body, so the optional picture
     * file can travel in the same multipart request as the text fields.
     */
    @ApiOperation("08-新建分类节点")
    @ApiImplicitParams({
            // These swagger declarations only document the parameters. The binding and required
            // rules that actually apply come from the @RequestParam and @RequestPart annotations
            // on the method.
            @ApiImplicitParam(name = "appCatalogId", value = "应用目录标识", required = true),
            @ApiImplicitParam(name = "fatherId", value = "父节点唯一标识", required = true),
            @ApiImplicitParam(name = "nodeName", value = "节点名称", required = true),
            @ApiImplicitParam(name = "describe", value = "描述"),
            @ApiImplicitParam(name = "picture", value = "目录图片", dataTypeClass = MultipartFile.class),

    })
    @UploadFileCheck(supportedSuffixes = {".png", ".jpg", ".svg"})
    @PostMapping("/folder")
    public Response<String> addFolderNode(@RequestParam String appCatalogId,
                                          @RequestParam String fatherId,
                                          @RequestParam String nodeName,
                                          @RequestParam(required = false) String describe,
                                          @RequestPart(required = false) MultipartFile picture) {
        // The DTO is filled from the bound parameters, and describe and picture stay null when
        // omitted. The String the service returns for the new node is wrapped as the response
        // data.
        AppCatalogFolderCreateDTO createDTO = new AppCatalogFolderCreateDTO();
        createDTO.setAppCatalogId(appCatalogId);
        createDTO.setFatherId(fatherId);
        createDTO.setNodeName(nodeName);
        createDTO.setDescribe(describe);
        createDTO.setPicture(picture);
        return Response.ok(appCatalogNodeManageSerivce.addFolderNode(createDTO));
    }


    /**
     * Edits a folder node. The picture part and the deletePicture flag are passed side by side,
     * and editFolderNode decides how an uploaded picture combines with deletePicture=true.
     */
    @ApiOperation("09-编辑分类节点")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "nodeId", value = "节点唯一标识", required = true),
            @ApiImplicitParam(name = "nodeName", value = "节点名称", required = true),
            @ApiImplicitParam(name = "describe", value = "描述"),
            @ApiImplicitParam(name = "picture", value = "目录图片", dataTypeClass = MultipartFile.class),
            @ApiImplicitParam(name = "deletePicture", value = "是否删除目录图片", dataType = "boolean"),
            @ApiImplicitParam(name = "extension", value = "扩展信息")
    })
    @UploadFileCheck(supportedSuffixes = {".png", ".jpg", ".svg"})
    @PutMapping("/folder")
    public Response editFolderNode(@RequestParam String nodeId,
                                   @RequestParam String nodeName,
                                   @RequestParam(required = false) String describe,
                                   @RequestParam(required = false) String extension,
                                   @RequestPart(required = false) MultipartFile picture,
                                   @RequestParam(required = false, defaultValue = "false") Boolean deletePicture) {
        // Each parameter is copied one to one. deletePicture defaults to false, so an omitted flag
        // reaches the DTO as false rather than null, and extension passes through as a raw string
        // without any parsing here.
        AppCatalogFolderEditDTO folderEditDTO = new AppCatalogFolderEditDTO();
        folderEditDTO.setNodeId(nodeId);
        folderEditDTO.setNodeName(nodeName);
        folderEditDTO.setDescribe(describe);
        folderEditDTO.setPicture(picture);
        folderEditDTO.setDeletePicture(deletePicture);
        folderEditDTO.setExtension(extension);
        appCatalogNodeManageSerivce.editFolderNode(folderEditDTO);
        return Response.ok();
    }


    /**
     * One endpoint creates both composite and timing nodes. nodeType is documented as 2 for
     * composite and 4 for timing, but it is forwarded without checking, so any other integer
     * reaches the service unchanged.
     */
    @ApiOperation("10-新建组合节点（时序节点）")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "appCatalogId", value = "应用目录标识", required = true),
            @ApiImplicitParam(name = "fatherId", value = "父节点唯一标识", required = true),
            @ApiImplicitParam(name = "nodeName", value = "节点名称", required = true),
            @ApiImplicitParam(name = "nodeType", value = "节点类型（2-组合节点，4-时序节点）", required = true),
            @ApiImplicitParam(name = "nodePhase", value = "节点时相"),
            @ApiImplicitParam(name = "showTimeLine", value = "时序节点是否显示时间轴", defaultValue = "false"),
            @ApiImplicitParam(name = "picture", value = "目录图片", dataTypeClass = MultipartFile.class),

    })
    @UploadFileCheck(supportedSuffixes = {".png", ".jpg", ".svg"})
    @PostMapping("/composite")
    public Response<String> addCompositeNode(@RequestParam String appCatalogId,
                                             @RequestParam String fatherId,
                                             @RequestParam String nodeName,
                                             @RequestParam Integer nodeType,
                                             @RequestParam(required = false) String nodePhase,
                                             @RequestParam(required = false, defaultValue = "false") Boolean showTimeLine,
                                             @RequestPart(required = false) MultipartFile picture) {
        // showTimeLine defaults to false when absent, so on create the DTO never holds null for
        // it. nodePhase and picture stay null when not sent.
        AppCatalogComplexCreateDTO createDTO = new AppCatalogComplexCreateDTO();
        createDTO.setAppCatalogId(appCatalogId);
        createDTO.setFatherId(fatherId);
        createDTO.setNodeName(nodeName);
        createDTO.setNodeType(nodeType);
        createDTO.setPicture(picture);
        createDTO.setShowTimeLine(showTimeLine);
        createDTO.setNodePhase(nodePhase);
        return Response.ok(appCatalogNodeManageSerivce.addCompositeNode(createDTO));
    }


    /**
     * The edit form accepts more than the create form. Besides name, picture, phase and timeline,
     * it carries a service dataset id, a style id, autoload, display levels, a blur flag and a
     * display extent.
     */
    @ApiOperation("11-编辑组合节点（时序节点）")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "nodeId", value = "节点唯一标识", required = true),
            @ApiImplicitParam(name = "nodeName", value = "节点名称", required = true),
            @ApiImplicitParam(name = "showTimeLine", value = "时序节点是否显示时间轴"),
            @ApiImplicitParam(name = "picture", value = "目录图片", dataTypeClass = MultipartFile.class),
            @ApiImplicitParam(name = "deletePicture", value = "是否删除目录图片", dataType = "boolean"),
            @ApiImplicitParam(name = "extension", value = "扩展信息"),

            @ApiImplicitParam(name = "nodePhase", value = "节点时相"),
            @ApiImplicitParam(name = "serviceId", value = "配置的服务数据集标识"),
            @ApiImplicitParam(name = "styleId", value = "矢量瓦片渲染索引样式id"),
            @ApiImplicitParam(name = "autoload", value = "启动时加载", dataType = "boolean"),
            @ApiImplicitParam(name = "minLevel", value = "最小显示级别"),
            @ApiImplicitParam(name = "maxLevel", value = "最大显示级别"),
            @ApiImplicitParam(name = "serviceVague", value = "模糊处理"),
            @ApiImplicitParam(name = "xmin", value = "显示范围-xmin"),
            @ApiImplicitParam(name = "ymin", value = "显示范围-ymin"),
            @ApiImplicitParam(name = "xmax", value = "显示范围-xmax"),
            @ApiImplicitParam(name = "ymax", value = "显示范围-ymax"),
    })
    @UploadFileCheck(supportedSuffixes = {".png", ".jpg", ".svg"})
    @PutMapping("/composite")
    public Response editCompositeNode(@RequestParam String nodeId,
                                      @RequestParam String nodeName,
                                      @RequestParam(required = false) String extension,
                                      @RequestParam(required = false) String nodePhase,
                                      @RequestParam(required = false) Boolean showTimeLine,
                                      @RequestPart(required = false) MultipartFile picture,
                                      @RequestParam(required = false, defaultValue = "false") Boolean deletePicture,
                                      @RequestParam(required = false) String serviceId,
                                      @RequestParam(required = false) String styleId,
                                      @RequestParam(required = false) Boolean autoload,
                                      @RequestParam(required = false) Integer minLevel,
                                      @RequestParam(required = false) Integer maxLevel,
                                      @RequestParam(required = false) Boolean serviceVague,
                                      @RequestParam(required = false) Double xmin,
                                      @RequestParam(required = false) Double ymin,
                                      @RequestParam(required = false) Double xmax,
                                      @RequestParam(required = false) Double ymax

    ) {
        // Unlike on create, showTimeLine has no default here, so omitting it leaves null in the
        // DTO, which is distinct from an explicit false. The same holds for autoload and
        // serviceVague.
        AppCatalogComplexEditDTO editDTO = new AppCatalogComplexEditDTO();
        editDTO.setNodeId(nodeId);
        editDTO.setNodeName(nodeName);
        editDTO.setPicture(picture);
        editDTO.setDeletePicture(deletePicture);
        editDTO.setShowTimeLine(showTimeLine);
        editDTO.setExtension(extension);
        editDTO.setNodePhase(nodePhase);

        // The display settings each bind on their own and may be null. The controller neither
        // requires xmin, ymin, xmax and ymax to arrive together nor compares minLevel with
        // maxLevel. For example, a request carrying only xmin=100.0 and minLevel=12 reaches the
        // service with the other three bounds and maxLevel null.
        editDTO.setServiceId(serviceId);
        editDTO.setStyleId(styleId);
        editDTO.setAutoload(autoload);
        editDTO.setMinLevel(minLevel);
        editDTO.setMaxLevel(maxLevel);
        editDTO.setServiceVague(serviceVague);
        editDTO.setXmin(xmin);
        editDTO.setYmin(ymin);
        editDTO.setXmax(xmax);
        editDTO.setYmax(ymax);

        appCatalogNodeManageSerivce.editCompositeNode(editDTO);
        return Response.ok();
    }

    /**
     * Creates several dataset nodes from a single JSON body. The service's List<String> result is
     * wrapped unchanged, with no count or ordering check in this layer.
     */
    @ApiOperation("12-添加数据集节点")
    @PostMapping("/dataset")
    public Response<List<String>> addDatasetNode(@RequestBody AppCatalogDatasetsCreateDTO createDTO) {

        return Response.ok(
                appCatalogNodeManageSerivce.addDatasetNodes(createDTO)
        );
    }


    /**
     * Edits a vector dataset node. Compared with the plain dataset edit, it also takes a style id
     * and the aggregation options.
     */
    @ApiOperation("13-编辑矢量数据节点")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "nodeId", value = "节点唯一标识", required = true),
            @ApiImplicitParam(name = "nodeName", value = "节点名称", required = true),
            @ApiImplicitParam(name = "describe", value = "描述"),
            @ApiImplicitParam(name = "autoload", value = "启动时加载", dataType = "boolean"),
            @ApiImplicitParam(name = "canChoose", value = "可选择", dataType = "boolean"),
            @ApiImplicitParam(name = "canQuery", value = "可查询", dataType = "boolean"),
            @ApiImplicitParam(name = "picture", value = "节点图片", dataTypeClass = MultipartFile.class),
            @ApiImplicitParam(name = "deletePicture", value = "是否删除目录图片", dataType = "boolean"),
            @ApiImplicitParam(name = "defineQueryString", value = "预定义查询条件"),
            @ApiImplicitParam(name = "styleId", value = "矢量瓦片渲染索引样式id"),
            @ApiImplicitParam(name = "minLevel", value = "最小显示级别"),
            @ApiImplicitParam(name = "maxLevel", value = "最大显示级别"),
            @ApiImplicitParam(name = "serviceVague", value = "模糊处理"),
            @ApiImplicitParam(name = "xmin", value = "显示范围-xmin"),
            @ApiImplicitParam(name = "ymin", value = "显示范围-ymin"),
            @ApiImplicitParam(name = "xmax", value = "显示范围-xmax"),
            @ApiImplicitParam(name = "ymax", value = "显示范围-ymax"),
            @ApiImplicitParam(name = "extension", value = "扩展信息")
    })
    @UploadFileCheck(supportedSuffixes = {".png", ".jpg", ".svg"})
    @PutMapping("/vector/dataset")
    public Response editGeoDatasetNode(@RequestParam String nodeId,
                                       @RequestParam String nodeName,
                                       @RequestParam(required = false) String describe,
                                       @RequestParam(required = false) Boolean autoload,
                                       @RequestParam(required = false) Boolean canChoose,
                                       @RequestParam(required = false) Boolean canQuery,
                                       @RequestParam(required = false) String extension,
                                       @RequestParam(required = false) Integer minLevel,
                                       @RequestParam(required = false) Integer maxLevel,
                                       @RequestParam(required = false) Boolean serviceVague,
                                       @RequestParam(required = false) Double xmin,
                                       @RequestParam(required = false) Double ymin,
                                       @RequestParam(required = false) Double xmax,
                                       @RequestParam(required = false) Double ymax,

                                       @RequestPart(required = false) MultipartFile picture,
                                       @RequestParam(required = false, defaultValue = "false") Boolean deletePicture,
                                       @RequestParam(required = false) String defineQueryString,
                                       @RequestParam(required = false) String styleId,
                                       @RequestParam(required = false, defaultValue = "false") Boolean showAggregation,
                                       @RequestParam(required = false) String aggregationSetting) {
        // showAggregation and deletePicture default to false. autoload, canChoose and canQuery
        // have no default, so those three reach the DTO as null when omitted, and the service can
        // tell "not sent" from "false" only for them.
        AppCatalogVectorDatasetEditDTO editDTO = new AppCatalogVectorDatasetEditDTO();
        editDTO.setNodeId(nodeId);
        editDTO.setNodeName(nodeName);
        editDTO.setDescribe(describe);
        editDTO.setAutoload(autoload);
        editDTO.setCanChoose(canChoose);
        editDTO.setCanQuery(canQuery);
        editDTO.setPicture(picture);
        editDTO.setDeletePicture(deletePicture);

        // defineQueryString and aggregationSetting are opaque strings here and are passed through
        // without parsing or validation.
        editDTO.setDefineQueryString(defineQueryString);
        editDTO.setShowAggregation(showAggregation);
        editDTO.setAggregationSetting(aggregationSetting);

        // The display levels and the extent follow the same independent-null rule as in the
        // composite edit.
        editDTO.setMinLevel(minLevel);
        editDTO.setMaxLevel(maxLevel);
        editDTO.setServiceVague(serviceVague);
        editDTO.setXmin(xmin);
        editDTO.setYmin(ymin);
        editDTO.setXmax(xmax);
        editDTO.setYmax(ymax);

        editDTO.setExtension(extension);
        editDTO.setStyleId(styleId);
        // editGeoDatasetNode is also called by the vector-tile-service edit and the plain dataset
        // edit, with AppCatalogVectorServiceDatasetEditDTO and AppCatalogDatasetEditDTO. At this
        // layer the DTO class is the only thing that tells the three edits apart.
        appCatalogNodeManageSerivce.editGeoDatasetNode(editDTO);
        return Response.ok();
    }


    /**
     * Edits a vector tile service node. It has the same display fields as the vector dataset edit
     * but no defineQueryString or aggregation options. The mapping has no leading slash, and
     * Spring joins it to /appcatalog to give /appcatalog/vector/service/dataset.
     */
    @ApiOperation("14-编辑矢量瓦片服务数据节点")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "nodeId", value = "节点唯一标识", required = true),
            @ApiImplicitParam(name = "nodeName", value = "节点名称", required = true),
            @ApiImplicitParam(name = "describe", value = "描述"),
            @ApiImplicitParam(name = "styleId", value = "矢量瓦片服务渲染索引样式"),
            @ApiImplicitParam(name = "autoload", value = "启动时加载", dataType = "boolean"),
            @ApiImplicitParam(name = "canChoose", value = "可选择", dataType = "boolean"),
            @ApiImplicitParam(name = "canQuery", value = "可查询", dataType = "boolean"),
            @ApiImplicitParam(name = "picture", value = "节点图片", dataTypeClass = MultipartFile.class),
            @ApiImplicitParam(name = "deletePicture", value = "是否删除目录图片", dataType = "boolean"),
            @ApiImplicitParam(name = "minLevel", value = "最小显示级别"),
            @ApiImplicitParam(name = "maxLevel", value = "最大显示级别"),
            @ApiImplicitParam(name = "serviceVague", value = "模糊处理"),
            @ApiImplicitParam(name = "xmin", value = "显示范围-xmin"),
            @ApiImplicitParam(name = "ymin", value = "显示范围-ymin"),
            @ApiImplicitParam(name = "xmax", value = "显示范围-xmax"),
            @ApiImplicitParam(name = "ymax", value = "显示范围-ymax"),
            @ApiImplicitParam(name = "extension", value = "扩展信息")
    })
    @UploadFileCheck(supportedSuffixes = {".png", ".jpg", ".svg"})
    @PutMapping("vector/service/dataset")
    public Response editVectorTileServiceDatasetNode(@RequestParam String nodeId,
                                                     @RequestParam String nodeName,
                                                     @RequestParam(required = false) String describe,
                                                     @RequestParam(required = false) String styleId,
                                                     @RequestParam(required = false) Boolean autoload,
                                                     @RequestParam(required = false) Boolean canChoose,
                                                     @RequestParam(required = false) Boolean canQuery,
                                                     @RequestParam(required = false) String extension,
                                                     @RequestParam(required = false) Integer minLevel,
                                                     @RequestParam(required = false) Integer maxLevel,
                                                     @RequestParam(required = false) Boolean serviceVague,
                                                     @RequestParam(required = false) Double xmin,
                                                     @RequestParam(required = false) Double ymin,
                                                     @RequestParam(required = false) Double xmax,
                                                     @RequestParam(required = false) Double ymax,
                                                     @RequestPart(required = false) MultipartFile picture,
                                                     @RequestParam(required = false, defaultValue = "false") Boolean deletePicture) {
        // Built field by field like the other edits. deletePicture is the only parameter with a
        // default, so every other optional value that is omitted is null in the DTO.
        AppCatalogVectorServiceDatasetEditDTO editDTO = new AppCatalogVectorServiceDatasetEditDTO();
        editDTO.setNodeId(nodeId);
        editDTO.setNodeName(nodeName);
        editDTO.setDescribe(describe);
        editDTO.setAutoload(autoload);
        editDTO.setCanChoose(canChoose);
        editDTO.setCanQuery(canQuery);
        editDTO.setPicture(picture);
        editDTO.setDeletePicture(deletePicture);
        editDTO.setStyleId(styleId);
        editDTO.setMinLevel(minLevel);
        editDTO.setMaxLevel(maxLevel);
        editDTO.setServiceVague(serviceVague);
        editDTO.setXmin(xmin);
        editDTO.setYmin(ymin);
        editDTO.setXmax(xmax);
        editDTO.setYmax(ymax);
        editDTO.setExtension(extension);

        // Same service method as the vector dataset edit, differing only in the DTO type passed.
        appCatalogNodeManageSerivce.editGeoDatasetNode(editDTO);
        return Response.ok();
    }

    /**
     * Edits a plain dataset node. It mirrors the vector dataset edit without styleId or the
     * aggregation options, but keeps defineQueryString.
     */
    @ApiOperation("15-编辑数据节点")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "nodeId", value = "节点唯一标识", required = true),
            @ApiImplicitParam(name = "nodeName", value = "节点名称", required = true),
            @ApiImplicitParam(name = "describe", value = "描述"),
            @ApiImplicitParam(name = "autoload", value = "启动时加载", dataType = "boolean"),
            @ApiImplicitParam(name = "canChoose", value = "可选择", dataType = "boolean"),
            @ApiImplicitParam(name = "canQuery", value = "可查询", dataType = "boolean"),
            @ApiImplicitParam(name = "picture", value = "节点图片", dataTypeClass = MultipartFile.class),
            @ApiImplicitParam(name = "deletePicture", value = "是否删除目录图片", dataType = "boolean"),
            @ApiImplicitParam(name = "defineQueryString", value = "预定义查询条件"),
            @ApiImplicitParam(name = "minLevel", value = "最小显示级别"),
            @ApiImplicitParam(name = "maxLevel", value = "最大显示级别"),
            @ApiImplicitParam(name = "serviceVague", value = "模糊处理"),
            @ApiImplicitParam(name = "xmin", value = "显示范围-xmin"),
            @ApiImplicitParam(name = "ymin", value = "显示范围-ymin"),
            @ApiImplicitParam(name = "xmax", value = "显示范围-xmax"),
            @ApiImplicitParam(name = "ymax", value = "显示范围-ymax"),
            @ApiImplicitParam(name = "extension", value = "扩展信息")
    })
    @UploadFileCheck(supportedSuffixes = {".png", ".jpg", ".svg"})
    @PutMapping("/dataset")
    public Response editDatasetNode(@RequestParam String nodeId,
                                    @RequestParam String nodeName,
                                    @RequestParam(required = false) String describe,
                                    @RequestParam(required = false) String extension,
                                    @RequestParam(required = false) Boolean autoload,
                                    @RequestParam(required = false) Boolean canChoose,
                                    @RequestParam(required = false) Boolean canQuery,
                                    @RequestParam(required = false) Integer minLevel,
                                    @RequestParam(required = false) Integer maxLevel,
                                    @RequestParam(required = false) Boolean serviceVague,
                                    @RequestParam(required = false) Double xmin,
                                    @RequestParam(required = false) Double ymin,
                                    @RequestParam(required = false) Double xmax,
                                    @RequestParam(required = false) Double ymax,
                                    @RequestPart(required = false) MultipartFile picture,
                                    @RequestParam(required = false, defaultValue = "false") Boolean deletePicture,
                                    @RequestParam(required = false) String defineQueryString) {
        // Omitted optional values stay null, except deletePicture, which becomes false through its
        // default.
        AppCatalogDatasetEditDTO editDTO = new AppCatalogDatasetEditDTO();
        editDTO.setNodeId(nodeId);
        editDTO.setNodeName(nodeName);
        editDTO.setDescribe(describe);
        editDTO.setAutoload(autoload);
        editDTO.setCanChoose(canChoose);
        editDTO.setCanQuery(canQuery);
        editDTO.setPicture(picture);
        editDTO.setDeletePicture(deletePicture);
        editDTO.setDefineQueryString(defineQueryString);

        editDTO.setMinLevel(minLevel);
        editDTO.setMaxLevel(maxLevel);
        editDTO.setServiceVague(serviceVague);
        editDTO.setXmin(xmin);
        editDTO.setYmin(ymin);
        editDTO.setXmax(xmax);
        editDTO.setYmax(ymax);
        editDTO.setExtension(extension);
        // Third caller of editGeoDatasetNode, here with AppCatalogDatasetEditDTO.
        appCatalogNodeManageSerivce.editGeoDatasetNode(editDTO);
        return Response.ok();
    }

    /**
     * Takes only the node id. setDefaultTimingNode receives nothing else, so any parent or sibling
     * context has to be derived from that node.
     */
    @ApiOperation("16-设置默认时序节点")
    @PutMapping("/timing/default")
    public Response editRelateTimingNode(@RequestParam String nodeId) {
        appCatalogNodeManageSerivce.setDefaultTimingNode(nodeId);
        return Response.ok();
    }

    /**
     * Overload of copyAppCatalog that takes a JSON body and copies a node through
     * copyAppCatalogNode at /node/copy, rather than the whole catalog that the /copy handler
     * copies.
     */
    @ApiOperation("17-复制应用目录节点")
    @PostMapping("/node/copy")
    public Response copyAppCatalog(@RequestBody AppCatalogNodeCopyDTO copyDTO) {
        appCatalogNodeManageSerivce.copyAppCatalogNode(copyDTO);
        return Response.ok();
    }

    /**
     * Sets the catalog start position. It shares StartLocationEditDTO with the node start-position
     * endpoint below, and the path decides which service applies the body.
     */
    @ApiOperation("18-编辑目录的初始位置")
    @PutMapping("/start/position")
    public Response editStartPosition(@RequestBody StartLocationEditDTO startLocation) {
        appCatalogService.editStartPosition(startLocation);
        return Response.ok();
    }

    /**
     * Same body shape as the catalog start position, but routed to the node service's
     * editStartPosition.
     */
    @ApiOperation("19-编辑数据节点的初始位置")
    @PutMapping("/node/start/position")
    public Response editNodeStartPosition(@RequestBody StartLocationEditDTO startLocation) {
        appCatalogNodeManageSerivce.editStartPosition(startLocation);
        return Response.ok();
    }

    /**
     * Reads the node's vector render style. GET and PUT share /vector/style and are kept apart by
     * HTTP method.
     */
    @ApiOperation("20-获取矢量渲染索引样式")
    @GetMapping("/vector/style")
    public Response<VectorRenderStyleDTO> getVectorRenderStyle(@RequestParam String nodeId) {
        return Response.ok(
                appCatalogNodeManageSerivce.getVectorRenderStyle(nodeId)
        );
    }

    /**
     * Binds a style to a node. Both parameters are required, so if either is missing, Spring
     * rejects the request with a 400 before this method runs.
     */
    @ApiOperation("21-选择矢量渲染索引样式")
    @PutMapping("/vector/style")
    public Response chooseVectorRenderStyle(@RequestParam String nodeId,
                                            @RequestParam String styleId) {
        appCatalogNodeManageSerivce.chooseVectorRenderStyle(nodeId, styleId);
        return Response.ok();
    }

    /**
     * 获取图层节点列表
     */
    @ApiOperation("22-获取图层节点列表")
    @ApiImplicitParams({
            // keyword is optional and arrives as null when absent. The list produced by
            // getSortLayerNodeList for the catalog is returned as is.
            @ApiImplicitParam(name = "appCatalogId", value = "应用目录标识", required = true),
            @ApiImplicitParam(name = "keyword", value = "关键字")
    })
    @GetMapping("/layer/list")
    public Response<List<AppCatalogNodeDTO>> getLayerNodeList(@RequestParam String appCatalogId,
                                                              @RequestParam(required = false) String keyword) {
        return Response.ok(appCatalogNodeManageSerivce.getSortLayerNodeList(appCatalogId, keyword));
    }

    /**
     * Saves a layer list edited by the client. The two updateLayerNodeList methods are Java
     * overloads told apart by parameter type, and Spring tells them apart by HTTP method and path.
     */
    @ApiOperation("23-更新图层节点列表")
    @PutMapping("/layer/list")
    public Response updateLayerNodeList(@RequestBody LayerNodeListEditDTO layerNodeList) {
        appCatalogNodeManageSerivce.updateLayerNodeList(layerNodeList);
        return Response.ok();
    }

    /**
     * Runs sortLayerNodeList for the catalog and returns its list, so the caller gets the new
     * order in the same response without a second GET.
     */
    @ApiOperation("24-图层节点列表自动排序")
    @PostMapping("/layer/list/sort")
    public Response<List<AppCatalogNodeDTO>> updateLayerNodeList(@RequestParam String appCatalogId) {
        return Response.ok(appCatalogNodeManageSerivce.sortLayerNodeList(appCatalogId));
    }

    /**
     * Edits an empty data node over POST with multipart form fields. Besides the usual name,
     * description, extension and picture, it carries a phase.
     */
    @ApiOperation("25-编辑空数据节点")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "nodeId", value = "节点唯一标识", required = true),
            @ApiImplicitParam(name = "nodeName", value = "节点名称", required = true),
            @ApiImplicitParam(name = "nodePhase", value = "节点时相"),
            @ApiImplicitParam(name = "describe", value = "描述"),
            @ApiImplicitParam(name = "extension", value = "扩展信息"),
            @ApiImplicitParam(name = "picture", value = "节点图片", dataTypeClass = MultipartFile.class),
            @ApiImplicitParam(name = "deletePicture", value = "是否删除目录图片", dataType = "boolean")
    })
    @UploadFileCheck(supportedSuffixes = {".png", ".jpg", ".svg"})
    @PostMapping("/emptyNode/save")
    public Response editEmptyDataNode(@RequestParam String nodeId,
                                      @RequestParam String nodeName,
                                      @RequestParam(required = false) String describe,
                                      @RequestParam(required = false) String extension,
                                      @RequestParam(required = false) String nodePhase,
                                      @RequestPart(required = false) MultipartFile picture,
                                      @RequestParam(required = false, defaultValue = "false") Boolean deletePicture) {
        // nodePhase, describe, extension and picture are null when omitted, and deletePicture
        // defaults to false.
        AppCatalogEmptyDataNodeEditDTO emptyDataNodeEditDTO = new AppCatalogEmptyDataNodeEditDTO();
        emptyDataNodeEditDTO.setNodeId(nodeId);
        emptyDataNodeEditDTO.setNodeName(nodeName);
        emptyDataNodeEditDTO.setNodePhase(nodePhase);
        emptyDataNodeEditDTO.setDescribe(describe);
        emptyDataNodeEditDTO.setPicture(picture);
        emptyDataNodeEditDTO.setDeletePicture(deletePicture);
        emptyDataNodeEditDTO.setExtension(extension);
        // The picture suffix check is declared on this endpoint, as on the other picture uploads.
        appCatalogNodeManageSerivce.editEmptyDataNode(emptyDataNodeEditDTO);
        return Response.ok();
    }

    /**
     * The JSON body for timing child nodes goes straight to editTimingChildNode.
     */
    @ApiOperation("26-编辑时序子节点")
    @PostMapping("/timing/saveChildren")
    public Response editTimingChildNode(@RequestBody AppCatalogTimingNodeEditDTO timingNodeEditDTO) {
        appCatalogNodeManageSerivce.editTimingChildNode(timingNodeEditDTO);
        return Response.ok();
    }


    /**
     * The handler returns void and takes HttpServletResponse, so Spring treats the response as
     * handled by the method and adds no Response envelope. The export content is written through
     * the response object passed to the service.
     */
    @GetMapping("/nodesExport")
    @ApiOperation("27-导出应用目录节点清单")
    public void exportAppCatalogTree(@RequestParam String catalogId, HttpServletRequest request, HttpServletResponse response) {
        // The request is forwarded with the response and the catalog id, and no other processing
        // happens here.
        appCatalogNodeManageSerivce.exportAppCatalogTree(catalogId, request, response);
    }

    /**
     * Returns the node's chart configuration as one String wrapped in Response.
     */
    @ApiOperation("28-获取图表配置")
    @GetMapping("/chart/configuration")
    public Response<String> getChartConfiguration(@RequestParam String nodeId) {
        return Response.ok(appCatalogNodeManageSerivce.getChartConfiguration(nodeId));
    }

    /**
     * chartUrl is a comma-separated list, for example "u1,u2", forwarded unsplit. autoloadChart
     * defaults to true, unlike the picture flags elsewhere, which default to false.
     */
    @ApiOperation("29-修改图表配置")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "nodeId", value = "应用目录节点标识", required = true),
            @ApiImplicitParam(name = "chartUrl", value = "图表场景地址，多个地址逗号分隔", required = true),
            @ApiImplicitParam(name = "autoloadChart", value = "是否自动加载图表", required = false)
    })
    @PutMapping("/chart/configuration")
    public Response updateChartConfiguration(@RequestParam String nodeId, @RequestParam String chartUrl,
                                             @RequestParam(required = false, defaultValue = "true") Boolean autoloadChart) {
        appCatalogNodeManageSerivce.updateChartConfiguration(nodeId, chartUrl, autoloadChart);
        return Response.ok();
    }
}
