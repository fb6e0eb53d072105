/*
 * Wraps the Flowable engine services together with the application's own tables for flows, groups,
 * publish records, variables, activities and task comments. Publishing deploys a flow's BPMN XML,
 * stores its activity rows and a publish record, marks the flow published and copies the flow's
 * variables onto that publish record. Starting reads those publish variables back to seed the
 * instance variables, and runs the start with the initiator as the engine's authenticated user.
 * The start-and-take methods build on startByProcDefId: they claim and complete the first tasks
 * for the initiator through GbpmTaskService. Stop, delete, suspend and activate act on the engine
 * and also on the task-comment or publish tables. The query methods turn history into paged lists
 * and ProcessInfoVo rows whose state comes from end time and suspension.
 */
package com.garralin.adf.gbpm.flow.service.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson2.JSONObject;
import com.garralin.adf.gbpm.flow.cmd.FinishedCallBackCmd;
import com.garralin.adf.gbpm.flow.component.SnowflakeIdWorker;
import com.garralin.adf.gbpm.flow.constant.FlowEntryStatus;
import com.garralin.adf.gbpm.flow.entity.GbpmTbActivites;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlow;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowGroup;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowPublish;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowPublishVar;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowVar;
import com.garralin.adf.gbpm.flow.entity.GbpmTbTaskComment;
import com.garralin.adf.gbpm.flow.service.GbpmFlowService;
import com.garralin.adf.gbpm.flow.service.GbpmProcessService;
import com.garralin.adf.gbpm.flow.service.GbpmTaskService;
import com.garralin.adf.gbpm.flow.service.IGbpmTbActivitesService;
import com.garralin.adf.gbpm.flow.service.IGbpmTbFlowGroupService;
import com.garralin.adf.gbpm.flow.service.IGbpmTbFlowPublishService;
import com.garralin.adf.gbpm.flow.service.IGbpmTbFlowPublishVarService;
import com.garralin.adf.gbpm.flow.service.IGbpmTbFlowService;
import com.garralin.adf.gbpm.flow.service.IGbpmTbFlowVarService;
import com.garralin.adf.gbpm.flow.service.IGbpmTbTaskCommentService;
import com.garralin.adf.gbpm.flow.utils.CallResult;
import com.garralin.adf.gbpm.flow.utils.DeleteFlowableProcessInstanceCmd;
import com.garralin.adf.gbpm.flow.utils.MyObjectUtil;
import com.garralin.adf.gbpm.flow.utils.MyPageData;
import com.garralin.adf.gbpm.flow.utils.MyPageParam;
import com.garralin.adf.gbpm.flow.vo.ProcessInfoVo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.EndEvent;
import org.flowable.bpmn.model.FlowableListener;
import org.flowable.common.engine.impl.identity.Authentication;
import org.flowable.engine.HistoryService;
import org.flowable.engine.ManagementService;
import org.flowable.engine.ProcessEngine;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.engine.delegate.ExecutionListener;
import org.flowable.engine.history.HistoricActivityInstance;
import org.flowable.engine.history.HistoricProcessInstance;
import org.flowable.engine.history.HistoricProcessInstanceQuery;
import org.flowable.engine.impl.persistence.entity.ExecutionEntity;
import org.flowable.engine.repository.Deployment;
import org.flowable.engine.repository.ProcessDefinition;
import org.flowable.engine.runtime.Execution;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.task.api.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * 工作流引擎流程实现类
 */
public class GbpmProcessServiceImpl implements GbpmProcessService {
    private static final Logger log = LoggerFactory.getLogger(GbpmProcessServiceImpl.class);
    /**
     * 管理服务类，可以获取响应的Management的服务
     */
    @Autowired
    private ManagementService managementService;
    /**
     * 运行时服务，引擎在运行时可获取各种数据
     */
    @Autowired
    private RuntimeService runtimeService;
    /**
     * 任务管理服务
     */
    @Autowired
    private TaskService taskService;
    /**
     * 历史数据服务，可以获取各种历史数据
     */
    @Autowired
    private HistoryService historyService;
    /**
     * 仓库服务类,关联的是资源库，流程存储，发布等功能
     */
    @Autowired
    private RepositoryService repositoryService;

    /**
     * Task comment rows are loaded when tasks are taken or stopped, and removed together with a
     * process instance.
     */
    @Autowired
    private IGbpmTbTaskCommentService gbpmTbTaskCommentService;

    /**
     * Supplies the group code that publish uses as the deployment category.
     */
    @Autowired
    private IGbpmTbFlowGroupService flowGroupService;

    @Autowired
    SnowflakeIdWorker idWorker;

