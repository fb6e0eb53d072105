/*
 * Exposes the resource catalog over HTTP under /rescatalog. Each handler passes its request
 * parameters or body straight to one of two injected services and adds no logic of its own.
 * Results come back wrapped in Response.ok, and write operations return an empty Response.ok().
 * The resource-list export is the one exception: it hands the servlet request and response to the
 * service, which writes the output itself. The controller keeps no state beyond the two service
 * references.
 */
package com.garralin.adf.dms.api.action.catalog;

import com.garralin.adf.dms.catalog.dto.MoveCatalogNodeDTO;
import com.garralin.adf.dms.catalog.dto.VectorRenderStyleDTO;
import com.garralin.adf.dms.catalog.dto.res.ResCatalogNodeDTO;
import com.garralin.adf.dms.catalog.dto.res.create.ResCatalogDatasetCreateDTO;
import com.garralin.adf.dms.catalog.dto.res.create.ResCatalogFolderCreateDTO;
import com.garralin.adf.dms.catalog.dto.res.edit.ResCatalogEmptyDataNodeEditDTO;
import com.garralin.adf.dms.catalog.dto.res.edit.ResCatalogFolderEditDTO;
import com.garralin.adf.dms.catalog.dto.res.edit.ResDatasetNodeEditDTO;
import com.garralin.adf.dms.catalog.dto.res.edit.ResDatasetNodeMetaDataEditDTO;
import com.garralin.adf.dms.catalog.dto.res.inventory.ResDataInventoryConfigDTO;
import com.garralin.adf.dms.catalog.dto.res.inventory.ResDataInventoryExportDTO;
import com.garralin.adf.dms.catalog.service.ResCatalogNodeService;
import com.garralin.adf.dms.catalog.service.ResDataInventoryService;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.gis.basic.PageList;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/rescatalog")
@Api(tags = "02-资源目录")
public class ResCatalogNodeController {

    /**
     * Backs every catalog-node endpoint: tree, search, details, create, edit, move, delete,
     * styles, function config, metadata, empty nodes and the dataset-usage check.
     */
    @Resource
    private ResCatalogNodeService resCatalogNodeService;

    /**
     * Used only by the resource-list endpoints 17 to 20: reading and saving the list
     * configuration, calculating storage, and exporting.
     */
    @Resource
    private ResDataInventoryService resDataInventoryService;

