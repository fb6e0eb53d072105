/*
 * Implements the flow service over two stores: the gbpm design tables, through their table
 * services, and the Flowable engine, through RepositoryService and ProcessEngine. Many methods
 * delegate directly. The rest work on BpmnModel: they parse and validate design XML, walk sequence
 * flows forward or back to collect user tasks, evaluate flow conditions against variables and read
 * extension elements. getActivityMap walks a deployed model once to build an activity row per user
 * task, and deleteFlowPublish removes a publish from engine and tables in one transaction. The
 * Spring context supplies the lists of listener, carbon-copy and multi-instance beans.
 */
package com.garralin.adf.gbpm.flow.service.impl;

import com.alibaba.fastjson2.JSONObject;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.garralin.adf.gbpm.flow.constant.FlowEntryStatus;
import com.garralin.adf.gbpm.flow.dto.FlowGroupDto;
import com.garralin.adf.gbpm.flow.dto.TbFlowDto;
import com.garralin.adf.gbpm.flow.entity.GbpmTbActivites;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlow;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowGroup;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowPublish;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowVar;
import com.garralin.adf.gbpm.flow.service.CarbonCopyUser;
import com.garralin.adf.gbpm.flow.service.GbpmFlowService;
import com.garralin.adf.gbpm.flow.service.IGbpmTbActivitesService;
import com.garralin.adf.gbpm.flow.service.IGbpmTbFlowGroupService;
import com.garralin.adf.gbpm.flow.service.IGbpmTbFlowPublishService;
import com.garralin.adf.gbpm.flow.service.IGbpmTbFlowPublishVarService;
import com.garralin.adf.gbpm.flow.service.IGbpmTbFlowService;
import com.garralin.adf.gbpm.flow.service.IGbpmTbFlowVarService;
import com.garralin.adf.gbpm.flow.service.MultiInstanceAssignee;
import com.garralin.adf.gbpm.flow.utils.CallResult;
import com.garralin.adf.gbpm.flow.utils.ResponseResult;
import com.garralin.adf.gbpm.flow.vo.FlowAndGroupVo;
import com.garralin.adf.gbpm.flow.vo.FlowPublishVo;
import com.garralin.adf.gbpm.flow.vo.ListenerClassVo;
import com.garralin.adf.gbpm.flow.vo.MultiSignClassVo;
import com.garralin.adf.gbpm.flow.vo.TaskInfoVo;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.converter.BpmnXMLConverter;
import org.flowable.bpmn.model.Activity;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.ExclusiveGateway;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.FlowNode;
import org.flowable.bpmn.model.Gateway;
import org.flowable.bpmn.model.ParallelGateway;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.bpmn.model.StartEvent;
import org.flowable.bpmn.model.SubProcess;
import org.flowable.bpmn.model.UserTask;
import org.flowable.common.engine.impl.de.odysseus.el.ExpressionFactoryImpl;
import org.flowable.common.engine.impl.de.odysseus.el.util.SimpleContext;
import org.flowable.engine.ProcessEngine;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.delegate.ExecutionListener;
import org.flowable.engine.delegate.TaskListener;
import org.flowable.engine.repository.ProcessDefinition;
import org.flowable.validation.ProcessValidatorFactory;
import org.flowable.validation.ValidationError;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.Sort;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StreamUtils;

/**
 * 流程设计、发布记录与流程模型（BpmnModel）相关内容的实现：设计数据在 gbpm 表中，
 * 已部署的模型由 Flowable 的 RepositoryService 提供。
 */
public class GbpmFlowServiceImpl implements GbpmFlowService {

    /** Builds the condition expressions; thread-safe, so one serves every call and keeps its parse cache. */
    private static final ExpressionFactoryImpl EXPRESSIONS = new ExpressionFactoryImpl();

    /**
     * Serves deployed definitions, their BPMN models and deployment resources, and deletes
     * deployments.
     */
    @Autowired
    private RepositoryService repositoryService;

    /**
     * Used only for its configuration's diagram generator.
     */
    @Autowired
    private ProcessEngine processEngine;

