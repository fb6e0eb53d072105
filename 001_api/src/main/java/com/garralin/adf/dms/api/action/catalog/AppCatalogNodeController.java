/*
 * Exposes the configuration side of application catalogs over HTTP under /appcatalog. It covers
 * creating, copying, reordering and deleting catalogs and their node trees, editing folder,
 * composite, timing and dataset nodes, choosing vector render styles, ordering layer lists and
 * storing chart settings. Each handler is a thin adapter: it either binds a JSON body straight to
 * a DTO, or builds a DTO from form fields plus an optional uploaded picture, and then delegates to
 * one of two injected services. The controller keeps no state of its own and sets no order in
 * which its endpoints must be called.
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
import com.garralin.adf.dms.catalog.dto.app.edit.AppCatalogFolderEditDTO;
import com.garralin.adf.dms.catalog.dto.app.edit.AppCatalogMoveDTO;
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
 * Swagger groups every endpoint here under one tag, and each summary starts with a two-digit
 * ordinal. Two pairs of Java methods share a name, copyAppCatalog and updateLayerNodeList. This
 * compiles because their parameters differ, and they route separately because each maps to a
 * different path, so any rename must keep the mappings distinct.
 */
@Api(tags = "03.02-应用目录-配置管理")
@RestController
@RequestMapping("/appcatalog")
public class AppCatalogNodeController {

    /**
     * Receives the catalog-wide calls: add-or-update, reordering the catalog list, deleting a
     * catalog and editing a catalog's start position.
     */
    @Resource
    private AppCatalogService appCatalogService;

    /**
     * Receives every node-level call, plus copying a whole catalog: node creation, edits, moves,
     * deletion, style choice, layer ordering and chart settings.
     */
    @Resource
    private AppCatalogNodeManageSerivce appCatalogNodeManageSerivce;

    /**
     * One endpoint serves both creating and updating a catalog. The choice between the two is made
     * inside addOrUpdateAppCatalog, not here, and the string it returns becomes the response
     * payload unchanged.
     */
    @ApiOperation(value = "01-添加或更新应用目录")
    @PostMapping("/addorupdate")
    public Response<String> addOrUpdateCatalog(@RequestBody AppCatalogDTO appCatalog) {
        return Response.ok(appCatalogService.addOrUpdateAppCatalog(appCatalog));
    }

    /**
     * Reorders the list of catalogs as described in the body. No list comes back, so a client has
     * to read the catalogs again to see the new order.
     */
    @ApiOperation(value = "02-调整目录列表顺序")
    @PutMapping("/move/catalog")
    public Response moveCatalog(@RequestBody AppCatalogMoveDTO moveDTO) {
        appCatalogService.moveCatalog(moveDTO);
        // Handlers whose service call returns nothing answer with an empty Response.ok(). None of
        // them catches exceptions, so a failing service call propagates out of the handler and no
        // ok response is produced.
        return Response.ok();
    }

    /**
     * The id comes from the URL path, so DELETE /appcatalog/{id} removes one catalog. The batch
     * node delete at /nodes does not collide with this route, because Spring prefers the literal
     * segment over the path-variable pattern.
     */
    @ApiOperation(value = "03-删除应用目录")
    @DeleteMapping("/{id}")
    public Response deleteAppCatalog(@PathVariable String id) {
        appCatalogService.deleteAppCatalog(id);
        return Response.ok();
    }

    /**
     * Unlike the other catalog-level calls, copying a whole catalog goes to the node service. The
     * id arrives as a request parameter rather than in the path. Nothing is returned, so the
     * caller does not learn the copy's identifier from this response.
     */
    @ApiOperation(value = "04-复制应用目录")
    @PostMapping("/copy")
    public Response copyAppCatalog(@RequestParam String id) {
        appCatalogNodeManageSerivce.copyAppCatalog(id);
        return Response.ok();
    }

    /**
     * nodeIds is one comma-separated string, for example "a1,b2,c3" for three nodes, and it is
     * passed to the service unsplit. The controller does no splitting or trimming, so empty
     * entries or repeated ids reach the service exactly as sent. Omitting nodeIds fails binding,
     * because the parameter is required.
     */
    @ApiOperation(value = "05-批量删除节点")
    @DeleteMapping("/nodes")
    @ApiImplicitParam(name = "nodeIds", value = "目录节点ID，多个逗号分隔")
    public Response deleteNodes(@RequestParam String nodeIds) {
        appCatalogNodeManageSerivce.deleteCatalogNode(nodeIds);
        return Response.ok();
    }

