/*
 * Connects to a Neo4j graph database for each request, using the URL and credentials in a
 * DataSourceDTO, runs Cypher queries, and turns the nodes, relationships and paths it gets back
 * into LabelDTO and RelationDTO lists. Each public query method opens its own Driver in
 * try-with-resources. The private helpers take a Session, so several queries can share one
 * connection. Keyword search depends on a full-text index named allFullIndex, which is created
 * from the current labels and property keys when it is missing. Query failures are logged and
 * rethrown as RuntimeException with the cause's message appended.
 */
package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.graph.DatabaseQueryResultDTO;
import com.garralin.adf.dms.datasource.dto.graph.GraphDatabaseDetailDTO;
import com.garralin.adf.dms.datasource.dto.graph.GraphLabelDTO;
import com.garralin.adf.dms.datasource.dto.graph.LabelDTO;
import com.garralin.adf.dms.datasource.dto.graph.RelationDTO;
import com.garralin.adf.dms.datasource.entity.DsGraphLabel;
import com.garralin.adf.dms.datasource.service.GraphDatabaseService;
import com.garralin.adf.dms.datasource.service.GraphLabelService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;
import org.neo4j.driver.Record;
import org.neo4j.driver.Result;
import org.neo4j.driver.Session;
import org.neo4j.driver.Value;
import org.neo4j.driver.internal.value.NodeValue;
import org.neo4j.driver.internal.value.PathValue;
import org.neo4j.driver.internal.value.RelationshipValue;
import org.neo4j.driver.types.Node;
import org.neo4j.driver.types.Path;
import org.neo4j.driver.types.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 图库实现类
 */
@Service
public class GraphDatabaseServiceImpl implements GraphDatabaseService {
    private static final Logger log = LoggerFactory.getLogger(GraphDatabaseServiceImpl.class);

    @Resource
    private GraphLabelService graphLabelService;

    @Override
    public boolean testConnect(DataSourceDTO dataSourceDTO) {
        // Only the Neo4j type is handled, and any other type reaches the exception below.
        // verifyConnectivity throws when the server cannot be reached, so a failed connection
        // surfaces as an exception rather than as false.
        if (dataSourceDTO.getDataSourceType() == DataSourceTypeEnum.Neo4j.getValue()) {
            try (Driver driver = GraphDatabase.driver(dataSourceDTO.getUrl(), AuthTokens.basic(dataSourceDTO.getUserName(), dataSourceDTO.getPassword()))) {
                driver.verifyConnectivity();
                return true;
            }
        }
        throw new RuntimeException("不支持的图库类型：" + dataSourceDTO.getDataSourceType());
    }

    @Override
    public GraphDatabaseDetailDTO getDetail(DataSourceDTO dataSourceDTO) {
        GraphDatabaseDetailDTO detail = new GraphDatabaseDetailDTO();
        try (Driver driver = getNeo4jDriver(dataSourceDTO.getUrl(), dataSourceDTO.getUserName(), dataSourceDTO.getPassword())) {
            // This one session serves all four queries below, and the driver is closed when the
            // try block ends.
            Session session = driver.session();
            detail.setLabelTypes(getTypes(session, "CALL db.labels()"));
            detail.setRelationTypes(getTypes(session, "CALL db.relationshipTypes"));
            // getCount returns the first column of the last row, and each COUNT query yields a
            // single row.
            detail.setLabelCont(getCount(session, "MATCH (n) RETURN COUNT(n)"));
            detail.setRelationCount(getCount(session, "MATCH ()-[r]->() RETURN COUNT(r)"));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException("查询失败！" + e.getMessage());
        }
        return detail;
    }

