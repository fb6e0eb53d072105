/*
 * Checks, as user u1, that layer queries accept only data nodes and that reading a dataset node's
 * data fails at the licence check. It also checks that downloads of exported results are refused
 * for an identifier that leaves the export folder and for one that does not exist. Nodes are
 * written straight through the DAO with fixed resource and dataset ids, so no catalog has to be
 * built first.
 */
package com.garralin.adf.dms.catalog;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.hutool.core.util.IdUtil;

import com.garralin.adf.dms.catalog.constant.AppCatalogNodeTypeEnum;
import com.garralin.adf.dms.catalog.dao.AppCatalogNodeDao;
import com.garralin.adf.dms.catalog.dto.query.FeatureQueryFilterDTO;
import com.garralin.adf.dms.catalog.dto.query.QueryByObjectIdDTO;
import com.garralin.adf.dms.catalog.entity.AppCatalogNode;
import com.garralin.adf.dms.catalog.service.AppCatalogLayerQueryService;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;

/**
 * Queries on the data behind catalog layers: only data nodes are queried, their
 * datasets are read through the resource catalog and its licence check, and exported results are
 * read only from the export folder.
 */
class AppCatalogQueryJobTest extends CatalogTestBase {

    @Resource
    private AppCatalogLayerQueryService queryService;
    @Resource
    private AppCatalogNodeDao appCatalogNodeDao;

    /**
     * Inserts a node of the given type under the top father of a catalog id "catalog", bypassing
     * the service's checks. Each node gets a snowflake id and a unique name, so repeated runs do
     * not collide.
     */
    private String node(AppCatalogNodeTypeEnum type) {
        AppCatalogNode node = new AppCatalogNode();
        node.setId(IdUtil.getSnowflakeNextIdStr());
        node.setAppCatalogId("catalog");
        node.setFatherId("-1");
        node.setNodeName(unique("node"));
        node.setNodeType(type.getValue());
        node.setResNodeId("res-1");
        node.setDatasetId("key:3:roads");
        appCatalogNodeDao.insert(node);
        return node.getId();
    }

    @Test
    void onlyDataNodesAreQueriedThroughTheResourceCatalog() {
        login("u1");
        FeatureQueryFilterDTO filter = new FeatureQueryFilterDTO();
        filter.setNodeId(node(AppCatalogNodeTypeEnum.FolderNode));
        // A folder node is refused by its type, before any dataset is read.
        assertThatThrownBy(() -> queryService.queryData(filter, null)).hasMessage("目录节点不是数据节点！");

        filter.setNodeId(node(AppCatalogNodeTypeEnum.DatasetNode));
        // A dataset node passes the type check and fails where its data is read through the
        // resource catalog.
        assertThatThrownBy(() -> queryService.queryData(filter, null)).hasMessage("License check 64001 failed");
        QueryByObjectIdDTO byId = new QueryByObjectIdDTO();
        byId.setNodeId(filter.getNodeId());
        byId.setObjectId(1);
        // Reading a single object by id on the same node stops at the same licence check.
        assertThatThrownBy(() -> queryService.getDatumDataCatalog(byId)).hasMessage("License check 64001 failed");

        // An identifier climbing out with ".." is refused as invalid, not just reported missing.
        assertThatThrownBy(() -> queryService.downloadQueryResult("../../etc")).hasMessage("导出结果标识无效！");
        // A plain identifier with no exported result behind it gets the not-found message instead.
        assertThatThrownBy(() -> queryService.downloadQueryResult("missing")).hasMessage("导出结果不存在！");
    }
}