    /**
     * Holds publish records: publish creates them, starts look them up by definition id, and
     * activate and suspend switch their activeStatus between 1 and 2.
     */
    @Autowired
    IGbpmTbFlowPublishService flowPublishService;

    /**
     * publish updates flow rows through this service, and startByFlowId reads a flow and its main
     * publish record through it.
     */
    @Autowired
    IGbpmTbFlowService gbpmTbFlowService;

    @Autowired
    IGbpmTbFlowVarService flowVarService;

    /**
     * Copies flow variables onto a publish record, and lists them back by publish id when an
     * instance of that definition starts.
     */
    @Autowired
    IGbpmTbFlowPublishVarService flowPublishVarService;

    /**
     * Converts stored BPMN XML into a model and builds the activity rows that publish saves.
     */
    @Autowired
    GbpmFlowService gbpmFlowService;

    /**
     * Completes tasks, together with their comment row, for the start-and-take methods.
     */
    @Autowired
    GbpmTaskService gbpmTaskService;

    @Autowired
    IGbpmTbActivitesService gbpmTbActivitesService;

    /**
     * Gives access to the engine's command executor, which runs FinishedCallBackCmd.
     */
    @Autowired
    ProcessEngine processEngine;

    /**
     * 删除部署的流程，级联删除流程实例、任务、历史等信息
     *
     * @param deploymentId
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public CallResult deleteDeployment(String deploymentId) {
        // Any failure, including one from the engine, is caught and returned as an error result
        // carrying the exception message; it is not thrown to the caller.
        try {
            CallResult cr = CallResult.ok();

            // The true flag asks Flowable to cascade, so the running and historic instances and
            // the jobs of this deployment are removed along with it.
            repositoryService.deleteDeployment(deploymentId, true);

            return cr;
        } catch (Exception ex) {
            return CallResult.error(ex.getMessage());
        }
    }

    /**
     * Rolls back on any exception, checked ones included, such as one thrown while converting the
     * BPMN XML.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void publish(GbpmTbFlow flowEntry, String userId) throws Exception {
        //1.获取流程分类信息
        GbpmTbFlowGroup flowCategory = flowGroupService.getById(flowEntry.getGroupId());
        //2.构造模型
        BpmnModel bpmnModel = gbpmFlowService.convertToBpmnModel(flowEntry.getBpmnXml());
        //3.发布模型，部署流程定义
        Deployment deploy = repositoryService.createDeployment()
                .addBpmnModel(flowEntry.getProcDefKey() + ".bpmn", bpmnModel)
                .name(flowEntry.getProcDefName()).key(flowEntry.getProcDefKey())
                .category(flowCategory.getGroupCode())
                .deploy();
        //4.查看流程定义信息
        ProcessDefinition processDefinition = getProcessDefinitionByDeployId(deploy.getId());
        //5.保存节点信息
        Map<String, GbpmTbActivites> activitesMap = gbpmFlowService.getActivityMap(bpmnModel.getMainProcess().getFlowElements(),
                processDefinition.getId(), deploy.getId(), 1, "");
        // One activity row is saved per map entry. The map is built only from the main process's
        // flow elements and is tied to the new definition and deployment ids.
        activitesMap.forEach((key, gbpmTbActivites) -> {
            gbpmTbActivitesService.addNew(gbpmTbActivites);
        });
        //6.将发布信息持久化
        GbpmTbFlowPublish flowEntryPublish = new GbpmTbFlowPublish();
        // The publish record links the flow, group, engine definition and deployment.
        // publishVersion is the engine's definition version, which Flowable raises for each new
        // deployment of the same key; for example, the third publish of a key gets version 3.
        flowEntryPublish.setFlowId(flowEntry.getId());
        flowEntryPublish.setGroupId(flowEntry.getGroupId());
        flowEntryPublish.setProcDefName(processDefinition.getName());
        flowEntryPublish.setProcDefId(processDefinition.getId());
        flowEntryPublish.setDeployId(processDefinition.getDeploymentId());
        flowEntryPublish.setPublishVersion(processDefinition.getVersion());
        // A new publish starts active (1, the same value activateFlowEntryPublish writes) and is
        // not the main version unless the check below changes that.
        flowEntryPublish.setActiveStatus(1);
        flowEntryPublish.setMainVersion(0);
        flowEntryPublish.setPublishUserId(userId);
        flowEntryPublish.setPublishTime(new Date());
        //7.更新flow表状态和发布时间
        GbpmTbFlow updatedFlowEntry = MyObjectUtil.copyTo(flowEntry, GbpmTbFlow.class);
        // The id is set explicitly on the copy so that updateById targets the same flow row.
        updatedFlowEntry.setId(flowEntry.getId());
        updatedFlowEntry.setStatus(FlowEntryStatus.PUBLISHED);
        updatedFlowEntry.setLatestPublishTime(new Date());
        // Only a flow that was unpublished before this call makes this publish the main version.
        // Later publishes keep mainVersion 0 and do not set mainPublishId here, so startByFlowId
        // keeps starting whatever definition mainPublishId already points to.
        if (flowEntry.getStatus() == FlowEntryStatus.UNPUBLISHED) {
            flowEntryPublish.setMainVersion(1);
        }
        //保存发布信息
        flowPublishService.saveNew(flowEntryPublish, userId);
        // This runs after saveNew, so mainPublishId takes whatever id the save left on the record.
        // Moving it above saveNew would link the flow to the id the new record had before saving,
        // which this code never sets.
        if (flowEntry.getStatus() == FlowEntryStatus.UNPUBLISHED) {
            updatedFlowEntry.setMainPublishId(flowEntryPublish.getId());
        }

        gbpmTbFlowService.updateById(updatedFlowEntry);
        //8.保存流程变量
        List<GbpmTbFlowVar> flowEntryVariableList = flowVarService.getFlowVariableListByFlowId(flowEntry.getId());
        // Every variable defined on the flow is copied under the new publish id.
        // initAndGetProcessInstanceVariables reads these back when an instance of this definition
        // starts.
        flowPublishVarService.batchInsertPublishVar(flowEntryVariableList, flowEntryPublish.getId());
    }

    /**
     * 初始化并获取流程实例变量：发起人及发布版本中定义的变量
     *
     * @param processDefinitionId 流程定义ID
     * @param initiator           发起人
     * @return 变量集合
     */
    public Map<String, Object> initAndGetProcessInstanceVariables(String processDefinitionId, String initiator) {
        String loginName = initiator;
        // Starts with the initiator only. When no publish record exists for the definition, that
        // single entry is the whole result.
        Map<String, Object> variableMap = new HashMap<>(4);
        variableMap.put("initiator", loginName);
        GbpmTbFlowPublish flowPublish = flowPublishService.getPublishByProcDefId(processDefinitionId);

        if (flowPublish != null) {
            List<GbpmTbFlowPublishVar> listVars = flowPublishVarService.getPublishVariableListByPublishId(flowPublish.getId());
            listVars.stream().forEach(item -> {
                // The initiator is put first and a published variable is added only when its name
                // is absent. A published variable named "initiator" therefore keeps the
                // initiator's value, and all other published variables start as null unless the
                // caller of startByProcDefId gives them.
                if (!variableMap.containsKey(item.getVariableName())) {
                    variableMap.put(item.getVariableName(), null);
                }
            });
        }
        return variableMap;
    }