    @ApiOperation(value = "01-获取资源目录树")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "rootId", value = "根节点"),
            @ApiImplicitParam(name = "keyword", value = "关键字"),
            @ApiImplicitParam(name = "datasetTypes", value = "数据集类型（多个用逗号隔开）"),
            @ApiImplicitParam(name = "onlyFolder", value = "仅目录节点", defaultValue = "false"),
            @ApiImplicitParam(name = "searchMetaData", value = "是否搜索元数据标签", defaultValue = "false")
    })
    @GetMapping("/tree")
    public Response<ResCatalogNodeDTO> getCatalogTree(@RequestParam(required = false) String rootId,
                                                      @RequestParam(required = false) String keyword,
                                                      @RequestParam(required = false) String datasetTypes,
                                                      @RequestParam(required = false, defaultValue = "false") Boolean onlyFolder,
                                                      @RequestParam(required = false, defaultValue = "false") Boolean searchMetaData) {
        // When the query omits them, both Boolean flags arrive as false. rootId, keyword and
        // datasetTypes may be null and are passed as-is. datasetTypes stays one comma-separated
        // string, so splitting it is left to the service.
        return Response.ok(resCatalogNodeService.getCatalogTree(rootId, keyword, datasetTypes, onlyFolder, searchMetaData));
    }

    @ApiOperation(value = "02-资源目录数据集节点列表搜索")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "rootId", value = "根节点"),
            @ApiImplicitParam(name = "page", value = "页码", defaultValue = "0"),
            @ApiImplicitParam(name = "rows", value = "每页行数", defaultValue = "9"),
            @ApiImplicitParam(name = "keyword", value = "关键字"),
            @ApiImplicitParam(name = "datasetTypes", value = "数据集类型（多个用逗号隔开）"),
            @ApiImplicitParam(name = "searchMetaData", value = "是否搜索元数据标签", defaultValue = "true")
    })
    @GetMapping("/list")
    public Response<PageList<ResCatalogNodeDTO>> searchCatalogNode(@RequestParam(required = false) String rootId,
                                                                  @RequestParam(required = false,defaultValue = "0") Integer page,
                                                                  @RequestParam(required = false,defaultValue = "9") Integer rows,
                                                                  @RequestParam(required = false) String keyword,
                                                                  @RequestParam(required = false) String datasetTypes,
                                                                  @RequestParam(required = false,defaultValue = "true") Boolean searchMetaData) {
        // Defaults differ from /tree. For example, GET /rescatalog/list?keyword=x reaches the
        // service with page 0, rows 9 and searchMetaData true, while /tree defaults searchMetaData
        // to false.
        return Response.ok(resCatalogNodeService.searchCatalogDataNode(rootId, page,rows, keyword, datasetTypes, searchMetaData));
    }

    @ApiOperation(value = "03-获取节点详情")
    @GetMapping("/node/detail")
    public Response<ResCatalogNodeDTO> getNodeDetail(@RequestParam String nodeId) {
        return Response.ok(resCatalogNodeService.getNodeDetail(nodeId));
    }

    @ApiOperation(value = "04-批量获取节点详情")
    @GetMapping("/node/details")
    public Response<Map<String,ResCatalogNodeDTO>> getNodeDetails(@RequestParam String nodeIds) {
        // The split does not trim. "a, b" gives "a" and " b" with a leading space, trailing empty
        // parts are dropped by String.split ("a,b," gives two ids), and an empty string gives a
        // single "" id. Arrays.asList returns a fixed-size list.
        return Response.ok(resCatalogNodeService.getNodeDetails(Arrays.asList(nodeIds.split(","))));
    }

    @ApiOperation(value = "05-添加分类节点")
    @PostMapping("/folder")
    public Response<String> addFolderNode(@RequestBody ResCatalogFolderCreateDTO folderCreateDTO) {
        // Whatever String the service returns for the new folder is wrapped unchanged.
        return Response.ok(resCatalogNodeService.addFolderNode(folderCreateDTO));
    }

    @ApiOperation(value = "06-编辑分类节点")
    @PutMapping("/folder")
    public Response editFolderNode(@RequestBody ResCatalogFolderEditDTO folderEditDTO) {
        resCatalogNodeService.editFolderNode(folderEditDTO);
        // Any failure has to surface from the service, because this handler always answers
        // Response.ok() with no payload.
        return Response.ok();
    }

    @ApiOperation(value = "07-添加数据集节点")
    @PostMapping("/dataset")
    public Response<List<String>> addDatasetNode(@RequestBody ResCatalogDatasetCreateDTO datasetCreateDTO) {
        // The service returns a list of Strings for one create request, and the list is wrapped as
        // it is.
        return Response.ok(resCatalogNodeService.addDatasetNode(datasetCreateDTO));
    }

    @ApiOperation(value = "08-调整节点顺序")
    @PutMapping("/move/node")
    public Response deleteNodes(@RequestBody MoveCatalogNodeDTO moveCatalogNodeDTO) {
        resCatalogNodeService.moveCatalogNode(moveCatalogNodeDTO);
        return Response.ok();
    }


    @ApiOperation(value = "09-编辑数据集节点通用属性")
    @PutMapping("/dataset/property")
    public Response editDatasetNode(@RequestBody ResDatasetNodeEditDTO editDTO) {
        // Calls the same service method with the same DTO as /service/property, so any change to
        // editGeoDatasetNode affects both endpoints.
        resCatalogNodeService.editGeoDatasetNode(editDTO);
        return Response.ok();
    }

    @ApiOperation(value = "10-批量删除节点")
    @DeleteMapping(value = "/nodes")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "nodeIds", value = "目录节点ID，多个逗号分隔"),
    })
    public Response deleteNodes(@RequestParam(required = true) String nodeIds) {
        // Unlike /node/details, the comma-separated ids are passed as one raw string, so splitting
        // and any trimming happen in the service.
        resCatalogNodeService.deleteCatalogNode(nodeIds);
        return Response.ok();
    }

    @ApiOperation(value = "11-编辑服务节点属性")
    @PutMapping("/service/property")
    public Response editServiceNode(@RequestBody ResDatasetNodeEditDTO editDTO) {
        // Service-node property edits go through editGeoDatasetNode with ResDatasetNodeEditDTO,
        // exactly as /dataset/property does.
        resCatalogNodeService.editGeoDatasetNode(editDTO);
        return Response.ok();
    }

    @ApiOperation(value = "12-获取节点矢量渲染索引样式")
    @GetMapping("/vector/style")
    public Response<VectorRenderStyleDTO> getVectorRenderStyle(@RequestParam String nodeId) {
        // Returns the style the service currently holds for the node. PUT on the same path with a
        // styleId changes it.
        return Response.ok(resCatalogNodeService.getVectorRenderStyle(nodeId));
    }

    @ApiOperation(value = "13-修改节点矢量渲染索引样式")
    @PutMapping("/vector/style")
    public Response chooseVectorRenderStyle(@RequestParam String nodeId,
                                            @RequestParam String styleId) {
        // Both ids are required query parameters rather than a body. A missing one is rejected by
        // Spring before the service runs.
        resCatalogNodeService.chooseVectorRenderStyle(nodeId, styleId);
        return Response.ok();
    }

    @ApiOperation(value = "14-获取节点功能应用配置")
    @GetMapping("/node/funcConfig")
    public Response<String> getCatalogNodeFunctionConfig(@RequestParam String nodeId) {
        // The configuration is handled as an opaque String. The POST on the same path stores
        // whatever this GET later returns.
        return Response.ok(resCatalogNodeService.getCatalogNodeFunctionConfig(nodeId));
    }

    @ApiOperation(value = "15-修改节点功能应用配置")
    @PostMapping("/node/funcConfig")
    public Response editCatalogNodeFunctionConfig(@RequestParam String nodeId,
                                                  @RequestParam String funcConfig) {
        // funcConfig travels as a request parameter, not a JSON body, so large or structured
        // values must be URL-encoded by the client.
        resCatalogNodeService.editCatalogNodeFunctionConfig(nodeId, funcConfig);
        return Response.ok();
    }

    @ApiOperation(value = "16-批量编辑元数据")
    @PostMapping("/dataset/metadata")
    public Response editDatasetNodeMetaData(@RequestBody ResDatasetNodeMetaDataEditDTO editDTO){
        // Batch metadata changes arrive in one request body and are passed to the service as a
        // single call.
        resCatalogNodeService.editDatasetNodeMetaData(editDTO);
        return Response.ok();
    }


    /********************************** 资源清单 *********************************************/

    /**
     * 17-获取资源清单配置
     */
    @ApiOperation(value = "17-获取资源清单配置")
    @GetMapping("/inventory/saveConfig")
    public Response<ResDataInventoryConfigDTO> getResMetaInventoryConfig() {
        // The read takes no parameters, so there is one configuration for all callers. The read
        // path is GET /inventory/saveConfig, while the write is POST /inventory/config.
        return Response.ok(resDataInventoryService.getResMetaInventoryConfig());
    }

    /**
     * 18-保存资源清单配置
     */
    @ApiOperation(value = "18-保存资源清单配置")
    @PostMapping("/inventory/config")
    public Response<?> getNodeDetails(@RequestBody ResDataInventoryConfigDTO resMetaInventoryConfig) {
        // Also named getNodeDetails, overloading the other two handlers with that name. Routing
        // comes only from @PostMapping, so the name has no effect on the endpoint.
        resDataInventoryService.saveResMetaInventoryConfig(resMetaInventoryConfig);
        return Response.ok();
    }

    /**
     * 19-计算资源数据量
     */
    @ApiOperation(value = "19-计算资源数据量")
    @PostMapping("/inventory/calculate")
    public Response<?> calculateResCatalogStorage(@RequestParam(required = false,defaultValue = "true") Boolean forceRecalculate) {
        // When the parameter is omitted, forceRecalculate defaults to true. A caller must send
        // false explicitly to let the service skip recalculation.
        resDataInventoryService.calculateResCatalogStorage(forceRecalculate);
        return Response.ok();
    }

    /**
     * 20-资源清单导出
     */
    @ApiOperation(value = "20-资源清单导出")
    @GetMapping(value = "/listExport")
    public void getNodeDetails(ResDataInventoryExportDTO exportDTO, HttpServletRequest request,
                               HttpServletResponse response) {
        // exportDTO is bound from query parameters because there is no @RequestBody on this GET.
        // The method returns void, so the service must write the whole response body and headers
        // itself.
        resDataInventoryService.exportResCatalogMetaList(exportDTO, request, response);
    }

    /**
     * 21-保存空虚拟数据节点
     */
    @ApiOperation(value = "21-保存空虚拟数据节点")
    @PostMapping("/emptyNode/save")
    public Response<String> saveEmptyDataNode(@RequestBody ResCatalogEmptyDataNodeEditDTO emptyDataNodeDTO) {
        // The service's String result for the saved empty node is returned unchanged.
        return Response.ok(resCatalogNodeService.saveEmptyDataNode(emptyDataNodeDTO));
    }

    /**
     * 22-检查数据集是否被资源目录节点使用
     *
     * @param datasetId 数据集ID
     */
    @ApiOperation(value = "22-检查数据集是否被资源目录节点使用")
    @ApiImplicitParam(name = "datasetId", value = "数据集ID", required = true)
    @GetMapping("/dataset/used/check")
    public Response<Boolean> checkDatasetUsed(@RequestParam String datasetId) {
        // datasetId is required. The Boolean answer from the service is wrapped directly, so
        // callers read usage from the response payload.
        return Response.ok(resCatalogNodeService.checkDatasetUsed(datasetId));
    }

}