    /**
     * Moves one node as described by the body. The catalog-list move above goes to
     * AppCatalogService, but this one goes to the node service.
     */
    @ApiOperation(value = "06-调整节点顺序")
    @PutMapping("/move/node")
    public Response moveCatalogNode(@RequestBody MoveCatalogNodeDTO moveCatalogNodeDTO) {
        appCatalogNodeManageSerivce.moveCatalogNode(moveCatalogNodeDTO);
        return Response.ok();
    }

    /**
     * Adds folder nodes to an app catalog, taken from a resource catalog as described by
     * AppCatalogAddDTO. Nothing is returned to the caller.
     */
    @ApiOperation(value = "07-从资源目录添加分类节点")
    @PostMapping("/res/folder")
    public Response addFromResCatalog(@RequestBody AppCatalogAddDTO addDTO) {
        appCatalogNodeManageSerivce.addFromResCatalog(addDTO);
        return Response.ok();
    }

    /**
     * Uses a multipart form rather than JSON so that a picture file can travel with the text
     * fields. appCatalogId, fatherId and nodeName are required, so Spring rejects a request
     * missing any of them before the method runs. describe and picture arrive as null when absent.
     */
    @ApiOperation(value = "08-新建分类节点")
    @ApiImplicitParams({
            // These ApiImplicitParam entries only document the form for Swagger. The real binding
            // comes from the RequestParam and RequestPart annotations on the method, so the two
            // must be changed together.
            @ApiImplicitParam(name = "appCatalogId", value = "应用目录标识", required = true),
            @ApiImplicitParam(name = "fatherId", value = "父节点唯一标识", required = true),
            @ApiImplicitParam(name = "nodeName", value = "节点名称", required = true),
            @ApiImplicitParam(name = "describe", value = "描述"),
            @ApiImplicitParam(name = "picture", value = "目录图片", dataTypeClass = MultipartFile.class)
    })
    @UploadFileCheck(supportedSuffixes = {".png", ".jpg", ".svg"})
    @PostMapping(value = "/folder")
    public Response<String> addFolderNode(@RequestParam String appCatalogId, @RequestParam String fatherId,
                                          @RequestParam String nodeName, @RequestParam(required = false) String describe,
                                          @RequestPart(required = false) MultipartFile picture) {
        // Copies the form fields one to one into the create DTO. The string that addFolderNode
        // returns becomes the response payload.
        AppCatalogFolderCreateDTO createDTO = new AppCatalogFolderCreateDTO();
        createDTO.setAppCatalogId(appCatalogId);
        createDTO.setFatherId(fatherId);
        createDTO.setNodeName(nodeName);
        createDTO.setDescribe(describe);
        createDTO.setPicture(picture);
        return Response.ok(appCatalogNodeManageSerivce.addFolderNode(createDTO));
    }