    @Override
    public ProcessInstance start(String title, String processDefinitionId, Object dataId, String initiator) {
         // Passes no caller variables, so the instance starts with only the initiator and the
         // published variable names, the latter set to null.
         return startByProcDefId(title, processDefinitionId, dataId, initiator, null);
    }

    @Override
    public ProcessInstance startAndSetFirstAssignee(String title, String processDefinitionId, Object dataId, String initiator) {
        Map<String, Object> map = new HashMap<>();
        // Set before the published variables are merged in. A published variable of the same name
        // keeps this value.
        map.put("appointedAssignee", initiator);
        return startByProcDefId(title, processDefinitionId, dataId, initiator, map);
    }

    /**
     * Merges the published variables into the caller's map, starts the instance under the
     * initiator's identity, then tags the execution of each task created at start with the
     * instance id.
     */
    @Override
    public ProcessInstance startByProcDefId(String title, String processDefinitionId, Object dataId, String initiator, Map<String, Object> mapData) {
        Map<String, Object> variableMap = initAndGetProcessInstanceVariables(processDefinitionId, initiator);
        // A null map is replaced so the merge below always has a target; the caller cannot see
        // this new map.
        if (null == mapData) {
            mapData = new HashMap<>();
        }
        //变量设置启动用户
        for (String key : variableMap.keySet()
        ) {
            // The initiator always comes from the parameter. A published variable the caller gives
            // keeps the caller's value, and one it does not give starts as null. The caller's map
            // is filled in place, so later users of mapData see these entries too.
            if ("initiator".equals(key) || !mapData.containsKey(key)) {
                // Example: published variables initiator and amount, caller map {amount=5, note=x}
                // and initiator u1 give the start map {amount=5, note=x, initiator=u1}.
                mapData.put(key, variableMap.get(key));
            }
        }
        // Flowable reads this thread-bound user at start and records it as the instance's start
        // user, which isProcessInstanceStarter and the startUser filter later query.
        Authentication.setAuthenticatedUserId(initiator);
        // The business key is the text from the data id's toString, or null when no data id is
        // given; findProcessByBusinessKey matches on this text.
        String businessKey = dataId == null ? null : dataId.toString();
        //以标题作为流程实例名称启动流程实例
        ProcessInstance pi;
        try {
            pi = runtimeService.createProcessInstanceBuilder().name(title)
                    .processDefinitionId(processDefinitionId)
                    .businessKey(businessKey)
                    .variables(mapData).start();
        } finally {
            // Cleared in finally so the thread does not keep the initiator as its authenticated
            // user after the start, even when starting throws.
            Authentication.setAuthenticatedUserId(null);
        }
        //封装流程实例ID
        List<Task> taskList = taskService.createTaskQuery().processInstanceId(pi.getId()).list();
        for (Task task : taskList) {
            runtimeService.setVariable(task.getExecutionId(), "processInstanceId", pi.getId());
        }
        return pi;
    }