    /**
     * Queried by type to list the beans that implement the listener, carbon-copy and
     * multi-instance interfaces.
     */
    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private IGbpmTbFlowService gbpmTbFlowService;

    @Autowired
    private IGbpmTbFlowGroupService flowGroupService;

    @Autowired
    private IGbpmTbFlowVarService flowVarService;

    @Autowired
    private IGbpmTbFlowPublishService flowPublishService;

    @Autowired
    private IGbpmTbFlowPublishVarService flowPublishVarService;

    @Autowired
    private IGbpmTbActivitesService gbpmTbActivitesService;

    /**
     * Reads the definition's BPMN file back from its deployment by deployment id and resource name
     * and returns it as UTF-8 text; try-with-resources closes the stream even when copying fails.
     */
    @Override
    public String viewProcessBpmn(String procDefId) throws IOException {
        ProcessDefinition definition = repositoryService.getProcessDefinition(procDefId);
        try (InputStream in = repositoryService.getResourceAsStream(definition.getDeploymentId(), definition.getResourceName())) {
            return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
        }
    }

    @Override
    public boolean existOneInFlow(Wrapper<GbpmTbFlow> wrapper) {
        return gbpmTbFlowService.count(wrapper) > 0;
    }

    /**
     * True when at least one design row has exactly this definition key.
     */
    @Override
    public boolean existOneByProcDefKey(String procDefKey) {
        return gbpmTbFlowService.count(new LambdaQueryWrapper<GbpmTbFlow>().eq(GbpmTbFlow::getProcDefKey, procDefKey)) > 0;
    }

    @Override
    public GbpmTbFlow addFlow(GbpmTbFlow flow, String userName) {
        return gbpmTbFlowService.add(flow, userName);
    }

    @Override
    public GbpmTbFlow findFlowById(String flowId) {
        return gbpmTbFlowService.getById(flowId);
    }

    @Override
    public boolean updateFlow(GbpmTbFlow oldFlow, GbpmTbFlow newFlow, String userName) {
        // The table service writes its first argument and keeps the creation data of the second.
        return gbpmTbFlowService.update(newFlow, oldFlow, userName);
    }

    @Override
    public boolean removeFlow(String flowId) {
        return gbpmTbFlowService.remove(flowId);
    }

    @Override
    public List<GbpmTbFlow> getFlowListByFilter(TbFlowDto filter) {
        return gbpmTbFlowService.getListByFilter(filter);
    }

    @Override
    public Long getFlowCountByFilter(TbFlowDto filter) {
        return gbpmTbFlowService.getCountByFilter(filter);
    }

    @Override
    public Page<FlowAndGroupVo> getFlowPageWithRelation(FlowAndGroupVo query, Integer pageNo, Integer pageSize, String userId) {
        return gbpmTbFlowService.getFlowPageWithRelation(query, pageNo, pageSize, userId);
    }

    @Override
    public List<FlowPublishVo> getFlowPublishList(String flowId) {
        return flowPublishService.getAllPublisByFlowId(flowId);
    }

    /**
     * Looked up through the flow table service, not the publish service that getFlowPublishList
     * uses.
     */
    @Override
    public GbpmTbFlowPublish getFlowPublishById(String publishId) {
        return gbpmTbFlowService.getFlowPublishById(publishId);
    }

    @Override
    public void updateFlowMainVersion(GbpmTbFlow flow, GbpmTbFlowPublish flowPublish) {
        gbpmTbFlowService.updateFlowMainVersion(flow, flowPublish);
    }

    @Override
    public GbpmTbFlowGroup addGroup(GbpmTbFlowGroup group, String userName) {
        return flowGroupService.saveNew(group, userName);
    }

    /**
     * The result is true only when the write succeeded and the code changed: saving a group whose
     * code stays "HR" writes the row but returns false. StringUtils.equals counts two null codes
     * as equal, so a null code kept as null also gives false.
     */
    @Override
    public boolean updateGroup(GbpmTbFlowGroup oldGroup, GbpmTbFlowGroup newGroup, String userName) {
        // The table service writes its first argument and keeps the creation data of the second.
        return flowGroupService.update(newGroup, oldGroup, userName)
                && !StringUtils.equals(oldGroup.getGroupCode(), newGroup.getGroupCode());
    }