    @Override
    public GraphDatabaseDetailDTO getDetail(DataSourceDTO dataSourceDTO, Boolean withLabelAliasName) {
        // When the flag is null or false, the plain detail is returned without touching the stored
        // labels.
        GraphDatabaseDetailDTO detailDTO = this.getDetail(dataSourceDTO);
        if (Boolean.TRUE.equals(withLabelAliasName)) {
            List<DsGraphLabel> graphLabelList = graphLabelService.list(dataSourceDTO.getKey());
            List<GraphLabelDTO> graphLabels = new ArrayList<>();
            detailDTO.getLabelTypes().forEach(x -> {
                // Stored rows are matched on both name and kind, with 0 for node labels and 1 for
                // relationship types. For example, a node label Person with no stored row gives
                // name Person, type 0 and alias Person.
                DsGraphLabel graphLabel = ListUtil.find(graphLabelList, f -> f.getName().equals(x) && f.getLabelType() == 0);
                graphLabels.add(createGraphLabelDTO(x, 0, graphLabel));
            });
            detailDTO.getRelationTypes().forEach(x -> {
                DsGraphLabel graphLabel = ListUtil.find(graphLabelList, f -> f.getName().equals(x) && f.getLabelType() == 1);
                graphLabels.add(createGraphLabelDTO(x, 1, graphLabel));
            });

            detailDTO.setGraphLabels(graphLabels);
        }

        return detailDTO;
    }