    /**
     * deletePicture defaults to false, so it is never null, while describe, extension and picture
     * are null when omitted. A request that sends both a new picture and deletePicture=true is
     * passed on as is; editFolderNode decides how that pair is handled.
     */
    @ApiOperation(value = "09-编辑分类节点")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "nodeId", value = "节点唯一标识", required = true),
            @ApiImplicitParam(name = "nodeName", value = "节点名称", required = true),
            @ApiImplicitParam(name = "describe", value = "描述"),
            @ApiImplicitParam(name = "picture", value = "目录图片", dataTypeClass = MultipartFile.class),
            @ApiImplicitParam(name = "deletePicture", value = "是否删除目录图片", dataType = "boolean"),
            @ApiImplicitParam(name = "extension", value = "扩展信息")
    })
    @UploadFileCheck(supportedSuffixes = {".png", ".jpg", ".svg"})
    @PutMapping(value = "/folder")
    public Response editFolderNode(@RequestParam String nodeId, @RequestParam String nodeName, @RequestParam(required = false) String describe,
                                   @RequestParam(required = false) String extension,
                                   @RequestPart(required = false) MultipartFile picture, @RequestParam(required = false, defaultValue = "false") Boolean deletePicture) {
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
     * The parameter doc lists nodeType 2 for a composite node and 4 for a timing node. The value
     * is a required Integer forwarded without checking, so any other number also reaches
     * addCompositeNode. showTimeLine defaults to false here, so a newly created node always
     * carries a definite flag.
     */
    @ApiOperation(value = "10-新建组合节点（时序节点）")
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
    @PostMapping(value = "/composite")
    public Response<String> addCompositeNode(@RequestParam String appCatalogId, @RequestParam String fatherId, @RequestParam String nodeName,
                                             @RequestParam Integer nodeType, @RequestParam(required = false) String nodePhase,
                                             @RequestParam(required = false, defaultValue = "false") Boolean showTimeLine,
                                             @RequestPart(required = false) MultipartFile picture) {
        // Built the same way as the folder create DTO, with nodeType, nodePhase and showTimeLine
        // added. The returned string is the response payload.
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
     * Unlike creation, showTimeLine has no default on edit, so an omitted flag reaches the DTO as
     * null rather than false. Declaring it as Boolean rather than boolean is what makes that null
     * possible. deletePicture still defaults to false.
     */
    @ApiOperation(value = "11-编辑组合节点（时序节点）")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "nodeId", value = "节点唯一标识", required = true),
            @ApiImplicitParam(name = "nodeName", value = "节点名称", required = true),
            @ApiImplicitParam(name = "showTimeLine", value = "时序节点是否显示时间轴"),
            @ApiImplicitParam(name = "picture", value = "目录图片", dataTypeClass = MultipartFile.class),
            @ApiImplicitParam(name = "deletePicture", value = "是否删除目录图片", dataType = "boolean"),
            @ApiImplicitParam(name = "extension", value = "扩展信息"),
            @ApiImplicitParam(name = "nodePhase", value = "节点时相")
    })
    @UploadFileCheck(supportedSuffixes = {".png", ".jpg", ".svg"})
    @PutMapping(value = "/composite")
    public Response editCompositeNode(@RequestParam String nodeId, @RequestParam String nodeName,
                                      @RequestParam(required = false) String extension,
                                      @RequestParam(required = false) String nodePhase, @RequestParam(required = false) Boolean showTimeLine,
                                      @RequestPart(required = false) MultipartFile picture, @RequestParam(required = false, defaultValue = "false") Boolean deletePicture) {
        AppCatalogComplexEditDTO editDTO = new AppCatalogComplexEditDTO();
        editDTO.setNodeId(nodeId);
        editDTO.setNodeName(nodeName);
        editDTO.setPicture(picture);
        editDTO.setDeletePicture(deletePicture);
        editDTO.setShowTimeLine(showTimeLine);
        editDTO.setExtension(extension);
        editDTO.setNodePhase(nodePhase);
        appCatalogNodeManageSerivce.editCompositeNode(editDTO);
        return Response.ok();
    }

    /**
     * Creates dataset nodes from a single JSON body and returns, as the payload, the list of
     * strings that addDatasetNodes produces.
     */
    @ApiOperation(value = "12-添加数据集节点")
    @PostMapping(value = "/dataset")
    public Response<List<String>> addDatasetNode(@RequestBody AppCatalogDatasetsCreateDTO createDTO) {
        return Response.ok(appCatalogNodeManageSerivce.addDatasetNodes(createDTO));
    }

    /**
     * Besides the fields documented above, this method also binds showAggregation, which defaults
     * to false, and aggregationSetting. Neither appears in the Swagger parameter list, but the
     * form still accepts both.
     */
    @ApiOperation(value = "13-编辑矢量数据节点")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "nodeId", value = "节点唯一标识", required = true),
            @ApiImplicitParam(name = "nodeName", value = "节点名称", required = true),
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
    @PutMapping(value = "/vector/dataset")
    public Response editGeoDatasetNode(@RequestParam String nodeId, @RequestParam String nodeName,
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
                                       @RequestParam(required = false) String defineQueryString, @RequestParam(required = false) String styleId,
                                       @RequestParam(required = false, defaultValue = "false") Boolean showAggregation,
                                       @RequestParam(required = false) String aggregationSetting) {
        // Any optional Boolean, Integer or Double left out of the request stays null in the DTO,
        // so the service can tell "not sent" apart from false or zero. Only deletePicture and
        // showAggregation are forced to false by their defaults.
        AppCatalogVectorDatasetEditDTO editDTO = new AppCatalogVectorDatasetEditDTO();

        editDTO.setNodeId(nodeId);
        editDTO.setNodeName(nodeName);
        editDTO.setAutoload(autoload);
        editDTO.setCanChoose(canChoose);
        editDTO.setCanQuery(canQuery);
        editDTO.setPicture(picture);
        editDTO.setDeletePicture(deletePicture);
        editDTO.setDefineQueryString(defineQueryString);
        editDTO.setShowAggregation(showAggregation);
        editDTO.setAggregationSetting(aggregationSetting);

        editDTO.setMinLevel(minLevel);
        editDTO.setMaxLevel(maxLevel);
        editDTO.setServiceVague(serviceVague);
        // The display extent is four independent optional doubles. For example, xmin=100.0,
        // ymin=20.0, xmax=110.0 and ymax=30.0 describe one box. They are forwarded as received,
        // without being compared with each other, and a request may send only some of them.
        editDTO.setXmin(xmin);
        editDTO.setYmin(ymin);
        editDTO.setXmax(xmax);
        editDTO.setYmax(ymax);
        editDTO.setExtension(extension);

        // styleId is documented as the vector tile render index style id. The /vector/style
        // endpoints further down read and choose a render style through their own service calls.
        editDTO.setStyleId(styleId);

        // This method, the vector tile service edit and the plain data-node edit all call
        // editGeoDatasetNode. At this point, the only thing that tells the three apart is the DTO
        // class passed in.
        appCatalogNodeManageSerivce.editGeoDatasetNode(editDTO);
        return Response.ok();
    }

    /**
     * Binds the same fields as the vector dataset edit, except defineQueryString, showAggregation
     * and aggregationSetting. Those parameters are not bound here, so Spring ignores them if a
     * request sends them.
     */
    @ApiOperation(value = "14-编辑矢量瓦片服务数据节点")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "nodeId", value = "节点唯一标识", required = true),
            @ApiImplicitParam(name = "nodeName", value = "节点名称", required = true),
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
    @PutMapping(value = "vector/service/dataset")
    public Response editVectorTileServiceDatasetNode(@RequestParam String nodeId, @RequestParam String nodeName,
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
        // Whatever handling is specific to tile services is selected by this DTO type when it
        // reaches editGeoDatasetNode.
        AppCatalogVectorServiceDatasetEditDTO editDTO = new AppCatalogVectorServiceDatasetEditDTO();

        editDTO.setNodeId(nodeId);
        editDTO.setNodeName(nodeName);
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

        // Shares its service entry point with the other two data-node edits, so changing
        // editGeoDatasetNode affects all three endpoints.
        appCatalogNodeManageSerivce.editGeoDatasetNode(editDTO);
        return Response.ok();
    }


    /**
     * Binds only the common display options: no style, predefined query or aggregation fields.
     * Such parameters in the request go unbound.
     */
    @ApiOperation(value = "15-编辑数据节点")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "nodeId", value = "节点唯一标识", required = true),
            @ApiImplicitParam(name = "nodeName", value = "节点名称", required = true),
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
    @PutMapping(value = "/dataset")
    public Response editDatasetNode(@RequestParam String nodeId, @RequestParam String nodeName,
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
                                    @RequestParam(required = false, defaultValue = "false") Boolean deletePicture) {
        // Built from the same optional fields as the other data-node edits. Absent flags, levels
        // and bounds stay null.
        AppCatalogDatasetEditDTO editDTO = new AppCatalogDatasetEditDTO();

        editDTO.setNodeId(nodeId);
        editDTO.setNodeName(nodeName);
        editDTO.setAutoload(autoload);
        editDTO.setCanChoose(canChoose);
        editDTO.setCanQuery(canQuery);
        editDTO.setPicture(picture);
        editDTO.setDeletePicture(deletePicture);

        editDTO.setMinLevel(minLevel);
        editDTO.setMaxLevel(maxLevel);
        editDTO.setServiceVague(serviceVague);
        editDTO.setXmin(xmin);
        editDTO.setYmin(ymin);
        editDTO.setXmax(xmax);
        editDTO.setYmax(ymax);
        editDTO.setExtension(extension);

        appCatalogNodeManageSerivce.editGeoDatasetNode(editDTO);
        return Response.ok();
    }

    /**
     * nodeId is the only input. setDefaultTimingNode does the work, and nothing is returned.
     */
    @ApiOperation("16-设置默认时序节点")
    @PutMapping("/timing/default")
    public Response editRelateTimingNode(@RequestParam String nodeId) {
        appCatalogNodeManageSerivce.setDefaultTimingNode(nodeId);
        return Response.ok();
    }

    /**
     * Overloads copyAppCatalog with a JSON body, maps to /node/copy and calls copyAppCatalogNode,
     * so it copies nodes, not a whole catalog. Java picks the overload by signature and Spring
     * routes by path, so the shared name has no effect on dispatch.
     */
    @ApiOperation(value = "17-复制应用目录节点")
    @PostMapping("/node/copy")
    public Response copyAppCatalog(@RequestBody AppCatalogNodeCopyDTO copyDTO) {
        appCatalogNodeManageSerivce.copyAppCatalogNode(copyDTO);
        return Response.ok();
    }

    /**
     * Sends StartLocationEditDTO to AppCatalogService. The next endpoint takes the same DTO type
     * but hands it to the node service, so the path alone decides whether a catalog or a node gets
     * the new initial position.
     */
    @ApiOperation(value = "18-编辑目录的初始位置")
    @PutMapping(value = "/start/position")
    public Response editStartPosition(@RequestBody StartLocationEditDTO startLocation) {
        appCatalogService.editStartPosition(startLocation);
        return Response.ok();
    }

    @ApiOperation(value = "19-编辑数据节点的初始位置")
    @PutMapping(value = "/node/start/position")
    public Response editNodeStartPosition(@RequestBody StartLocationEditDTO startLocation) {
        appCatalogNodeManageSerivce.editStartPosition(startLocation);
        return Response.ok();
    }

    /**
     * GET and PUT share the /vector/style path and are told apart only by HTTP method. This one
     * returns the VectorRenderStyleDTO built for the node.
     */
    @ApiOperation("20-获取矢量渲染索引样式")
    @GetMapping("/vector/style")
    public Response<VectorRenderStyleDTO> getVectorRenderStyle(@RequestParam String nodeId) {
        return Response.ok(appCatalogNodeManageSerivce.getVectorRenderStyle(nodeId));
    }

    /**
     * Both nodeId and styleId are required. chooseVectorRenderStyle applies the choice, and there
     * is no response payload.
     */
    @ApiOperation("21-选择矢量渲染索引样式")
    @PutMapping("/vector/style")
    public Response chooseVectorRenderStyle(@RequestParam String nodeId, @RequestParam String styleId) {
        appCatalogNodeManageSerivce.chooseVectorRenderStyle(nodeId, styleId);
        return Response.ok();
    }

    /**
     * Returns the layer nodes as getSortLayerNodeList orders them. keyword is optional and is
     * passed to the service as null when omitted.
     */
    @ApiOperation("22-获取图层节点列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "appCatalogId", value = "应用目录标识", required = true),
            @ApiImplicitParam(name = "keyword", value = "关键字"),
    })
    @GetMapping(value = "/layer/list")
    public Response<List<AppCatalogNodeDTO>> getLayerNodeList(@RequestParam String appCatalogId, @RequestParam(required = false) String keyword) {
        return Response.ok(appCatalogNodeManageSerivce.getSortLayerNodeList(appCatalogId, keyword));
    }

    /**
     * Saves a layer list sent as JSON. It shares /layer/list with the GET above and is
     * distinguished only by the PUT method.
     */
    @ApiOperation("23-更新图层节点列表")
    @PutMapping(value = "/layer/list")
    public Response updateLayerNodeList(@RequestBody LayerNodeListEditDTO layerNodeList) {
        appCatalogNodeManageSerivce.updateLayerNodeList(layerNodeList);
        return Response.ok();
    }


    /**
     * Overloads updateLayerNodeList by parameter type. It asks sortLayerNodeList to order the
     * catalog's layers and returns the resulting list, so a client can show the new order without
     * a second GET.
     */
    @ApiOperation("24-图层节点列表自动排序")
    @PostMapping(value = "/layer/list/sort")
    public Response<List<AppCatalogNodeDTO>> updateLayerNodeList(@RequestParam String appCatalogId) {
        return Response.ok(appCatalogNodeManageSerivce.sortLayerNodeList(appCatalogId));
    }

    /**
     * Returns the node's chart configuration as a plain string payload.
     */
    @ApiOperation("25-获取图表配置")
    @GetMapping(value = "/chart/configuration")
    public Response<String> getChartConfiguration(@RequestParam String nodeId) {
        return Response.ok(appCatalogNodeManageSerivce.getChartConfiguration(nodeId));
    }

    /**
     * chartUrl holds several scene addresses separated by commas, for example "u1,u2" for two, and
     * is forwarded as one string. autoloadChart defaults to true, unlike the picture and timeline
     * flags, which default to false, so omitting it turns automatic chart loading on.
     */
    @ApiOperation("26-修改图表配置")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "nodeId", value = "应用目录节点标识", required = true),
            @ApiImplicitParam(name = "chartUrl", value = "图表场景地址，多个地址逗号分隔", required = true),
            @ApiImplicitParam(name = "autoloadChart", value = "是否自动加载图表", required = false)
    })
    @PutMapping(value = "/chart/configuration")
    public Response updateChartConfiguration(@RequestParam String nodeId, @RequestParam String chartUrl, @RequestParam(required = false, defaultValue = "true") Boolean autoloadChart) {
        // The three values go straight to updateChartConfiguration without a DTO, and nothing is
        // returned.
        appCatalogNodeManageSerivce.updateChartConfiguration(nodeId, chartUrl, autoloadChart);
        return Response.ok();
    }

}