    @Override
    public ProcessInstance startByFlowId(String flowId, String title, Object dataId, String initiator, Map<String, Object> mapData) throws Exception {
        GbpmTbFlow flow = gbpmTbFlowService.getById(flowId);
        // A flow can start only if it exists, its status is PUBLISHED and its main publish record
        // is found. A missing flow, an unpublished flow and a missing publish record all end in
        // the same exception below.
        if ((flow != null) && (FlowEntryStatus.PUBLISHED == flow.getStatus())) {
            // The main publish record decides which engine definition starts, not the most recent
            // publish.
            GbpmTbFlowPublish flowPublish  = gbpmTbFlowService.getFlowPublishById(flow.getMainPublishId());
            if(flowPublish != null) {
                return startByProcDefId(title, flowPublish.getProcDefId(), dataId, initiator, mapData);
            }
        }
        throw new Exception("没有找到对应流程信息或者流程没有发布");
    }

    @Override
    public ProcessDefinition getProcessDefinitionByDeployId(String deployId) {
        // singleResult expects at most one definition in the deployment. publish deploys a single
        // model, so its deployments meet this.
        return repositoryService.createProcessDefinitionQuery().deploymentId(deployId).singleResult();
    }

    @Override
    public ProcessInstance startAndTakeSingleTask(String title, String processDefinitionId, Object dataId, String initiator, Map<String, Object> mapData) throws Exception {
        // The map is created here, not left to startByProcDefId, so that the same map, now holding
        // the merged start variables, is also passed to completeTask.
        if (mapData == null) {
            mapData = new HashMap<>();
        }
        ProcessInstance instance = startByProcDefId(title, processDefinitionId, dataId, initiator, mapData);
        // Expects exactly one active task right after start, since Flowable's singleResult fails
        // when the query matches several.
        Task task = taskService.createTaskQuery().processInstanceId(instance.getId()).active().singleResult();
        //2.添加签收
        taskService.claim(task.getId(), initiator);
        // The task's comment row is loaded, filled from the task, marked as agreed by the
        // initiator, and handed to completeTask together with the start variables.
        GbpmTbTaskComment flowTaskComment = gbpmTbTaskCommentService.getTaskCommentByTaskId(task.getId());
        flowTaskComment.fillWith(task);
        flowTaskComment.setAssignee(initiator);
        flowTaskComment.setApprovalType("agree");
        gbpmTaskService.completeTask(task, flowTaskComment, initiator, mapData, null);
        return instance;
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public ProcessInstance startAndTakeFirst(String title, String processDefinitionId, Object dataId, String initiator, JSONObject taskVariableData) throws Exception {
        // A fastjson2 JSONObject is a Map, so startByProcDefId writes the merged start variables
        // into it and each completion below reuses them.
        ProcessInstance instance = startByProcDefId(title, processDefinitionId, dataId, initiator, taskVariableData);

        List<Task> taskList = taskService.createTaskQuery().processInstanceId(instance.getId()).list();
        // Every task present after start is claimed and completed by the initiator in turn, so
        // parallel first tasks are all taken. Tasks created by these completions are not in this
        // list and stay open.
        for (Task task : taskList) {
            //2.添加签收
            taskService.claim(task.getId(), initiator);
            GbpmTbTaskComment flowTaskComment = gbpmTbTaskCommentService.getTaskCommentByTaskId(task.getId());
            flowTaskComment.fillWith(task);
            flowTaskComment.setAssignee(initiator);
            flowTaskComment.setApprovalType("agree");
            gbpmTaskService.completeTask(task, flowTaskComment, initiator, taskVariableData, null);
        }
        return instance;
    }

    /**
     * 根据流程实例ID结束流程，从而结束正在执行的任务实例
     *
     * @param processInstanceId
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public CallResult stopProcessInstance(String processInstanceId, String userId, String stopReason) {
        // 查询流程信息及下一任务
        List<Task> taskList = taskService.createTaskQuery().processInstanceId(processInstanceId).active().list();
        // An instance with no active task counts as not started or already ended, and nothing is
        // changed.
        if (CollUtil.isEmpty(taskList)) {
            return CallResult.error("数据验证失败，当前流程尚未开始或已经结束！");
        }
        // 获取结束节点
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        // The end event is looked up on the instance's own definition version. The main process
        // must contain at least one end event; when it has several, the first top-level one is
        // used, because false keeps nested subprocesses out of the search.
        BpmnModel bpmnModel = repositoryService.getBpmnModel(processInstance.getProcessDefinitionId());
        EndEvent endEvent = bpmnModel.getMainProcess().findFlowElementsOfType(EndEvent.class, false).get(0);

        // 逐个任务更新评论
        taskList.stream().forEach(task -> {
            // Before any execution moves, each active task's comment row is closed as a stop by
            // userId, with the reason, an end time and task state 3.
            GbpmTbTaskComment flowTaskComment = gbpmTbTaskCommentService.getTaskCommentByTaskId(task.getId());
            flowTaskComment.setAssignee(userId);
            flowTaskComment.setAssigneeName("");
            flowTaskComment.setApprovalType("stop");
            flowTaskComment.setComment(stopReason);
            flowTaskComment.setEndTime(new Date());
            flowTaskComment.setTaskState(3);
            gbpmTbTaskCommentService.updateTaskComment(flowTaskComment);
        });

        // 逐个执行流转
        List<Execution> executions = runtimeService.createExecutionQuery().parentId(processInstanceId).list();
        // Only the direct child executions of the instance are collected. They are moved together
        // to the end event in a single state change.
        List<String> executionIds = new ArrayList<>();
        executions.forEach(execution -> executionIds.add(execution.getId()));
        runtimeService.createChangeActivityStateBuilder()
                .processInstanceId(processInstanceId)
                .moveExecutionsToSingleActivityId(executionIds, endEvent.getId())
                .changeState();
        return CallResult.ok();
    }

    /**
     * 删除流程实例
     *
     * @param processInstanceId 流程实例ID
     * @param deleteReason      删除原因
     * @param cascade           是否级联删除
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteProcessInstance(String processInstanceId, String deleteReason, boolean cascade) {
        // 总数
        long count = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).count();
        // 判断是否存在
        if (count > 0) {
            // 使用自定义删除命令
            DeleteFlowableProcessInstanceCmd cmd = new DeleteFlowableProcessInstanceCmd(processInstanceId, deleteReason, cascade);
            // The custom command runs the runtime removal with the reason and cascade flag passed
            // through unchanged.
            managementService.executeCommand(cmd);
            // 如果flowable没有设置级联删除那么就删除他
            if (!cascade) {
                // Without cascade the historic instance is removed here explicitly; with cascade
                // its removal is left to the command.
                historyService.deleteHistoricProcessInstance(processInstanceId);
            }
        } else {
            // 运行中不存在时，查询历史流程实例
            long countHis = historyService.createHistoricProcessInstanceQuery().processInstanceId(processInstanceId).count();
            // 判断是否存在，存在则删除流程历史数据
            if (countHis > 0) {
                // An instance that is no longer running but still has history loses only that
                // history.
                historyService.deleteHistoricProcessInstance(processInstanceId);
            }
        }
        // The instance's task comments are deleted in every case, even when the id matched neither
        // a running nor a historic instance.
        gbpmTbTaskCommentService.deleteCommentByProcInstId(processInstanceId);
    }

    /**
     * 删除流程实例，非级联删除
     *
     * @param processInstanceId 流程实例ID
     * @param deleteReason      删除原因
     */
    @Override
    public void deleteProcessInstance(String processInstanceId, String deleteReason) {
        // Passes cascade as false, so history goes through the explicit historic delete rather
        // than through the command.
        deleteProcessInstance(processInstanceId, deleteReason, false);
    }

    /**
     * 增加流程实例结束监听
     *
     * @param bpmnModel     模型
     * @param listenerClazz 监听实现类
     */
    @Override
    public void addProcessInstanceEndListener(BpmnModel bpmnModel, Class<? extends ExecutionListener> listenerClazz) {
        // 增加结束事件执行
        addProcessInstanceListener(bpmnModel, "end", listenerClazz);
    }

    /**
     * 增加流程实例启动监听
     *
     * @param bpmnModel     模型
     * @param listenerClazz 监听实现类
     */
    @Override
    public void addProcessInstanceStartListener(BpmnModel bpmnModel, Class<? extends ExecutionListener> listenerClazz) {
        // 增加开始事件执行
        addProcessInstanceListener(bpmnModel, "start", listenerClazz);
    }

    /**
     * 增加流程实例执行监听
     *
     * @param bpmnModel     模型
     * @param listenerClazz 监听实现类
     */
    @Override
    public void addProcessInstanceTakeListener(BpmnModel bpmnModel, Class<? extends ExecutionListener> listenerClazz) {
        // 增加执行事件执行
        addProcessInstanceListener(bpmnModel, "take", listenerClazz);
    }

    /**
     * 在模型中增加流程实例监听
     *
     * @param bpmnModel     模型
     * @param event         监听事件类型:
     *                              start:开始;
     *                              end:结束;
     *                              take:执行;
     * @param listenerClazz 监听类
     */
    private void addProcessInstanceListener(BpmnModel bpmnModel, String event, Class<? extends ExecutionListener> listenerClazz) {
        // A null class fails with an argument exception before the model is touched. Only the
        // in-memory model passed in changes; nothing is deployed or saved here. Each call appends
        // one more listener, even when the same class is already registered for that event.
        Assert.notNull(listenerClazz);
        // 获取主流程
        org.flowable.bpmn.model.Process process = bpmnModel.getMainProcess();
        // 定义监听器
        FlowableListener activitiListener = new FlowableListener();
        // 设置要监听的事件
        activitiListener.setEvent(event);
        // 设置类型
        activitiListener.setImplementationType("class");
        // 设置监听实现类
        activitiListener.setImplementation(listenerClazz.getName());
        // 增加监听器
        process.getExecutionListeners().add(activitiListener);
    }

    /**
     * 获取流程实例
     *
     * @param processInstanceId 流程实例ID
     */
    @Override
    public ProcessInstance getProcessInstance(String processInstanceId) {
        // Returns null when no running instance has this id, for example once it has ended.
        return runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
    }

    /**
     * 获取历史流程实例
     *
     * @param processInstanceId 流程实例ID
     */
    @Override
    public HistoricProcessInstance getHistoricProcessInstance(String processInstanceId) {
        // Unlike getProcessInstance, this also finds ended instances, because history keeps them.
        return historyService.createHistoricProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
    }

    /**
     * 判断用户是否为流程实例发起者
     *
     * @param processInstanceId 流程实例ID
     * @param userId            用户登录ID
     * @return boolean true:流程实例发起者，false:非流程实例发起者
     */
    @Override
    public boolean isProcessInstanceStarter(String processInstanceId, String userId) {
        // 历史信息查询实例
        return historyService.createHistoricProcessInstanceQuery().processInstanceId(processInstanceId).startedBy(userId).count() != 0;
    }

    /**
     * 查询历史流程实例列表
     * 1、分页查询
     * 2、按开始时间逆序
     */
    @Override
    public MyPageData<HistoricProcessInstance> getHistoricProcessInstanceList(String processInstanceName,String processDefinitionKey,
                                                                              String processDefinitionName,
                                                                              String startUser, String beginDate,
                                                                              String endDate, MyPageParam pageParam, boolean finishedOnly) throws ParseException {
        HistoricProcessInstanceQuery query = historyService.createHistoricProcessInstanceQuery();
        // The name goes to a LIKE match as given, so the caller supplies any wildcards. Null or
        // empty skips this filter, while a blank string of spaces still filters, unlike the
        // StrUtil checks below.
        if (StringUtils.isNotEmpty(processInstanceName)) {
            query.processInstanceNameLike(processInstanceName);
        }
        if (StrUtil.isNotBlank(processDefinitionKey)) {
            query.processDefinitionKey(processDefinitionKey);
        }
        if (StrUtil.isNotBlank(processDefinitionName)) {
            query.processDefinitionName(processDefinitionName);
        }
        if (StrUtil.isNotBlank(startUser)) {
            query.startedBy(startUser);
        }
        // Dates are expected in the form yyyy-MM-dd with the start-of-day time appended; a
        // malformed value surfaces to the caller as ParseException.
        if (StrUtil.isNotBlank(beginDate)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            query.startedAfter(sdf.parse(beginDate + " 00:00:00"));
        }
        // The end date is widened to 23:59:59 so that instances started at any time during that
        // day are included.
        if (StrUtil.isNotBlank(endDate)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            query.startedBefore(sdf.parse(endDate + " 23:59:59"));
        }
        //是否已结束
        if(finishedOnly) {
            query.finished();
        }
        //按照流程实例开始时间属性降序查询
        query.orderByProcessInstanceStartTime().desc();
        // The count runs on the same filters before paging, so totalCount is the full number of
        // matches, not the size of the page.
        long totalCount = query.count();
        // Pages are 1-based: pageNum 3 with pageSize 10 gives firstResult 20, that is, rows 21 to
        // 30 in newest-first order.
        int firstResult = (pageParam.getPageNum() - 1) * pageParam.getPageSize();
        List<HistoricProcessInstance> instanceList = query.listPage(firstResult, pageParam.getPageSize());
        return new MyPageData<>(instanceList, totalCount);
    }

    /**
     * Uses the same filters and paging as getHistoricProcessInstanceList and turns each row into a
     * ProcessInfoVo; totalCount is carried over unchanged.
     */
    @Override
    public MyPageData<ProcessInfoVo> findPageProcessInfoByParams(String processInstanceName, String processDefinitionKey,
                                                                 String processDefinitionName, String startUser, String beginDate,
                                                                 String endDate, MyPageParam pageParam, boolean finishedOnly) throws ParseException {
        MyPageData<HistoricProcessInstance> pageData = getHistoricProcessInstanceList(processInstanceName,processDefinitionKey,
                processDefinitionName,  startUser,  beginDate,
                 endDate,  pageParam, finishedOnly);
        MyPageData<ProcessInfoVo> resPage = new MyPageData<>();
        resPage.setTotalCount(pageData.getTotalCount());
        resPage.setDataList(convertToProcessInfoList(pageData.getDataList()));
        return resPage;
    }

    /**
     * 根据流程实例ID集合，获取历史流程实例集合
     *
     * @param processInstanceIdSet 流程实例ID集合
     */
    @Override
    public List<HistoricProcessInstance> getHistoricProcessInstanceList(Set<String> processInstanceIdSet) {
        // Ids with no historic instance are simply absent from the returned list.
        return historyService.createHistoricProcessInstanceQuery().processInstanceIds(processInstanceIdSet).list();
    }

    /**
     * 获取历史活动图表列表
     *
     * @param processInstanceId 流程实例ID
     */
    @Override
    public List<HistoricActivityInstance> getHistoricActivityInstanceList(String processInstanceId) {
        // Returns every activity instance of the process, finished or not, with no ordering set
        // here.
        return historyService.createHistoricActivityInstanceQuery().processInstanceId(processInstanceId).list();
    }

    /**
     * 获取历史活动图表列表，仅包含当前执行到的节点
     *
     * @param processInstanceId 流程实例ID
     */
    @Override
    public List<HistoricActivityInstance> getHistoricUnfinishedInstanceList(String processInstanceId) {
        // unfinished keeps only activities without an end time, which are the ones the instance is
        // currently in.
        return historyService.createHistoricActivityInstanceQuery().processInstanceId(processInstanceId).unfinished().list();
    }

    /**
     * 获取审批历史列表
     * 根据流程实例ID，查询相关的任务评论。
     */
    @Override
    public List<GbpmTbTaskComment> getFlowTaskCommentList(String processInstanceId) {
        return gbpmTbTaskCommentService.getFlowTaskCommentList(processInstanceId);
    }

    /**
     * 通过流程定义ID获取流程节点信息
     * @param procDefId
     * @return
     */
    @Override
    public List<GbpmTbActivites> findActivitesByProcDefId(String procDefId) {
        return gbpmTbActivitesService.findActivitesByProcDefId(procDefId);
    }

    @Override
    public GbpmTbActivites findActivityByParam(String procDefId, String taskDefKey) {
        return gbpmTbActivitesService.findActivityByParam(procDefId, taskDefKey);
    }

    /**
     * 挂起流程定义
     * 1.将发布信息的状态置为挂起状态
     * 2.挂起对应的流程定义
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void suspendFlowEntryPublish(GbpmTbFlowPublish flowPublish) {
        // A new object carrying only the id and activeStatus 2 is used, so none of the other
        // fields on the passed record are sent to updateById.
        GbpmTbFlowPublish updatedEntryPublish = new GbpmTbFlowPublish();
        updatedEntryPublish.setId(flowPublish.getId());
        updatedEntryPublish.setActiveStatus(2);
        flowPublishService.updateById(updatedEntryPublish);
        // The table status is written first. An exception from the engine suspend then rolls that
        // update back too, because both run in this one transactional method.
        suspendProcessByDefId(flowPublish.getProcDefId());
    }

    /**
     * 流程定义挂起
     * @param procDefId
     */
    @Override
    public void suspendProcessByDefId(String procDefId) {
        // In Flowable, suspending a definition blocks new instances of it; this overload leaves
        // its running instances as they are.
        repositoryService.suspendProcessDefinitionById(procDefId);
    }

    /**
     * 激活流程定义
     * 1.将发布信息的状态置为激活状态
     * 2.激活对应的流程定义
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void activateFlowEntryPublish(GbpmTbFlowPublish flowPublish) {
        // Sets activeStatus back to 1, the value publish gives a new record, then reactivates the
        // engine definition.
        GbpmTbFlowPublish updatedEntryPublish = new GbpmTbFlowPublish();
        updatedEntryPublish.setId(flowPublish.getId());
        updatedEntryPublish.setActiveStatus(1);
        flowPublishService.updateById(updatedEntryPublish);
        activateProcessByDefId(flowPublish.getProcDefId());
    }

    @Override
    public void activateProcessByDefId(String procDefId) {
        repositoryService.activateProcessDefinitionById(procDefId);
    }

    /**
     * 流程实例挂起
     * @param procInstId
     */
    @Override
    public void suspendProcessByInstId(String procInstId) {
        // A suspended running instance is reported as state 2 by convertToProcessInfoList.
        runtimeService.suspendProcessInstanceById(procInstId);
    }

    /**
     * 流程实例激活
     * @param procInstId
     */
    @Override
    public void activateProcessByInstId(String procInstId) {
        runtimeService.activateProcessInstanceById(procInstId);
    }

    /**
     * 通过自定义命令结束流程
     *
     * @param procInstId
     * @param userId
     * @param reason
     * @return
     */
    @Override
    public Boolean finishedProcessCallBack(String procInstId, String userId, String reason, String targetKey) {
        FinishedCallBackCmd callBack = new FinishedCallBackCmd(procInstId);
        // The command runs through the engine's command executor, and its result is cast to
        // Boolean.
        return (Boolean) processEngine.getProcessEngineConfiguration().getCommandExecutor().execute(callBack);
    }

    /**
     *  通过流程实例查询执行表中的流程信息
     * @param processId
     * @return
     */
    @Override
    public ExecutionEntity findExecutionDataByProcessId(String processId) {
        // The instance id is used as an execution id. In Flowable an instance's root execution
        // shares the instance's id, so this finds that root execution, or null once the instance
        // has ended.
        Execution exe = runtimeService.createExecutionQuery().executionId(processId).singleResult();
        if(exe != null) {
            // Casting to the engine's entity class gives access to getSuspensionState, which the
            // public Execution interface does not offer.
            return (ExecutionEntity)exe;
        }
        return null;
    }

    @Override
    public List<ProcessInfoVo> convertToProcessInfoList(List<HistoricProcessInstance> hisProcessList) {
        List<ProcessInfoVo> resList = new ArrayList<>();
        // A null or empty input yields an empty, non-null list.
        if(CollUtil.isEmpty(hisProcessList)) {
            return  resList;
        }
        for (HistoricProcessInstance hpi: hisProcessList) {
            ProcessInfoVo  processInfoVo = new ProcessInfoVo();
            processInfoVo.setId(hpi.getId());
            processInfoVo.setProcessInstanceId(hpi.getId());
            processInfoVo.setBusinessKey(hpi.getBusinessKey());
            processInfoVo.setProcessDefinitionKey(hpi.getProcessDefinitionKey());
            processInfoVo.setProcessDefinitionName(hpi.getProcessDefinitionName());
            processInfoVo.setProcessDefinitionVersion(hpi.getProcessDefinitionVersion());
            processInfoVo.setDeploymentId(hpi.getDeploymentId());
            processInfoVo.setProcessDefinitionId(hpi.getProcessDefinitionId());
            processInfoVo.setStartTime(hpi.getStartTime());
            processInfoVo.setEndTime(hpi.getEndTime());
            processInfoVo.setStartUserId(hpi.getStartUserId());
            processInfoVo.setName(hpi.getName());
            processInfoVo.setDescription(hpi.getDescription());
            // 1:运行中，2:挂起，3:已结束
            processInfoVo.setProcessState(1);
            // An end time means state 3 and skips the runtime lookup. Otherwise a root execution
            // with suspension state 2 gives state 2, and anything else stays 1. For example, an
            // unfinished instance whose execution is suspended becomes 2, while one whose
            // execution is not found stays 1.
            if(hpi.getEndTime() != null) {
                processInfoVo.setProcessState(3);
            } else {
                // Runs one execution query for each unfinished instance in the list.
                ExecutionEntity execution = findExecutionDataByProcessId(hpi.getId());
                if(execution != null && execution.getSuspensionState() == 2) {
                    processInfoVo.setProcessState(2);
                }
            }

            resList.add(processInfoVo);
        }
        return  resList;
    }

    @Override
    public List<ProcessInstance> findProcessByBusinessKey(String businessKey) {
        // Only running instances match, because the runtime query is used; several of them may
        // share a business key, hence the list.
        return runtimeService.createProcessInstanceQuery().processInstanceBusinessKey(businessKey).list();
    }
}