    @Override
    public GbpmTbFlowGroup getFlowGroupById(String groupId) {
        return flowGroupService.getById(groupId);
    }

    @Override
    public boolean removeGroup(String groupId) {
        return flowGroupService.remove(groupId);
    }

    /**
     * Passes an empty filter object and sorts on the show_order column.
     */
    @Override
    public List<GbpmTbFlowGroup> getAllFlowGroup() {
        return flowGroupService.getFlowGroupList(new FlowGroupDto(), Sort.by("show_order"));
    }

    @Override
    public Page<GbpmTbFlowGroup> getFlowGroupPage(FlowGroupDto flowGroupDto, Integer pageNo, Integer pageSize, Sort sort) {
        return flowGroupService.getFlowGroupPage(flowGroupDto, pageNo, pageSize, sort);
    }

    @Override
    public List<GbpmTbFlowVar> getFlowVarInList(Set<String> varIds) {
        return flowVarService.getInList(varIds);
    }

    @Override
    public BpmnModel convertToBpmnModel(String processFile) throws XMLStreamException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // A new StAX factory is built per call; turning off external entities and DTD support
        // keeps the parser from loading DTDs or resolving external entities named in the design
        // XML.
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        return new BpmnXMLConverter().convertToBpmnModel(factory.createXMLStreamReader(new StringReader(processFile)));
    }

    /**
     * Variable and operation lists share one conversion, so both return flat lists of attribute
     * maps.
     */
    @Override
    public List<JSONObject> buildVariableListExtensionElement(Map<String, List<ExtensionElement>> elementMap) {
        return toAttributeObjects(elementMap);
    }

    @Override
    public List<JSONObject> buildOperationListExtensionElement(Map<String, List<ExtensionElement>> elementMap) {
        return toAttributeObjects(elementMap);
    }

    /**
     * One JSONObject per element, holding the first value of each of its attributes.
     */
    private List<JSONObject> toAttributeObjects(Map<String, List<ExtensionElement>> elementMap) {
        List<JSONObject> list = new ArrayList<>();
        // A null map gives an empty list rather than null.
        if (elementMap == null) {
            return list;
        }
        // Elements under every key are flattened into one list in map order. An element with
        // attributes name="a" and type="1" becomes {"name":"a","type":"1"}, and an attribute with
        // no values maps to null.
        elementMap.values().forEach(elements -> elements.forEach(element -> {
            JSONObject object = new JSONObject();
            element.getAttributes().forEach((name, values) -> object.put(name, values.isEmpty() ? null : values.get(0).getValue()));
            list.add(object);
        }));
        return list;
    }

    @Override
    public ResponseResult<TaskInfoVo> verifyAndGetInitialTaskInfo(GbpmTbFlow flow) throws XMLStreamException {
        BpmnModel bpmnModel = convertToBpmnModel(flow.getBpmnXml());
        // Runs Flowable's default validator and keeps only errors, so warnings alone let the
        // design pass; the errors are joined with "; " into one message.
        List<ValidationError> errors = new ProcessValidatorFactory().createDefaultProcessValidator().validate(bpmnModel)
                .stream().filter(error -> !error.isWarning()).collect(Collectors.toList());
        if (!errors.isEmpty()) {
            return ResponseResult.error(errors.stream().map(ValidationError::toString).collect(Collectors.joining("; ")));
        }
        // Takes start events of the main process only, not of subprocesses, and uses the first one
        // found.
        List<StartEvent> startEvents = bpmnModel.getMainProcess().findFlowElementsOfType(StartEvent.class, false);
        if (startEvents.isEmpty()) {
            return ResponseResult.error("流程缺少开始节点！");
        }
        // The walk collects every user task reachable from the start, not only the nearest, in
        // depth-first order. The reported task is the first one found: for start → gateway → A or
        // B it is A, the target of the gateway's first outgoing flow.
        List<UserTask> nextTasks = iteratorFindNextUserTasks(startEvents.get(0), new ArrayList<>());
        if (nextTasks.isEmpty()) {
            return ResponseResult.error("流程缺少任务节点！");
        }
        return ResponseResult.ok(new TaskInfoVo(nextTasks.get(0).getId(), nextTasks.get(0).getName()));
    }

    @Override
    public Map<String, FlowElement> getAllUserTask(BpmnModel bpmnModel) {
        Map<String, FlowElement> map = new LinkedHashMap<>();
        // Passing true includes user tasks inside subprocesses; the LinkedHashMap keeps the
        // model's element order.
        bpmnModel.getMainProcess().findFlowElementsOfType(UserTask.class, true).forEach(task -> map.put(task.getId(), task));
        return map;
    }

    @Override
    public BpmnModel getBpmnModelByProcDefId(String procDefId) {
        return repositoryService.getBpmnModel(procDefId);
    }

    /**
     * Elements that are not FlowNodes, such as sequence flows, give a new empty list.
     */
    @Override
    public List<SequenceFlow> getElementIncomingFlows(FlowElement flowElement) {
        return flowElement instanceof FlowNode ? ((FlowNode) flowElement).getIncomingFlows() : new ArrayList<>();
    }

    @Override
    public List<SequenceFlow> getElementOutgoingFlows(FlowElement flowElement) {
        return flowElement instanceof FlowNode ? ((FlowNode) flowElement).getOutgoingFlows() : new ArrayList<>();
    }

    @Override
    public FlowElement getFlowElement(BpmnModel bpmnModel, String activityId) {
        // Searches subprocesses too, so tasks inside them are found by their id.
        return bpmnModel.getMainProcess().getFlowElement(activityId, true);
    }

    @Override
    public List<ExtensionElement> getElementExtensionElementList(FlowElement flowElement, String namespace, String flowableExtensionKey) {
        return getMyExtensionElementList(flowElement.getExtensionElements(), namespace, flowableExtensionKey);
    }

    /**
     * Walks incoming flows backward depth-first and collects every user task upstream, not only
     * the nearest, since the walk passes through each task to its predecessors. The given list is
     * filled and returned: for start → A → B → C, calling from C with an empty list gives [B, A].
     */
    @Override
    public List<UserTask> iteratorFindParentUserTasks(FlowElement flowElement, List<UserTask> parentFlowActivs) {
        for (SequenceFlow sequenceFlow : getElementIncomingFlows(flowElement)) {
            FlowElement source = sequenceFlow.getSourceFlowElement();
            if (source instanceof UserTask) {
                // A task already collected ends the walk on this path, which also ends loops.
                if (parentFlowActivs.contains(source)) {
                    continue;
                }
                parentFlowActivs.add((UserTask) source);
            }
            iteratorFindParentUserTasks(source, parentFlowActivs);
        }
        return parentFlowActivs;
    }

    /**
     * Mirror of the backward walk over outgoing flows. From a start event leading to A, then a
     * gateway to B and C that end the process, the result is [A, B, C]. Tasks already in the list
     * are not walked again.
     */
    @Override
    public List<UserTask> iteratorFindNextUserTasks(FlowElement flowElement, List<UserTask> nextFlowElements) {
        for (SequenceFlow sequenceFlow : getElementOutgoingFlows(flowElement)) {
            FlowElement target = sequenceFlow.getTargetFlowElement();
            if (target instanceof UserTask) {
                if (nextFlowElements.contains(target)) {
                    continue;
                }
                nextFlowElements.add((UserTask) target);
            }
            iteratorFindNextUserTasks(target, nextFlowElements);
        }
        return nextFlowElements;
    }

    /**
     * Follows the outgoing flows whose condition holds for the variables, as the engine would:
     * through gateways to the elements behind them, an exclusive gateway by its first matching
     * flow, and a default flow only when no other flow matches.
     */
    @Override
    public List<FlowElement> getMatchNextElements(FlowElement flowElement, Map<String, Object> matchVariablesMap) {
        // Only gateways and activities can name a default flow; for any other element every
        // outgoing flow is evaluated.
        String defaultFlowId = flowElement instanceof Gateway ? ((Gateway) flowElement).getDefaultFlow()
                : flowElement instanceof Activity ? ((Activity) flowElement).getDefaultFlow() : null;
        List<SequenceFlow> matched = new ArrayList<>();
        SequenceFlow defaultFlow = null;
        for (SequenceFlow sequenceFlow : getElementOutgoingFlows(flowElement)) {
            // The default flow is held aside and never evaluated, so any condition it carries is
            // ignored.
            if (sequenceFlow.getId() != null && sequenceFlow.getId().equals(defaultFlowId)) {
                defaultFlow = sequenceFlow;
            } else if (isConditionMet(sequenceFlow.getConditionExpression(), matchVariablesMap)) {
                matched.add(sequenceFlow);
            }
        }
        // An exclusive gateway keeps only the first match in outgoing-flow order; other elements
        // keep every matching flow.
        if (flowElement instanceof ExclusiveGateway && matched.size() > 1) {
            matched = matched.subList(0, 1);
        }
        // Take an exclusive gateway with flows "${x > 5}" and "${x > 1}" and a default flow. With
        // x = 3 only the second flow is followed, x = 9 matches both and keeps the first, and x =
        // 0 matches none and takes the default.
        if (matched.isEmpty() && defaultFlow != null) {
            matched.add(defaultFlow);
        }
        List<FlowElement> result = new ArrayList<>();
        for (SequenceFlow sequenceFlow : matched) {
            FlowElement target = sequenceFlow.getTargetFlowElement();
            // Gateways are expanded into what lies behind them, so the result holds the first
            // non-gateway elements on each followed path.
            if (target instanceof Gateway) {
                result.addAll(getMatchNextElements(target, matchVariablesMap));
            } else {
                result.add(target);
            }
        }
        return result;
    }

    /**
     * Evaluates a UEL condition over the variables; a flow without a condition always matches.
     * Variables whose value is null are left out of the context.
     */
    private boolean isConditionMet(String condition, Map<String, Object> variables) {
        if (StringUtils.isBlank(condition)) {
            return true;
        }
        SimpleContext context = new SimpleContext();
        if (variables != null) {
            variables.forEach((name, value) -> {
                if (value != null) {
                    // Each value becomes a constant expression of its runtime class, so with
                    // {"days": 3} the condition "${days > 2}" is true.
                    context.setVariable(name, EXPRESSIONS.createValueExpression(value, value.getClass()));
                }
            });
        }
        // The result is coerced to Boolean, and anything other than TRUE counts as no match.
        return Boolean.TRUE.equals(EXPRESSIONS.createValueExpression(context, condition, Boolean.class).getValue(context));
    }

    @Override
    public ProcessDefinition getProcessDefinitionById(String procDefId) {
        // singleResult gives null when no definition has this id.
        return repositoryService.createProcessDefinitionQuery().processDefinitionId(procDefId).singleResult();
    }

    @Override
    public Collection<FlowElement> getProcessAllElements(String procDefId) {
        // Returns only the main process's direct elements; those inside a subprocess stay within
        // their SubProcess.
        return getBpmnModelByProcDefId(procDefId).getMainProcess().getFlowElements();
    }

    @Override
    public Map<String, List<ExtensionElement>> getExtensionElements(String procDefId, String flowElementId) {
        FlowElement flowElement = getFlowElement(getBpmnModelByProcDefId(procDefId), flowElementId);
        // An unknown element id gives an empty map rather than null.
        return flowElement == null ? new LinkedHashMap<>() : flowElement.getExtensionElements();
    }

    @Override
    public List<ExtensionElement> getCustomProperty(String procDefId, String flowElementId, String attributeName) {
        // attributeName is used as a key of the extension element map, that is, an element name;
        // an absent key gives an empty list.
        return getExtensionElements(procDefId, flowElementId).getOrDefault(attributeName, new ArrayList<>());
    }

    /**
     * Collects the child elements named flowableExtensionKey of every extension element named
     * namespace, e.g. the copyItem elements of a copyItemList.
     */
    @Override
    public List<ExtensionElement> getMyExtensionElementList(Map<String, List<ExtensionElement>> elementMap, String namespace, String flowableExtensionKey) {
        List<ExtensionElement> list = new ArrayList<>();
        if (elementMap == null) {
            return list;
        }
        // A missing outer name, or an outer element without the child name, adds nothing.
        for (ExtensionElement element : elementMap.getOrDefault(namespace, Collections.emptyList())) {
            list.addAll(element.getChildElements().getOrDefault(flowableExtensionKey, Collections.emptyList()));
        }
        return list;
    }

    /**
     * Deletes a publish record with its engine deployment (instances and history included), its
     * activity rows and its variables. The main version is kept while other versions remain; when
     * the last version goes, the flow is unpublished again.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public CallResult deleteFlowPublish(String flowPublishId) {
        GbpmTbFlowPublish flowPublish = flowPublishService.getById(flowPublishId);
        if (flowPublish == null) {
            return CallResult.error("流程发布信息不存在！");
        }
        // Calling equals on the boxed 1 makes a null mainVersion count as not main.
        boolean mainVersion = Integer.valueOf(1).equals(flowPublish.getMainVersion());
        // The main version is refused only while other versions exist: a count of 3 fails, while a
        // count of 1 goes on and the record is removed.
        if (mainVersion && flowPublishService.getPublishCountByFlowId(flowPublish.getFlowId()) > 1) {
            return CallResult.error("主版本不能删除，请先设置其他版本为主版本！");
        }
        repositoryService.deleteDeployment(flowPublish.getDeployId(), true);
        // Activity rows are keyed by deploy id, the same id that each row from getActivityMap
        // carries.
        gbpmTbActivitesService.deleteByDeployId(flowPublish.getDeployId());
        flowPublishVarService.deleteByPublishId(flowPublishId);
        flowPublishService.removeById(flowPublishId);
        // Deleting a version that is not the main one leaves the flow's status and main publish id
        // unchanged.
        if (mainVersion) {
            gbpmTbFlowService.update(new LambdaUpdateWrapper<GbpmTbFlow>()
                    .eq(GbpmTbFlow::getId, flowPublish.getFlowId())
                    .set(GbpmTbFlow::getStatus, FlowEntryStatus.UNPUBLISHED)
                    .set(GbpmTbFlow::getMainPublishId, null));
        }
        return CallResult.ok();
    }

    @Override
    public List<MultiSignClassVo> getMultiInstAssignee() {
        // Bean names key the entries; AopUtils.getTargetClass reports the class behind a Spring
        // proxy, so the listed name is that of the implementing class.
        return applicationContext.getBeansOfType(MultiInstanceAssignee.class).entrySet().stream()
                .map(entry -> new MultiSignClassVo(entry.getKey(), AopUtils.getTargetClass(entry.getValue()).getName()))
                .collect(Collectors.toList());
    }

    @Override
    public List<ListenerClassVo> getExecutionListenerList() {
        return getListenerClassList(ExecutionListener.class);
    }

    @Override
    public List<ListenerClassVo> getTaskListenerList() {
        return getListenerClassList(TaskListener.class);
    }

    @Override
    public List<ListenerClassVo> getCarbonCopyList() {
        return getListenerClassList(CarbonCopyUser.class);
    }

    /**
     * The beans of the given type in the Spring context, by bean name and implementing class.
     */
    private List<ListenerClassVo> getListenerClassList(Class<?> type) {
        // Shared by the execution-listener, task-listener and carbon-copy lists, which differ only
        // in the type passed.
        return applicationContext.getBeansOfType(type).entrySet().stream()
                .map(entry -> new ListenerClassVo(entry.getKey(), AopUtils.getTargetClass(entry.getValue()).getName()))
                .collect(Collectors.toList());
    }

    /**
     * One GbpmTbActivites per user task, subprocesses included, keyed by the task id. The rows
     * say where each task sits: its subprocess (subProcKey), and, inside a parallel gateway, the
     * enclosing fork (beforeGateway), its join (afterGateway) and the branch (linkNo: the id of the
     * outermost fork followed by "_NN" for each branch taken, counted from 01). Outside any
     * gateway those three are empty and gatewayAct is 0.
     */
    @Override
    public Map<String, GbpmTbActivites> getActivityMap(Collection<FlowElement> flowElements, String procDefId, String deployId, Integer flowVersion, String operator) throws Exception {
        Map<String, GbpmTbActivites> activityMap = new LinkedHashMap<>();
        // The root scope holds empty strings, not nulls, so tasks outside any gateway or
        // subprocess store empty values. One visited set serves the whole walk, subprocesses
        // included, so each element is handled once.
        walkContainer(flowElements, new BranchScope(null, "", "", "", ""), procDefId, deployId, activityMap, new HashSet<>());
        return activityMap;
    }

    /**
     * Where a walked element sits: subprocess and parallel branch, and the scope outside the
     * branch's fork.
     */
    private static class BranchScope {
        /**
         * The scope to return to at this branch's join; null at the root and at the top of a
         * subprocess.
         */
        final BranchScope parent;
        final String subProcKey;
        final String linkNo;
        final String beforeGateway;
        final String afterGateway;

        BranchScope(BranchScope parent, String subProcKey, String linkNo, String beforeGateway, String afterGateway) {
            this.parent = parent;
            this.subProcKey = subProcKey;
            this.linkNo = linkNo;
            this.beforeGateway = beforeGateway;
            this.afterGateway = afterGateway;
        }
    }

    private void walkContainer(Collection<FlowElement> flowElements, BranchScope scope, String procDefId, String deployId,
                               Map<String, GbpmTbActivites> activityMap, Set<String> visited) {
        // Walking from start events first makes activity order follow flow order, since rows are
        // numbered in the sequence they are first reached.
        for (FlowElement element : flowElements) {
            if (element instanceof StartEvent) {
                walkElement(element, scope, procDefId, deployId, activityMap, visited);
            }
        }
        // Nodes that no start event reaches (event subprocesses, for instance) still get their rows.
        for (FlowElement element : flowElements) {
            // The second pass uses the container's own scope, so nodes reached only here get no
            // branch data.
            if (element instanceof FlowNode) {
                walkElement(element, scope, procDefId, deployId, activityMap, visited);
            }
        }
    }

    private void walkElement(FlowElement element, BranchScope scope, String procDefId, String deployId,
                             Map<String, GbpmTbActivites> activityMap, Set<String> visited) {
        // The first visit wins: an element reached by two paths keeps the scope of the path that
        // got there first, and the visited check stops cycles.
        if (element == null || !visited.add(element.getId())) {
            return;
        }
        if (element instanceof UserTask) {
            // Order is the map size plus one, so rows are numbered 1, 2, 3 and on across the whole
            // model in visit order.
            activityMap.put(element.getId(), newActivity((UserTask) element, scope, procDefId, deployId, activityMap.size() + 1));
        }
        if (element instanceof SubProcess) {
            // Children of a subprocess start from a fresh scope holding the subprocess id and no
            // branch data, even when the subprocess itself sits inside a parallel branch.
            walkContainer(((SubProcess) element).getFlowElements(), new BranchScope(null, element.getId(), "", "", ""),
                    procDefId, deployId, activityMap, visited);
        }
        if (element instanceof Activity) {
            ((Activity) element).getBoundaryEvents().forEach(event -> walkElement(event, scope, procDefId, deployId, activityMap, visited));
        }
        BranchScope next = scope;
        if (element instanceof ParallelGateway) {
            // The join of the current branch leads back to the scope outside its fork.
            if (getElementIncomingFlows(element).size() > 1 && element.getId().equals(scope.afterGateway)) {
                // Only the first branch to arrive passes the join; the others find it visited and
                // stop, so the elements after the join are walked once, in the outer scope.
                next = scope.parent;
            }
            List<SequenceFlow> outgoing = getElementOutgoingFlows(element);
            // A gateway that both joins and forks has already moved to the outer scope here, so
            // its branches open from there.
            if (outgoing.size() > 1) {
                // A fork with no matching join, such as one whose branches end at separate end
                // events, stores an empty afterGateway.
                String joinGateway = StringUtils.defaultString(findJoinGateway(element, 1, new HashSet<>()));
                // A nested fork extends the enclosing branch number: fork g1 gives g1_01 and
                // g1_02, and a fork g2 inside g1_01 gives g1_01_01 and g1_01_02.
                String linkPrefix = next.linkNo.isEmpty() ? element.getId() : next.linkNo;
                for (int i = 0; i < outgoing.size(); i++) {
                    // %02d pads to two digits, so branch 1 is "_01" and branch 12 is "_12"; from
                    // branch 100 on the number has three digits.
                    BranchScope branch = new BranchScope(next, next.subProcKey, linkPrefix + String.format("_%02d", i + 1),
                            element.getId(), joinGateway);
                    walkElement(outgoing.get(i).getTargetFlowElement(), branch, procDefId, deployId, activityMap, visited);
                }
                // The branches have walked every outgoing flow, so the loop below is skipped for a
                // fork.
                return;
            }
        }
        // After a join, next is the outer scope, so elements past it get the branch data that
        // encloses the fork.
        for (SequenceFlow sequenceFlow : getElementOutgoingFlows(element)) {
            walkElement(sequenceFlow.getTargetFlowElement(), next, procDefId, deployId, activityMap, visited);
        }
    }

    /**
     * The parallel gateway that joins the branches of a fork: walking on, each nested fork opens
     * one more level and each join closes one, and the join that closes the first level is the one.
     */
    private String findJoinGateway(FlowElement from, int depth, Set<String> seen) {
        for (SequenceFlow sequenceFlow : getElementOutgoingFlows(from)) {
            FlowElement target = sequenceFlow.getTargetFlowElement();
            // seen keeps each element from being searched twice, which also ends cycles.
            if (target == null || !seen.add(target.getId())) {
                continue;
            }
            int level = depth;
            if (target instanceof ParallelGateway) {
                // Fork g1 starts at depth 1, inner fork g2 raises it to 2, join j2 lowers it to 1
                // and join j1 lowers it to 0, so j1 is returned. The decrement runs only for
                // gateways with several incoming flows.
                if (getElementIncomingFlows(target).size() > 1 && --level == 0) {
                    return target.getId();
                }
                // A gateway that both joins and forks lowers and then raises the level, leaving it
                // unchanged.
                if (getElementOutgoingFlows(target).size() > 1) {
                    level++;
                }
            }
            // Depth-first: the first path that reaches the closing join decides the result, which
            // is null when no path does.
            String join = findJoinGateway(target, level, seen);
            if (join != null) {
                return join;
            }
        }
        return null;
    }

    private GbpmTbActivites newActivity(UserTask userTask, BranchScope scope, String procDefId, String deployId, int order) {
        int mutiType = 0;
        // mutiType is 0 without multi-instance, 1 for parallel and 2 for sequential
        // multi-instance.
        if (userTask.hasMultiInstanceLoopCharacteristics()) {
            mutiType = userTask.getLoopCharacteristics().isSequential() ? 2 : 1;
        }
        // gatewayAct is 1 exactly when the task lies inside a parallel branch, because only branch
        // scopes set beforeGateway; tasks at a subprocess's top level get 0.
        return new GbpmTbActivites()
                .setProcessDefId(procDefId)
                .setDeployId(deployId)
                .setActivityDefKey(userTask.getId())
                .setActivityDefName(userTask.getName())
                .setActivityOrder(order)
                .setFormUrl(userTask.getFormKey())
                .setMutiType(mutiType)
                .setSubProcKey(scope.subProcKey)
                .setLinkNo(scope.linkNo)
                .setBeforeGateway(scope.beforeGateway)
                .setAfterGateway(scope.afterGateway)
                .setGatewayAct(scope.beforeGateway.isEmpty() ? 0 : 1);
    }

    @Override
    public GbpmTbFlowGroup getFlowGroupByGroupCode(String groupCode) {
        return flowGroupService.getFlowGroupByGroupCode(groupCode);
    }

    @Override
    public InputStream getFlowJpgDiagram(String procDefId) {
        // Uses the engine configuration's diagram generator on the deployed model; the returned
        // stream is passed to the caller open.
        return processEngine.getProcessEngineConfiguration().getProcessDiagramGenerator()
                .generateJpgDiagram(getBpmnModelByProcDefId(procDefId));
    }

    @Override
    public boolean isExistSameGroupCode(String groupCode, String groupId) {
        return flowGroupService.isExistSame(groupCode, groupId);
    }
}