    @Override
    public DatabaseQueryResultDTO queryLabels(DataSourceDTO dataSourceDTO, String type, Integer limit, String keyword) {
        DatabaseQueryResultDTO queryResult = new DatabaseQueryResultDTO();
        List<LabelDTO> nodeList = new ArrayList<>();
        List<RelationDTO> relationList = new ArrayList<>();

        // The type is escaped and backtick-quoted so that it stays a single label name. A blank
        // type replaces this with a match over all nodes.
        String cql = String.format("MATCH (n:`%s`) RETURN n LIMIT %d", escapeCypherName(type), limit);
        if (StringUtil.isEmptyOrWhiteSpace(type)) {
            cql = String.format("MATCH (n) RETURN n LIMIT %d", limit);
        }
        try (Driver driver = getNeo4jDriver(dataSourceDTO.getUrl(), dataSourceDTO.getUserName(), dataSourceDTO.getPassword())) {
            Session session = driver.session();
            //全文检索
            if (StringUtil.isNotEmpty(keyword)) {
                // The index is looked up by the fixed name 'allFullIndex'. If it is absent, it is
                // built from the current labels and property keys. A failed build is logged and
                // rethrown, so the query below is not run.
                Long indexCount = getCount(session, "show indexes yield name where name = 'allFullIndex' return count(*)");
                //全文检索索引为空时，需要先创建索引
                if (indexCount < 1) {
                    // The index is built through a separate driver, and the current session then
                    // queries it.
                    createFullTextIndex(dataSourceDTO);
                }
                //单字符关键字前后加通配符
                if (keyword.length() == 1) {
                    // For example, the keyword a becomes *a* so that the wildcard matches the
                    // letter inside longer terms.
                    keyword = String.format("*%s*",keyword);
                }
                // The keyword is escaped for the single-quoted literal, and this query replaces
                // the label match built above.
                cql = String.format("call db.index.fulltext.queryNodes('allFullIndex','%s') yield node return node limit %d", escapeCypherString(keyword), limit);
            }
            Result result = session.run(cql);
            while (result.hasNext()) {
                Record record = result.next();
                List<Value> values = record.values();
                for (Value value : values) {
                    // Duplicates are skipped with List.contains, so removing them depends on how
                    // LabelDTO and RelationDTO define equality. Each check scans the whole list.
                    if (value instanceof NodeValue) {
                        Node node = value.asNode();
                        LabelDTO labelDTO = convertNode(node);
                        if (!nodeList.contains(labelDTO)) {
                            nodeList.add(labelDTO);
                        }
                    } else if (value instanceof RelationshipValue) {
                        Relationship relationship = value.asRelationship();
                        RelationDTO relationDTO = convertRelation(relationship);
                        if (!relationList.contains(relationDTO)) {
                            relationList.add(relationDTO);
                        }
                    } else if (value instanceof PathValue) {
                        // A path adds all of its nodes and relationships, using the same duplicate
                        // checks as single values.
                        Path path = value.asPath();
                        for (Node node : path.nodes()) {
                            LabelDTO labelDTO = convertNode(node);
                            if (!nodeList.contains(labelDTO)) {
                                nodeList.add(labelDTO);
                            }
                        }
                        for (Relationship relationship : path.relationships()) {
                            RelationDTO relationDTO = convertRelation(relationship);
                            if (!relationList.contains(relationDTO)) {
                                relationList.add(relationDTO);
                            }
                        }
                    }
                }
            }
            //如果是全文检索，结果只查询到了节点信息
            if (nodeList.size() > 0 && StringUtil.isNotEmpty(keyword)) {
                //单字符关键字前后加通配符
                if (keyword.length() == 1) {
                    keyword = String.format("*%s*",keyword);
                }
                // Each matched node is expanded to its one-hop outgoing paths, so edges can be
                // shown alongside the search hits.
                cql = String.format("call db.index.fulltext.queryNodes('allFullIndex','%s') yield node Match p=(node)-[*1..1]->() return p limit %d", escapeCypherString(keyword), limit);
                DatabaseQueryResultDTO relationResult = queryRelations(session, cql);
                // If any path was found, that result replaces the node-only result entirely, so
                // matched nodes without outgoing relationships are left out. If no path was found,
                // the node-only result is kept.
                if (relationResult.getNodes() != null && relationResult.getNodes().size() > 0) {
                    return relationResult;
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException("查询失败！" + e.getMessage());
        }

        queryResult.setNodes(nodeList);
        queryResult.setEdges(relationList);
        return queryResult;
    }

    @Override
    public DatabaseQueryResultDTO queryRelations(DataSourceDTO dataSourceDTO, String type, Integer limit) {
        DatabaseQueryResultDTO queryResult = new DatabaseQueryResultDTO();

        // The relationship type is escaped and backtick-quoted. A blank type matches every
        // directed relationship.
        String cql = String.format("MATCH p=()-[r:`%s`]->() RETURN p LIMIT %d", escapeCypherName(type), limit);
        if (StringUtil.isEmptyOrWhiteSpace(type)) {
            cql = String.format("MATCH p=()-->() RETURN p LIMIT %d", limit);
        }
        try (Driver driver = getNeo4jDriver(dataSourceDTO.getUrl(), dataSourceDTO.getUserName(), dataSourceDTO.getPassword())) {
            Session session = driver.session();
            queryResult = queryRelations(session, cql);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException("查询失败！" + e.getMessage());
        }

        return queryResult;
    }

    /**
     * Every returned value is read as a path, so a query whose columns are not paths throws here.
     * Nodes are de-duplicated, but relationships are not, so a relationship shared by two paths is
     * listed twice.
     */
    private DatabaseQueryResultDTO queryRelations(Session session, String cql) {
        DatabaseQueryResultDTO queryResult = new DatabaseQueryResultDTO();
        List<LabelDTO> nodeList = new ArrayList<>();
        List<RelationDTO> relationList = new ArrayList<>();
        Result result = session.run(cql);
        while (result.hasNext()) {
            Record record = result.next();
            List<Value> values = record.values();
            for (Value value : values) {
                Path path = value.asPath();
                for (Node node : path.nodes()) {
                    LabelDTO labelDTO = convertNode(node);
                    if (!nodeList.contains(labelDTO)) {
                        nodeList.add(labelDTO);
                    }
                }
                for (Relationship relationship : path.relationships()) {
                    relationList.add(convertRelation(relationship));
                }
            }
        }
        queryResult.setNodes(nodeList);
        queryResult.setEdges(relationList);
        return queryResult;
    }

    /**
     * A new Driver is created on each call, and the caller owns it and must close it.
     */
    private Driver getNeo4jDriver(String url, String userName, String password) {
        return GraphDatabase.driver(url, AuthTokens.basic(userName, password));
    }

    /**
     * Each column of each row is read as a string, which suits procedures such as db.labels that
     * return one name per row.
     */
    private List<String> getTypes(Session session, String cql) {
        List<String> types = new ArrayList<>();
        Result result = session.run(cql);
        while (result.hasNext()) {
            Record record = result.next();
            List<Value> values = record.values();
            for (Value value : values) {
                types.add(value.asString());
            }
        }
        return types;
    }

    /**
     * Returns null when the query yields no rows. Otherwise the first column of the last row wins.
     */
    private Long getCount(Session session, String cql) {
        Long count = null;
        Result result = session.run(cql);
        while (result.hasNext()) {
            Record record = result.next();
            List<Value> values = record.values();
            count = values.get(0).asLong();
        }
        return count;
    }

    /**
     * The internal node id is turned into a decimal string so that it matches the source and
     * target ids written by convertRelation.
     */
    private LabelDTO convertNode(Node node) {
        LabelDTO labelDTO = new LabelDTO();
        labelDTO.setId(node.id() + "");
        List<String> labels = new ArrayList<>();
        node.labels().forEach(labels::add);
        labelDTO.setTypes(labels);
        labelDTO.setProperties(node.asMap());
        return labelDTO;
    }

    /**
     * The start and end node ids use the same string form as LabelDTO ids, which lets edges be
     * linked to nodes in the same result.
     */
    private RelationDTO convertRelation(Relationship relationship) {
        RelationDTO relationDTO = new RelationDTO();
        relationDTO.setId(relationship.id() + "");
        relationDTO.setType(relationship.type());
        relationDTO.setSource(relationship.startNodeId() + "");
        relationDTO.setTarget(relationship.endNodeId() + "");
        relationDTO.setProperties(relationship.asMap());
        return relationDTO;
    }

    //创建全文检索索引
    private void createFullTextIndex(DataSourceDTO dataSourceDTO) {
        // Labels and property keys are read fresh, so the index covers only those that exist at
        // this moment.
        try (Driver driver = getNeo4jDriver(dataSourceDTO.getUrl(), dataSourceDTO.getUserName(), dataSourceDTO.getPassword())) {
            Session session = driver.session();
            List<String> labelTypes = this.getTypes(session, "CALL db.labels()");
            List<String> propertyTypes = this.getTypes(session, "CALL db.propertyKeys");
            // Labels are joined as a backtick-quoted alternation, so A and B give `A`|`B`.
            // Property keys are backtick-quoted and prefixed, so name and title give n.`name`,n.`title`.
            String labels = String.join("|", ListUtil.convertAll(labelTypes, f -> "`" + escapeCypherName(f) + "`"));
            String propertyKeys = String.join(",", ListUtil.convertAll(propertyTypes, f -> "n.`" + escapeCypherName(f) + "`"));
            String cql = String.format("create fulltext index allFullIndex for (n:%s) on each [%s] options{indexConfig:{`fulltext.analyzer`:'cjk'}}", labels, propertyKeys);
            // consume() waits for the statement to finish, so any server error is raised inside
            // this try block.
            session.run(cql).consume();
        } catch (Exception e) {
            // The failure is logged and rethrown, so the caller does not query a missing index.
            log.error("全文检索索引创建失败", e);
            throw new RuntimeException("全文检索索引创建失败：" + e.getMessage(), e);
        }
    }

    /**
     * When no stored row exists, the raw label name is used as the alias, so the alias is set
     * whenever this method runs.
     */
    private GraphLabelDTO createGraphLabelDTO(String label, Integer type, DsGraphLabel graphLabel) {
        GraphLabelDTO dto = new GraphLabelDTO();
        dto.setName(label);
        dto.setType(type);
        if(graphLabel!=null){
            dto.setAliasName(graphLabel.getAliasName());
        }else {
            dto.setAliasName(label);
        }
        return dto;
    }

    //转义反引号中的标签名
    private String escapeCypherName(String name) {
        // Doubling backticks keeps a name inside one quoted identifier. For example, a`b becomes
        // a``b.
        return name == null ? null : name.replace("`", "``");
    }

    //转义单引号中的字符串
    private String escapeCypherString(String value) {
        // Backslashes are doubled before quotes are escaped. In the other order, the backslash
        // added before a quote would be doubled as well. For example, it's becomes it\'s.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
