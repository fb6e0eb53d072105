/*
 * Runs task-level workflow operations on the Flowable engine and keeps a per-task comment record
 * (GbpmTbTaskComment) in step with each engine change. Claiming, completion, transfer and
 * delegation go through TaskService. Completion, back-off and jumps update that record inside the
 * same transactional method as the engine call. Back-off and free jumps first read activity
 * metadata (multi-instance type, gateway membership, branch line number, subprocess key) to reject
 * moves across branches, gateways or subprocesses. They then move tokens with
 * ChangeActivityStateBuilder and seed the target with appointedAssignee and parentTaskId local
 * variables. Paged queries list pending and finished tasks, converters batch-load definitions,
 * instances and records into FlowTaskVo rows, and the reminder and message methods hand off to the
 * flow-message service.
 */
package com.garralin.adf.gbpm.flow.service.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson2.JSONObject;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.garralin.adf.gbpm.flow.cmd.RevokeSelfTaskCmd;
import com.garralin.adf.gbpm.flow.common.annotation.LogTask;
import com.garralin.adf.gbpm.flow.config.SpringContextUtils;
import com.garralin.adf.gbpm.flow.constant.GbpmMessageType;
import com.garralin.adf.gbpm.flow.entity.GbpmTbActivites;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowMessage;
import com.garralin.adf.gbpm.flow.entity.GbpmTbTaskComment;
import com.garralin.adf.gbpm.flow.service.GbpmFlowService;
import com.garralin.adf.gbpm.flow.service.GbpmTaskService;
import com.garralin.adf.gbpm.flow.service.IGbpmTbActivitesService;
import com.garralin.adf.gbpm.flow.service.IGbpmTbFlowMessageService;
import com.garralin.adf.gbpm.flow.service.IGbpmTbTaskCommentService;
import com.garralin.adf.gbpm.flow.utils.CallResult;
import com.garralin.adf.gbpm.flow.utils.MyPageData;
import com.garralin.adf.gbpm.flow.utils.MyPageParam;
import com.garralin.adf.gbpm.flow.vo.FlowTaskVo;
import com.garralin.adf.gbpm.flow.vo.MessageSearchVo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.FlowableListener;
import org.flowable.bpmn.model.ImplementationType;
import org.flowable.bpmn.model.MultiInstanceLoopCharacteristics;
import org.flowable.bpmn.model.ParallelGateway;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.bpmn.model.SubProcess;
import org.flowable.bpmn.model.UserTask;
import org.flowable.engine.HistoryService;
import org.flowable.engine.ProcessEngine;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.engine.delegate.TaskListener;
import org.flowable.engine.history.HistoricActivityInstance;
import org.flowable.engine.history.HistoricActivityInstanceQuery;
import org.flowable.engine.history.HistoricProcessInstance;
import org.flowable.engine.repository.ProcessDefinition;
import org.flowable.engine.runtime.ChangeActivityStateBuilder;
import org.flowable.engine.runtime.Execution;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.task.api.DelegationState;
import org.flowable.task.api.Task;
import org.flowable.task.api.TaskInfo;
import org.flowable.task.api.TaskQuery;
import org.flowable.task.api.history.HistoricTaskInstance;
import org.flowable.task.api.history.HistoricTaskInstanceQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.transaction.annotation.Transactional;

public class GbpmTaskServiceImpl implements GbpmTaskService {

    private static final Logger log = LoggerFactory.getLogger(GbpmTaskServiceImpl.class);

    /**
     * Supplies the BPMN model for a definition id, element lookup by key and the outgoing sequence
     * flows of an element; the multi-instance check and the gateway walks depend on it.
     */
    @Autowired
    GbpmFlowService gbpmFlowService;

    @Autowired
    private TaskService taskService;

    @Autowired
    RepositoryService repositoryService;

    @Autowired
    private HistoryService historyService;

    @Autowired
    private RuntimeService runtimeService;

    /**
     * Store of the per-task record that the claim, transfer, completion, back-off and jump methods
     * read by task id and write back after changing the engine state.
     */
    @Autowired
    private IGbpmTbTaskCommentService gbpmTbTaskCommentService;

    /**
     * Activity metadata (multi-instance type, gateway flag, before/after gateway, branch line
     * number, subprocess key) that back-off and jump use to decide whether a move is allowed.
     */
    @Autowired
    private IGbpmTbActivitesService gbpmTbActivitesService;

    @Autowired
    IGbpmTbFlowMessageService gbpmTbFlowMessageService;

    /**
     * Used only to reach the engine's command executor for the revoke command.
     */
    @Autowired
    ProcessEngine processEngine;

    /**
     * 检测任务的MultiInstanceLoopCharacteristics会签特性
     *
     * @param procDefId
     * @param taskDefKey
     * @return
     */
    public MultiInstanceLoopCharacteristics checkTaskAndGetMilc(String procDefId, String taskDefKey) {
        // Resolves the element from the definition's BPMN model; the cast requires taskDefKey to
        // name a UserTask, otherwise a ClassCastException is thrown.
        FlowElement fe = this.gbpmFlowService.getFlowElement(this.gbpmFlowService.getBpmnModelByProcDefId(procDefId), taskDefKey);
        UserTask ut = (UserTask) fe;
        // Returns the loop characteristics only for multi-instance (countersign) tasks; null
        // signals a single-instance task.
        if (ut.hasMultiInstanceLoopCharacteristics()) {
            return ut.getLoopCharacteristics();
        } else {
            return null;
        }
    }

    /**
     * Completes one task in a single transaction: it tags the approval type for countersign tasks,
     * updates the comment record, then completes the task in the engine with the collected
     * variables; because rollbackFor covers checked exceptions, a failure in the engine call also
     * undoes the record update.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void completeTask(Task task, GbpmTbTaskComment flowTaskComment, String userId, Map<String, Object> taskVariableData, String assigneeId) throws Exception {
        // A null map is replaced so the puts below always have a target; a map supplied by the
        // caller is modified in place and the caller sees the added keys.
        if(taskVariableData==null) taskVariableData=new JSONObject();
        FlowElement currentElement= this.gbpmFlowService.getFlowElement(
                this.gbpmFlowService.getBpmnModelByProcDefId(task.getProcessDefinitionId()),
                task.getTaskDefinitionKey());
        //check是否是会签节点
        UserTask ut=(UserTask) currentElement;
        MultiInstanceLoopCharacteristics mlc=null;
        // The multi-instance marker comes from the BPMN model of the task's own process
        // definition, not from runtime variables.
        if(ut.hasMultiInstanceLoopCharacteristics()){
            mlc=ut.getLoopCharacteristics();
        }
        if(mlc!=null){
            // Maps the plain decision to its countersign form: agree and refuse get the multi_
            // prefix, and any other value, including null, counts as abstain.
            if("agree".equals(flowTaskComment.getApprovalType())){
                flowTaskComment.setApprovalType("multi_agree");
            }else if("refuse".equals(flowTaskComment.getApprovalType())){
                flowTaskComment.setApprovalType("multi_refuse");
            }else{
                flowTaskComment.setApprovalType("multi_abstain");
            }

            // Must run after the mapping above, because the counter update only acts on the multi_
            // values.
            this.handleMultiInstanceApprovalType(task.getExecutionId(),flowTaskComment.getApprovalType(),taskVariableData);
        }
        // An explicit next assignee travels as the appointedAssignee variable; back-off and jump
        // use the same name as a local variable on their targets.
        if (StringUtils.isNotEmpty(assigneeId)) {
            taskVariableData.put("appointedAssignee", assigneeId);
        }
        flowTaskComment.fillWith(task);
        flowTaskComment.setEndTime(new Date());
        // The numeric state 3 is the same value that back-off and jump write when they close a
        // record.
        flowTaskComment.setTaskState(3);
        // operationType and parentTaskId are passed with the completion; parentTaskId is the same
        // variable name that back-off and jump set on their targets.
        taskVariableData.put("operationType", flowTaskComment.getApprovalType());
        taskVariableData.put("parentTaskId", task.getId());
        // The record is written before the engine call; if complete throws, the transaction rolls
        // both back.
        gbpmTbTaskCommentService.updateTaskComment(flowTaskComment);
        this.taskService.complete(task.getId(), taskVariableData);
    }

    /**
     * Carries the countersign tallies forward: it reads the current counters from the execution,
     * copies all of them into the completion variables, then increments only the one matching the
     * decision. Example: with multiAgreeCount 2 and multi_agree it puts 3, while multiRefuseCount
     * and multiAbstainCount are copied unchanged.
     */
    private void handleMultiInstanceApprovalType(String executionId,String approvalType,Map<String,Object> taskVariableData){
        // Blank types and non-countersign types leave the variables untouched.
        if(StrUtil.isBlank(approvalType)){
            return;
        }
        if(StrUtil.equalsAny(approvalType,"multi_agree","multi_refuse","multi_abstain")){
            // getVariables returns the variables visible from this execution, including those of
            // parent scopes; each stored counter must be an Integer, or the casts below throw
            // ClassCastException.
            Map<String,Object> variables=this.runtimeService.getVariables(executionId);
            Integer agreeCount=0;
            Integer refuseCount=0;
            Integer abstainCount=0;
            Integer nrOfInstances=0;
            if(variables.containsKey("multiAgreeCount")){
                agreeCount=(Integer) variables.get("multiAgreeCount");
            }
            if(variables.containsKey("multiRefuseCount")){
                refuseCount=(Integer) variables.get("multiRefuseCount");
            }
            if(variables.containsKey("multiAbstainCount")){
                abstainCount=(Integer) variables.get("multiAbstainCount");
            }
            // nrOfInstances is the engine's multi-instance total; when it is absent the size of
            // assigneeList is used instead, and the result is republished as multiNumOfInstances.
            // If neither variable exists the total stays 0.
            if(variables.containsKey("nrOfInstances")){
                nrOfInstances=(Integer) variables.get("nrOfInstances");
            }else if(variables.containsKey("assigneeList")){
                List<String> ls=(List<String>) variables.get("assigneeList");
                nrOfInstances=ls.size();
            }
            // A counter that exists with a null value is copied as null here; only the matching
            // counter is then replaced below, with null treated as 0 before adding one.
            taskVariableData.put("multiAgreeCount",agreeCount);
            taskVariableData.put("multiRefuseCount",refuseCount);
            taskVariableData.put("multiAbstainCount",abstainCount);
            taskVariableData.put("multiNumOfInstances",nrOfInstances);
            switch (approvalType){
                case "multi_agree":
                    if(agreeCount==null){agreeCount=0;}
                    taskVariableData.put(
                            "multiAgreeCount",
                            agreeCount+1
                    );
                    break;
                case "multi_refuse":
                    if(refuseCount==null){refuseCount=0;}
                    taskVariableData.put(
                            "multiRefuseCount",
                            refuseCount+1
                    );
                    break;
                case "multi_abstain":
                    if(abstainCount==null){abstainCount=0;}
                    taskVariableData.put(
                            "multiAbstainCount",
                            abstainCount+1
                    );
                    break;
            }
        }
    }

    @Override
    public Task getProcessInstanceActiveTask(String processInstanceId, String taskId) {
        // Returns null only when both identifiers are empty; either one alone narrows the query.
        if (StringUtils.isEmpty(processInstanceId) && StringUtils.isEmpty(taskId)) {
            return null;
        } else {
            TaskQuery query = taskService.createTaskQuery();
            if (StringUtils.isNotEmpty(processInstanceId)) {
                query = query.processInstanceId(processInstanceId);
            }
            // The task filter uses a blank check while the outer guard uses an empty check, so a
            // whitespace-only task id together with an instance id leaves only the instance filter
            // applied.
            if (StrUtil.isNotBlank(taskId)) {
                query = query.taskId(taskId);
            }
            // With only an instance id several active tasks can match; the first element of the
            // engine's list is returned, and this query sets no order.
            List<Task> ls = query.active().list();
            if (ls != null && ls.size() > 0) {
                return ls.get(0);
            } else {
                return null;
            }
        }
    }

    @Override
    @LogTask("已办任务查询")
    public MyPageData<HistoricTaskInstance> getHistoricTaskInstanceFinishedList(String taskName, String processDefinitionName,
                                                                                String beginDate, String endDate,
                                                                                MyPageParam pageParam, String userId) throws ParseException {
        // Finished tasks only, newest completion first; each filter is optional and applied only
        // when its argument is present.
        HistoricTaskInstanceQuery query = historyService.createHistoricTaskInstanceQuery().finished();
        if (StringUtils.isNotEmpty(taskName)) {
            // The name goes to LIKE without added wildcards, so it matches the exact name unless
            // the caller includes % itself; the pending-task query wraps its names instead.
            query.taskNameLike(taskName);
        }
        if (StringUtils.isNotEmpty(userId)) {
            query.taskAssignee(userId);
        }
        if (StrUtil.isNotBlank(processDefinitionName)) {
            query.processDefinitionName(processDefinitionName);
        }
        // Date arguments are day strings; the appended times make the range cover whole days, from
        // 00:00:00 of beginDate to 23:59:59 of endDate. A value in another format throws
        // ParseException.
        if (StrUtil.isNotBlank(beginDate)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            query.taskCompletedAfter(sdf.parse((beginDate + " 00:00:00")));
        }
        if (StrUtil.isNotBlank(endDate)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            query.taskCompletedBefore(sdf.parse((endDate + " 23:59:59")));
        }
        query.orderByHistoricTaskInstanceEndTime().desc();

        // The count is taken before paging so the total spans all matches; firstResult is (pageNum
        // - 1) * pageSize, e.g. page 3 with size 10 starts at row 20, so pageNum is expected to
        // start at 1.
        long totalCount = query.count();
        int firstResult = (pageParam.getPageNum() - 1) * pageParam.getPageSize();
        List<HistoricTaskInstance> instanceList = query.listPage(firstResult, pageParam.getPageSize());

        return new MyPageData<>(instanceList, totalCount);
    }

    @Override
    public HistoricTaskInstance getHistoricTaskInstance(String processInstanceId, String taskId) {
        // Returns null when the task id does not belong to the given process instance.
        return this.historyService.createHistoricTaskInstanceQuery().processInstanceId(processInstanceId).taskId(taskId).singleResult();
    }

    @Override
    public boolean isAssigneeOrCandidate(TaskInfo task, String userId, String deptId, String roleIds, String postIds, String deptPostIds) {
        if (StrUtil.isNotBlank(task.getAssignee())) {
            return StrUtil.equals(userId, task.getAssignee());
        } else {
            TaskQuery query = this.taskService.createTaskQuery();
            query.taskId(task.getId());
            this.buildCandidateCondition(query, userId, deptId, roleIds, postIds, deptPostIds);
            return query.active().count() != 0L;
        }
    }

    @Override
    public boolean isAssigneeOrCandidate(TaskInfo task, String userId) {
        // Same decision as the group-aware overload, but the candidate check uses only the user
        // id.
        if (StrUtil.isNotBlank(task.getAssignee())) {
            return StrUtil.equals(userId, task.getAssignee());
        } else {
            TaskQuery query = this.taskService.createTaskQuery();
            query.taskId(task.getId());
            this.buildCandidateCondition(query, userId);
            return query.active().count() != 0L;
        }
    }

    /**
     * Merges the dept, role, post and dept-post ids into one group set, which drops duplicates;
     * e.g. deptId d1 and roleIds "r1,r2" give {d1, r1, r2}.
     */
    private void buildCandidateCondition(TaskQuery query, String userId, String deptId, String roleIds, String postIds, String deptPostIds) {
        Set<String> groupIdSet = new HashSet<>();
        if (StrUtil.isNotBlank(deptId)) {
            groupIdSet.add(deptId);
        }
        if (StrUtil.isNotBlank(roleIds)) {
            groupIdSet.addAll(StrUtil.split(roleIds, ","));
        }
        if (StrUtil.isNotBlank(postIds)) {
            groupIdSet.addAll(StrUtil.split(postIds, ","));
        }
        if (StrUtil.isNotBlank(deptPostIds)) {
            groupIdSet.addAll(StrUtil.split(deptPostIds, ","));
        }
        // With groups, the or-block matches tasks whose candidate group is in the set or where the
        // user is a candidate or the assignee; endOr closes the block so later filters combine
        // with AND. Without groups only the user condition applies.
        if (CollUtil.isNotEmpty(groupIdSet)) {
            query.or().taskCandidateGroupIn(groupIdSet)
                    .taskCandidateOrAssigned(userId).endOr();
        } else {
            query.taskCandidateOrAssigned(userId);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public CallResult verifyAssigneeOrCandidateAndClaim(Task task, String userId, String deptId, String roleIds, String postIds, String deptPostIds) {
        // Unassigned: the user must be a candidate and then claims the task. Assigned to someone
        // else: an error result. Already assigned to this user: success without claiming again.
        String loginName = userId;
        if (task.getAssignee() == null) {
            if (!this.isAssigneeOrCandidate(task, userId, deptId, roleIds, postIds, deptPostIds)) {
                String errorMessage = "数据验证失败，当前用户不是该待办任务的候选人，请刷新后重试！";
                return CallResult.error(errorMessage);
            }
            // claim changes only the engine's assignee; the comment record is not touched here,
            // unlike in claimTask.
            this.taskService.claim(task.getId(), loginName);
        } else if (!task.getAssignee().equals(loginName)) {
            String errorMessage = "数据验证失败，当前用户不是该待办任务的指派人，请刷新后重试！";
            return CallResult.error(errorMessage);
        }
        return CallResult.ok();
    }

    /**
     * An empty userId releases the task, an unassigned task is claimed by userId, and a task
     * already held by userId only refreshes its record; a task held by another user yields an
     * error result. Each success branch expects a comment record to exist for the task and writes
     * the resulting assignee into it.
     */
    @Override
    public CallResult claimTask(Task task, String userId) {
        //如果当前的用户id为空，则表示取消拾取
        if (StringUtils.isEmpty(userId)) {
            // Flowable treats a null user in claim as an unclaim, so the assignee is cleared; the
            // record's assignee becomes an empty string to match.
            taskService.claim(task.getId(), null);
            GbpmTbTaskComment tbTaskComment = gbpmTbTaskCommentService.getTaskCommentByTaskId(task.getId());
            tbTaskComment.setAssignee("");
            gbpmTbTaskCommentService.updateTaskComment(tbTaskComment);
        } else if (task.getAssignee() == null) {
            // The branch is chosen from the assignee of the passed task object; the engine's claim
            // still rejects the call if the stored task has been claimed by another user in the
            // meantime.
            taskService.claim(task.getId(), userId);
            GbpmTbTaskComment tbTaskComment = gbpmTbTaskCommentService.getTaskCommentByTaskId(task.getId());
            tbTaskComment.setAssignee(userId);
            gbpmTbTaskCommentService.updateTaskComment(tbTaskComment);
        } else {
            if (!task.getAssignee().equals(userId)) {
                String errorMessage = "该任务已经指定其他人做为任务的办理人";
                return CallResult.error(errorMessage);
            } else {
                GbpmTbTaskComment tbTaskComment = gbpmTbTaskCommentService.getTaskCommentByTaskId(task.getId());
                tbTaskComment.setAssignee(userId);
                gbpmTbTaskCommentService.updateTaskComment(tbTaskComment);
            }

        }
        return CallResult.ok();
    }

    @Override
    public void addCandidateUsers(Task task, List<String> userIds) {
        // Each user is added separately as a candidate; an empty list does nothing.
        for (String userId : userIds) {
            this.taskService.addCandidateUser(task.getId(), userId);
        }
    }

    @Override
    public CallResult candidateUser(Task task, String userId) {
        // Only a user who already holds the task or is a candidate for it passes the check and is
        // then added as a candidate user.
        if(!this.isAssigneeOrCandidate(task, userId)){
            String errorMessage = "数据验证失败，当前用户不是该待办任务的候选人，请刷新后重试！";
            return CallResult.error(errorMessage);
        }
        this.taskService.addCandidateUser(task.getId(), userId);
        return CallResult.ok();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public CallResult verifyAssigneeOrCandidateAndClaim(Task task, String userId) {
        // Same flow as the group-aware overload, with the candidate check limited to the user id.
        if (task.getAssignee() == null) {
            if (!this.isAssigneeOrCandidate(task, userId)) {
                String errorMessage = "数据验证失败，当前用户不是该待办任务的候选人，请刷新后重试！";
                return CallResult.error(errorMessage);
            }
            this.taskService.claim(task.getId(), userId);
        } else if (!task.getAssignee().equals(userId)) {
            String errorMessage = "数据验证失败，当前用户不是该待办任务的指派人，请刷新后重试！";
            return CallResult.error(errorMessage);
        }
        return CallResult.ok();
    }

    @Override
    @Transactional
    public CallResult revokeSelfTask(String taskId, String reason, boolean canReady) {
        // The revoke logic runs as an engine command through the command executor, so it executes
        // inside the engine's command context; its boolean result picks between success and the
        // error result. A false result returns without throwing, so nothing is rolled back for it.
        RevokeSelfTaskCmd callBack = new RevokeSelfTaskCmd(taskId, reason, canReady);
        //执行业务逻辑
        if(processEngine.getProcessEngineConfiguration().getCommandExecutor().execute(callBack))
            return CallResult.ok();
        else
            return CallResult.error("任务撤回失败!");
    }

    @Override
    public List<HistoricActivityInstance> getHistoricActivityInstanceList(String processInstanceId) {
        // All activities of the instance in the engine's order; the next method runs the same
        // query sorted by start time, ascending.
        return historyService.createHistoricActivityInstanceQuery()
                .processInstanceId(processInstanceId).list();
    }

    @Override
    public List<HistoricActivityInstance> getHistoricActivityInstanceListOrderByStartTime(String processInstanceId) {
        return historyService.createHistoricActivityInstanceQuery().processInstanceId(processInstanceId)
                .orderByHistoricActivityInstanceStartTime().asc().list();
    }

    @Override
    @LogTask("用户待办任务查询")
    public MyPageData<Task> getTaskListByUserName(String username, String definitionKey, String definitionName,
                                                  String taskName, MyPageParam pageParam) {
        // Active pending tasks, newest first; definition and task names match as substrings
        // because they are wrapped in % wildcards.
        TaskQuery query = taskService.createTaskQuery().active();
        if (StrUtil.isNotBlank(definitionKey)) {
            query.processDefinitionKey(definitionKey);
        }
        if (StrUtil.isNotBlank(definitionName)) {
            query.processDefinitionNameLike("%" + definitionName + "%");
        }
        if (StrUtil.isNotBlank(taskName)) {
            query.taskNameLike("%" + taskName + "%");
        }
        // A blank username leaves the user filter off, so every active task is counted and listed;
        // the filter used here is the single-user form without explicit group ids.
        if (StrUtil.isNotBlank(username)) {
            buildCandidateCondition(query, username);
        }

        // The count is taken before the ordering is added; ordering does not change the total, and
        // the offset is worked out as in the finished-task query.
        long totalCount = query.count();
        query.orderByTaskCreateTime().desc();
        int firstResult = (pageParam.getPageNum() - 1) * pageParam.getPageSize();
        List<Task> taskList = query.listPage(firstResult, pageParam.getPageSize());
        return new MyPageData<>(taskList, totalCount);
    }

    @Override
    public long getTaskCountByUserName(String username) {
        // Counts active tasks through Flowable's candidate-or-assigned filter for the user,
        // without adding explicit group ids.
        return taskService.createTaskQuery().taskCandidateOrAssigned(username).active().count();
    }

    /**
     * Single-user form for callers that have no group ids; unlike the six-argument overload it
     * adds no group condition.
     */
    private void buildCandidateCondition(TaskQuery query, String loginName) {
        query.taskCandidateOrAssigned(loginName);
    }

    @Override
    public void addTaskCreateListener(UserTask userTask, Class<? extends TaskListener> listenerClazz) {
        // The four add*Listener methods differ only in the event name they hand to
        // addTaskListener.
        addTaskListener(userTask, TaskListener.EVENTNAME_CREATE, listenerClazz);
    }

    @Override
    public void addTaskAssignmentListener(UserTask userTask, Class<? extends TaskListener> listenerClazz) {
        addTaskListener(userTask, TaskListener.EVENTNAME_ASSIGNMENT, listenerClazz);
    }

    @Override
    public void addTaskCompleteListener(UserTask userTask, Class<? extends TaskListener> listenerClazz) {
        addTaskListener(userTask, TaskListener.EVENTNAME_COMPLETE, listenerClazz);
    }

    @Override
    public void addTaskDeleteListener(UserTask userTask, Class<? extends TaskListener> listenerClazz) {
        addTaskListener(userTask, TaskListener.EVENTNAME_DELETE, listenerClazz);
    }

    public void addTaskListener(UserTask userTask, String event, Class<? extends TaskListener> listenerClazz) {
        // Attaches a class-type listener, named by its fully qualified class name, to the given
        // model element; the UserTask is changed in place and nothing is deployed here. A null
        // class fails the hutool assertion with IllegalArgumentException, and each call appends,
        // so repeated calls register the listener more than once.
        Assert.notNull(listenerClazz);
        FlowableListener activitiListener = new FlowableListener();
        activitiListener.setEvent(event);
        activitiListener.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_CLASS);
        activitiListener.setImplementation(listenerClazz.getName());
        userTask.getTaskListeners().add(activitiListener);
    }

    @Override
    public void moveSourceIdsToTargetId(String proInstId, List<String> curTaskKeys, String targetTaskKey) {
        // Merges the listed active activities into one target activity, one execution replacing
        // them.
        runtimeService.createChangeActivityStateBuilder().processInstanceId(proInstId)
                .moveActivityIdsToSingleActivityId(curTaskKeys, targetTaskKey).changeState();
    }

    @Override
    public void moveSourceIdsToTargetId(String proInstId, String curTaskKey, List<String> targetTaskKeys) {
        // Splits one active activity into several target activities, each getting its own
        // execution.
        runtimeService.createChangeActivityStateBuilder().processInstanceId(proInstId).
                moveSingleActivityIdToActivityIds(curTaskKey, targetTaskKeys).changeState();

    }

    @Override
    public void moveSourceIdToTargetId(String proInstId, String curTaskKey, String targetTaskKey) {
        runtimeService.createChangeActivityStateBuilder().processInstanceId(proInstId).
                moveActivityIdTo(curTaskKey, targetTaskKey).changeState();
    }

    @Override
    public void moveExecutionIdsToTargetId(String proInstId, String targetTaskKey) {
        // Moves every direct child execution of the instance to the target, whatever activity it
        // sits on; executions nested deeper are not returned by the parentId query.
        List<String> currentExecutionIds = new ArrayList<>();
        List<Execution> executions = runtimeService.createExecutionQuery().parentId(proInstId).list();
        for (Execution execution : executions) {
            currentExecutionIds.add(execution.getId());
        }
        runtimeService.createChangeActivityStateBuilder().moveExecutionsToSingleActivityId(currentExecutionIds, targetTaskKey).changeState();
    }

    @Override
    public void moveSourceIdToSubProcessTargetId(String proInstId, String curTaskKey, String targetTaskKey, String subProcess) {
        // The last argument names the call activity whose sub-process instance receives the token
        // at the target activity.
        runtimeService.createChangeActivityStateBuilder().processInstanceId(proInstId).
                moveActivityIdToSubProcessInstanceActivityId(curTaskKey, targetTaskKey, subProcess).changeState();
    }

    @Override
    public void moveSubProcessToMainTargetId(String proInstId, String curTaskKey, String targetTaskKey) {
        // Moves a token from a sub-process instance back to an activity of its parent process.
        runtimeService.createChangeActivityStateBuilder().processInstanceId(proInstId).
                moveActivityIdToParentActivityId(curTaskKey, targetTaskKey).changeState();
    }

    @Override
    public void delegateTask(Task task, String loginUser, String delegateUser) {
        // The comment names the owner, or the login user when no owner is set yet; a null login
        // user is printed as "null" through String.valueOf.
        StringBuilder commentBuilder = new StringBuilder(StringUtils.isBlank(task.getOwner()) ? String.valueOf(loginUser) : task.getOwner()).append("委托");
        commentBuilder.append(delegateUser);
        this.taskService.addComment(task.getId(), task.getProcessInstanceId(), "delegate", commentBuilder.toString());
        // The owner is set only when empty, so after a second delegation the task still resolves
        // back to the first owner.
        if (StringUtils.isBlank(task.getOwner())) {
            this.taskService.setOwner(task.getId(), loginUser);
        }
        // Makes the delegate the assignee and marks delegation pending; completeProcessActiveTask
        // resolves such a task instead of completing it.
        this.taskService.delegateTask(task.getId(), delegateUser);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void transferTask(Task task, String loginUser, String assigneeUser) {
        // The short form passes empty names and regions, so when a record exists its name and
        // region fields are overwritten with empty strings.
        this.transferTask(task, loginUser, "", "", assigneeUser, "", "");
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void transferTask(Task task, String loginUser, String loginUserName, String loginUserRegion, String assigneeUser, String assigneeUserName, String assigneeUserRegion) {
        // Unlike delegation, transfer always makes the current user the owner and the new user the
        // assignee with no pending state, so the new assignee completes the task directly. The
        // record is read before the engine changes; when none exists only the engine side is
        // updated.
        StringBuilder commentBuilder = new StringBuilder(loginUser).append("转办");
        commentBuilder.append(assigneeUser);
        GbpmTbTaskComment tbTaskComment = gbpmTbTaskCommentService.getTaskCommentByTaskId(task.getId());

        this.taskService.addComment(task.getId(), task.getProcessInstanceId(), "transfer", commentBuilder.toString());
        this.taskService.setOwner(task.getId(), loginUser);
        this.taskService.setAssignee(task.getId(), assigneeUser);
        if (tbTaskComment != null) {
            // The record stores the transferring user in its delegate fields and tags the approval
            // type as transfer.
            tbTaskComment.setDelegateId(loginUser);
            tbTaskComment.setDelegateName(loginUserName);
            tbTaskComment.setDelegateRegion(loginUserRegion);
            tbTaskComment.setAssignee(assigneeUser);
            tbTaskComment.setAssigneeName(assigneeUserName);
            tbTaskComment.setAssigneeRegion(assigneeUserRegion);
            tbTaskComment.setDelegateTime(new Date());
            tbTaskComment.setApprovalType("transfer");
            gbpmTbTaskCommentService.updateTaskComment(tbTaskComment);
        }
    }

    @Override
    @LogTask("任务流转")
    public void completeProcessActiveTask(String processInstanceId, String taskId, String comment, String completeUser, String completeUserName, String completeUserRegion, String approvalType, Map<String, Object> taskVariableData, String nextAssignee) throws Exception {
        // Finds the active task by instance and/or task id under the rules of
        // getProcessInstanceActiveTask, and throws when none is found.
        Task task = getProcessInstanceActiveTask(processInstanceId, taskId);
        if (task == null)
            throw new Exception("没有找到需要流转的任务");
        completeProcessActiveTask(task, comment, completeUser, completeUserName, completeUserRegion, approvalType, taskVariableData, nextAssignee);
    }

    @Override
    @LogTask("任务流转")
    public void completeProcessActiveTask(Task task, String comment, String completeUser, String completeUserName, String completeUserRegion, String approvalType, Map<String, Object> taskVariableData, String nextAssignee) throws Exception {
        // An explicit completing user claims the task first, and the engine rejects that claim if
        // another user already holds it. Without one, the current assignee completes the task, and
        // a task with neither fails.
        if (StringUtils.isNotEmpty(completeUser)) {
            taskService.claim(task.getId(), completeUser);
        } else if (StringUtils.isEmpty(task.getAssignee())) {
            throw new Exception("任务未指定办理人!");
        } else {
            completeUser = task.getAssignee();
        }
        // A task waiting on its delegate is resolved back to its owner, who then completes it.
        if (task.getDelegationState() == DelegationState.PENDING) {
            // Returns before the record is touched, so the delegate's action writes nothing to the
            // comment record.
            taskService.resolveTask(task.getId(), taskVariableData);
            return;
        }
        // The record must exist; its fields are filled here, and completeTask adds the task data,
        // end time and state.
        GbpmTbTaskComment taskComment = gbpmTbTaskCommentService.getTaskCommentByTaskId(task.getId());
        taskComment.setApprovalType(approvalType);
        taskComment.setAssignee(completeUser);
        taskComment.setAssigneeName(completeUserName);
        taskComment.setAssigneeRegion(completeUserRegion);
        taskComment.setComment(comment);
        // Called through the Spring bean rather than through this, so the call passes the
        // container's proxy and completeTask's own transaction applies; a direct self-call would
        // skip that annotation.
        SpringContextUtils.getBean(GbpmTaskService.class).completeTask(task, taskComment, completeUser, taskVariableData, nextAssignee);
    }

    @Override
    @LogTask("历史任务列表转换")
    public List<FlowTaskVo> convertHtiToFlowTaskList(List<HistoricTaskInstance> taskList) {
        List<FlowTaskVo> flowTaskVoList = new LinkedList<>();
        // Empty or null input returns an empty list without querying.
        if (CollUtil.isEmpty(taskList)) {
            return flowTaskVoList;
        }
        Set<String> processDefinitionIdSet = taskList.stream().map(TaskInfo::getProcessDefinitionId).collect(Collectors.toSet());
        Set<String> procInstanceIdSet = taskList.stream().map(TaskInfo::getProcessInstanceId).collect(Collectors.toSet());
        List<HistoricProcessInstance> instanceList = this.getHistoricProcessInstanceList(procInstanceIdSet);
        Map<String, HistoricProcessInstance> instanceMap = instanceList.stream().collect(Collectors.toMap(HistoricProcessInstance::getId, c -> c));
        List<ProcessDefinition> definitionList = this.getProcessDefinitionList(processDefinitionIdSet);
        Map<String, ProcessDefinition> definitionMap = definitionList.stream().collect(Collectors.toMap(ProcessDefinition::getId, c -> c));
        Set<String> taskIdSet = taskList.stream().map(TaskInfo::getId).collect(Collectors.toSet());
        List<GbpmTbTaskComment> commentList = gbpmTbTaskCommentService.getFlowTaskCommentListByTaskIds(taskIdSet);
        // Records are grouped by task id, and each task row takes the first record of its group.
        Map<String, List<GbpmTbTaskComment>> commentMap = commentList.stream().collect(Collectors.groupingBy(GbpmTbTaskComment::getTaskId));

        for (HistoricTaskInstance task : taskList) {
            FlowTaskVo flowTaskVo = new FlowTaskVo();
            flowTaskVo.setTaskId(task.getId());
            flowTaskVo.setPriority(task.getPriority());
            flowTaskVo.setTaskName(task.getName());
            flowTaskVo.setTaskKey(task.getTaskDefinitionKey());
            ProcessDefinition processDefinition = definitionMap.get(task.getProcessDefinitionId());
            if (processDefinition != null) {
                flowTaskVo.setProcessDefinitionId(processDefinition.getId());
                flowTaskVo.setProcessDefinitionName(processDefinition.getName());
                flowTaskVo.setProcessDefinitionKey(processDefinition.getKey());
                flowTaskVo.setProcessDefinitionVersion(processDefinition.getVersion());
            }
            flowTaskVo.setOwner(task.getOwner());
            flowTaskVo.setAssignee(task.getAssignee());

            flowTaskVo.setTaskStartTime(task.getCreateTime());
            flowTaskVo.setTaskEndTime(task.getEndTime());
            flowTaskVo.setTaskDueDate(task.getDueDate());

            HistoricProcessInstance processInstance = instanceMap.get(task.getProcessInstanceId());
            flowTaskVo.setProcessInstanceId(task.getProcessInstanceId());
            if (processInstance != null) {
                flowTaskVo.setProcessTitle(processInstance.getName());
                flowTaskVo.setProcessInstanceInitiator(processInstance.getStartUserId());
                flowTaskVo.setProcessInstanceStartTime(processInstance.getStartTime());
                flowTaskVo.setBusinessKey(processInstance.getBusinessKey());
            }

            List<GbpmTbTaskComment> comments = commentMap.get(task.getId());
            if (CollUtil.isNotEmpty(comments)) {
                flowTaskVo.setApprovalType(comments.get(0).getApprovalType());
                flowTaskVo.setExecutor(comments.get(0).getAssignee());
                // Removing the consumed record means a task id that appears twice in the input
                // gets the next record for its second row; e.g. two rows for one task with two
                // records get one each.
                comments.remove(0);
            }
            flowTaskVoList.add(flowTaskVo);
        }
        return flowTaskVoList;
    }

    @Override
    public List<FlowTaskVo> convertToFlowTaskList(List<Task> taskList) {
        List<FlowTaskVo> flowTaskVoList = new LinkedList<>();
        if (CollUtil.isEmpty(taskList)) {
            return flowTaskVoList;
        }
        Set<String> processDefinitionIdSet = taskList.stream().map(TaskInfo::getProcessDefinitionId).collect(Collectors.toSet());
        Set<String> procInstanceIdSet = taskList.stream().map(TaskInfo::getProcessInstanceId).collect(Collectors.toSet());
        List<HistoricProcessInstance> instanceList = this.getHistoricProcessInstanceList(procInstanceIdSet);
        Map<String, HistoricProcessInstance> instanceMap = instanceList.stream().collect(Collectors.toMap(HistoricProcessInstance::getId, c -> c));
        List<ProcessDefinition> definitionList = this.getProcessDefinitionList(processDefinitionIdSet);
        Map<String, ProcessDefinition> definitionMap = definitionList.stream().collect(Collectors.toMap(ProcessDefinition::getId, c -> c));

        for (Task task : taskList) {
            FlowTaskVo flowTaskVo = new FlowTaskVo();
            flowTaskVo.setPriority(task.getPriority());
            flowTaskVo.setTaskId(task.getId());
            flowTaskVo.setTaskName(task.getName());
            flowTaskVo.setTaskKey(task.getTaskDefinitionKey());
            ProcessDefinition processDefinition = definitionMap.get(task.getProcessDefinitionId());
            flowTaskVo.setProcessDefinitionId(processDefinition.getId());
            flowTaskVo.setProcessDefinitionName(processDefinition.getName());
            flowTaskVo.setProcessDefinitionKey(processDefinition.getKey());
            flowTaskVo.setProcessDefinitionVersion(processDefinition.getVersion());

            flowTaskVo.setOwner(task.getOwner());
            flowTaskVo.setAssignee(task.getAssignee());

            flowTaskVo.setTaskStartTime(task.getCreateTime());
            flowTaskVo.setTaskDueDate(task.getDueDate());

            HistoricProcessInstance processInstance = instanceMap.get(task.getProcessInstanceId());
            flowTaskVo.setProcessInstanceId(processInstance.getId());
            flowTaskVo.setProcessTitle(processInstance.getName());
            flowTaskVo.setProcessInstanceInitiator(processInstance.getStartUserId());
            flowTaskVo.setProcessInstanceStartTime(processInstance.getStartTime());
            flowTaskVo.setBusinessKey(processInstance.getBusinessKey());
            flowTaskVoList.add(flowTaskVo);
        }
        return flowTaskVoList;
    }

    @Override
    public List<ProcessInstance> getProcessInstanceList(Set<String> processInstanceIdSet) {
        // Runtime query, so only instances that are still running are returned.
        return runtimeService.createProcessInstanceQuery().processInstanceIds(processInstanceIdSet).list();
    }

    @Override
    public List<HistoricProcessInstance> getHistoricProcessInstanceList(Set<String> processInstanceIdSet) {
        // Historic query, so both running and ended instances are returned.
        return historyService.createHistoricProcessInstanceQuery().processInstanceIds(processInstanceIdSet).list();
    }

    @Override
    public List<ProcessDefinition> getProcessDefinitionList(Set<String> processDefinitionIdSet) {
        return repositoryService.createProcessDefinitionQuery().processDefinitionIds(processDefinitionIdSet).list();
    }

    @Override
    public Object getProcessInstanceVariable(String processInstanceId, String variableName) {
        // The engine throws if no execution exists with the given id.
        return runtimeService.getVariable(processInstanceId, variableName);
    }

    @Override
    public HistoricTaskInstance getTaskDetail(String taskId) {
        return historyService.createHistoricTaskInstanceQuery().taskId(taskId).singleResult();
    }

    @Override
    public Task getRuntimeTask(String taskId) {
        // Runtime lookup, which returns null once the task has completed.
        return taskService.createTaskQuery().taskId(taskId).singleResult();
    }

    @Override
    @LogTask("任务回退")
    @Transactional(rollbackFor = Exception.class)
    public CallResult backTaskToTarget(Task task, String operator, String operatorName, String operatorRegion, String reason, String targetKey, String targetUsers, Map<String, Object> variableMap) {
        String backTaskId = task.getId();
        // The record is read first because its parentTaskId is the default return target; the
        // method expects the record to exist.
        GbpmTbTaskComment taskComment = gbpmTbTaskCommentService.getTaskCommentByTaskId(backTaskId);
        if (variableMap == null) {
            variableMap = new HashMap<>();
        }
        // Without an operator, the current assignee is recorded as the one who sent the task back.
        if (StringUtils.isEmpty(operator)) {
            operator = task.getAssignee();
        }

        // Metadata for the current key must exist; countersign tasks (mutiType above 0) are
        // refused outright.
        GbpmTbActivites activityInfo = gbpmTbActivitesService.findActivityByParam(task.getProcessDefinitionId(), task.getTaskDefinitionKey());
        //如果当前任务为会签,不支持回退
        if (activityInfo.getMutiType() > 0) {
            String errorMessage = "会签环节无法回退！";
            return CallResult.error(errorMessage);
        }
        GbpmTbActivites targetActivity;
        // An explicit key must have metadata. Otherwise the target is the activity of the task
        // recorded as parent, found through history so it still resolves after that task has
        // finished; with no parent recorded the task is treated as the first step and refused.
        if (StringUtils.isNotEmpty(targetKey)) {
            targetActivity = gbpmTbActivitesService.findActivityByParam(task.getProcessDefinitionId(), targetKey);
            if (targetActivity == null) {
                String errorMessage = "目标环节信息不存在！";
                return CallResult.error(errorMessage);
            }
        } else {
            String parentTaskId = taskComment.getParentTaskId();
            if (StringUtils.isNotEmpty(parentTaskId)) {
                HistoricTaskInstance hti = historyService.createHistoricTaskInstanceQuery().taskId(parentTaskId).singleResult();
                targetKey = hti.getTaskDefinitionKey();
                targetActivity = gbpmTbActivitesService.findActivityByParam(hti.getProcessDefinitionId(), targetKey);
            } else {
                String errorMessage = "当前为首环节任务或目标环节信息不存在,无法退回!";
                return CallResult.error(errorMessage);
            }
        }

        // A task inside a gateway may only go back to a target in the same gateway (same
        // beforeGateway) and on the same branch (same linkNo); a task outside a gateway may not go
        // back into one.
        if (activityInfo.getGatewayAct() > 0) {
            if (targetActivity.getGatewayAct() <= 0) {
                String errorMessage = "无法从网关内节点退回到网关外节点!";
                return CallResult.error(errorMessage);
            } else if (!targetActivity.getBeforeGateway().equals(activityInfo.getBeforeGateway())) {
                String errorMessage = "不同网关之间无法退回!";
                return CallResult.error(errorMessage);
            } else if (!targetActivity.getLinkNo().equals(activityInfo.getLinkNo())) {
                String errorMessage = "不能跨分支退回";
                return CallResult.error(errorMessage);
            }
        } else if (targetActivity.getGatewayAct() > 0) {
            String errorMessage = "无法从网关外节点退回到网关内节点!";
            return CallResult.error(errorMessage);
        }
        // Subprocess rule of the same shape: both activities must be outside subprocesses, or both
        // inside the same one.
        if (StringUtils.isNotEmpty(activityInfo.getSubProcKey())) {
            if (StringUtils.isEmpty(targetActivity.getSubProcKey())) {
                String errorMessage = "无法从子流程退回到主流程!";
                return CallResult.error(errorMessage);
            } else if (!activityInfo.getSubProcKey().equals(targetActivity.getSubProcKey())) {
                String errorMessage = "不同子流程之间无法退回";
                return CallResult.error(errorMessage);
            }
        } else if (StringUtils.isNotEmpty(targetActivity.getSubProcKey())) {
            String errorMessage = "无法从主流程退回到子流程!";
            return CallResult.error(errorMessage);
        }

        // Only the current task's activity moves; tokens elsewhere in the instance stay where they
        // are.
        List<String> currentIds = new ArrayList<>();
        currentIds.add(task.getTaskDefinitionKey());
        ChangeActivityStateBuilder builder = runtimeService.createChangeActivityStateBuilder()
                .processInstanceId(task.getProcessInstanceId()).moveActivityIdsToSingleActivityId(currentIds, targetKey);
        String targetUserId;
        // Without explicit users, the target goes back to whoever last handled it, taken from the
        // latest record for that activity; that record must exist.
        if (StringUtils.isNotEmpty(targetUsers)) {
            targetUserId = targetUsers;
        } else {
            GbpmTbTaskComment htc = gbpmTbTaskCommentService.getLatestFlowTaskComment(task.getProcessInstanceId(), targetKey);
            targetUserId = htc.getAssignee();
        }
        if (StrUtil.isNotBlank(targetUserId)) {
            // The local variables are scoped to the new target: appointedAssignee when known,
            // parentTaskId pointing at the task being sent back, then the caller's variables,
            // which can overwrite both because they are applied last.
            builder.localVariable(targetKey, "appointedAssignee", targetUserId);
        }
        builder.localVariable(targetKey, "parentTaskId", task.getId());
        for (String key : variableMap.keySet()) {
            builder.localVariable(targetKey, key, variableMap.get(key));
        }

        // changeState runs before the record update, so an exception from the engine leaves the
        // record untouched, and a later failure rolls both back.
        builder.changeState();
        taskComment.setAssignee(operator);
        taskComment.setAssigneeName(operatorName);
        taskComment.setAssigneeRegion(operatorRegion);
        taskComment.setApprovalType("reject");
        taskComment.setProcInstId(task.getProcessInstanceId());
        taskComment.setComment(reason);
        taskComment.setEndTime(new Date());
        taskComment.setTaskState(3);
        gbpmTbTaskCommentService.updateTaskComment(taskComment);
        return CallResult.ok();
    }

    @Override
    public CallResult backTaskToTarget(String backTaskId, String operator, String operatorName, String operatorRegion, String reason, String targetKey, String targetUsers, Map<String, Object> variableMap) {
        // By-id form: only an active task qualifies, so a suspended or finished one returns the
        // not-found error.
        Task task = taskService.createTaskQuery().taskId(backTaskId).active().singleResult();
        if (task == null) {
            String errorMessage = "需要回退的待办任务信息不存在！";
            return CallResult.error(errorMessage);
        }
        return backTaskToTarget(task, operator, operatorName, operatorRegion, reason, targetKey, targetUsers, variableMap);
    }

    @Override
    public CallResult backTaskToTarget(String procInstId, String backTaskId, String operator, String operatorName, String operatorRegion, String reason, String targetKey, String targetUsers, Map<String, Object> variableMap) {
        // Instance-and-task form; the lookup follows the rules of getProcessInstanceActiveTask.
        Task task = getProcessInstanceActiveTask(procInstId, backTaskId);
        if (task == null) {
            String errorMessage = "需要回退的待办任务信息不存在！";
            return CallResult.error(errorMessage);
        }
        return backTaskToTarget(task, operator, operatorName, operatorRegion, reason, targetKey, targetUsers, variableMap);
    }

    @Override
    public CallResult freeJump(String procInstId, String taskId, String operator, String operatorName, String operatorRegion, String reason, String targetKey, String targetUser, Map<String, Object> variableMap) {
        // Resolves the active task, then hands off to the task-based jump; the next overload does
        // the same by task id alone, active tasks only.
        Task task = getProcessInstanceActiveTask(procInstId, taskId);
        if (task == null) {
            String errorMessage = "数据验证失败，需要回退的待办任务信息不存在！";
            return CallResult.error(errorMessage);
        } else {
            return freeJump(task, operator, operatorName, operatorRegion, reason, targetKey, targetUser, variableMap);
        }
    }

    @Override
    public CallResult freeJump(String startTaskId, String operator, String operatorName, String operatorRegion, String reason, String targetKey, String targetUser, Map<String, Object> variableMap) {
        Task task = taskService.createTaskQuery().taskId(startTaskId).active().singleResult();
        if (task == null) {
            String errorMessage = "数据验证失败，需要回退的待办任务信息不存在！";
            return CallResult.error(errorMessage);
        }
        return freeJump(task, operator, operatorName, operatorRegion, reason, targetKey, targetUser, variableMap);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public CallResult freeJump(Task task, String operator, String operatorName, String operatorRegion, String reason, String targetKey, String targetUser, Map<String, Object> variableMap) {
        String startTaskId = task.getId();
        // A blank target is rejected before any lookup; unlike back-off there is no default
        // target.
        if (StringUtils.isBlank(targetKey)) {
            String errorMessage = "数据验证失败，目标环节不存在!";
            return CallResult.error(errorMessage);
        }
        if (variableMap == null) {
            variableMap = new HashMap<>();
        }
        if (StringUtils.isEmpty(operator)) {
            operator = task.getAssignee();
        }

        // Metadata for both keys and the task's record must exist, since they are read without
        // null checks.
        GbpmTbActivites currentActivity = gbpmTbActivitesService.findActivityByParam(task.getProcessDefinitionId(), task.getTaskDefinitionKey());
        GbpmTbActivites targetActivity = gbpmTbActivitesService.findActivityByParam(task.getProcessDefinitionId(), targetKey);
        GbpmTbTaskComment taskComment = gbpmTbTaskCommentService.getTaskCommentByTaskId(startTaskId);

        //不同分支之间不能跳转
        if (currentActivity.getGatewayAct() > 0 && targetActivity.getGatewayAct() > 0) {
            // The rule applies only when both sides sit inside gateways: then they must share
            // beforeGateway and linkNo. A jump between inside and outside is allowed here, unlike
            // in back-off.
            if (!targetActivity.getBeforeGateway().equals(currentActivity.getBeforeGateway())) {
                String errorMessage = "数据验证失败，不同网关之间无法跳转!";
                return CallResult.error(errorMessage);
            } else if (!targetActivity.getLinkNo().equals(currentActivity.getLinkNo())) {
                String errorMessage = "数据验证失败，不能跨分支跳转";
                return CallResult.error(errorMessage);
            }
        }
        // Same subprocess rule as in back-off.
        if (StringUtils.isNotEmpty(currentActivity.getSubProcKey())) {
            if (StringUtils.isEmpty(targetActivity.getSubProcKey())) {
                String errorMessage = "数据验证失败，无法从子流程退回到主流程!";
                return CallResult.error(errorMessage);
            } else if (!currentActivity.getSubProcKey().equals(targetActivity.getSubProcKey())) {
                String errorMessage = "数据验证失败，不同子流程之间无法退回";
                return CallResult.error(errorMessage);
            }
        } else if (StringUtils.isNotEmpty(targetActivity.getSubProcKey())) {
            String errorMessage = "数据验证失败，无法从主流程退回到子流程!";
            return CallResult.error(errorMessage);
        }
        // First branch: the current activity is a countersign or sits inside a gateway. A target
        // that is itself a countersign or in a gateway and also lies inside a subprocess is
        // refused.
        if (currentActivity.getMutiType() > 0 || currentActivity.getGatewayAct() > 0) {
            if (targetActivity.getMutiType() > 0 || targetActivity.getGatewayAct() > 0) {
                if (StringUtils.isNotEmpty(targetActivity.getSubProcKey())) {
                    String errorMessage = "数据验证失败，任务出现多对多情况，无法跳转！";
                    return CallResult.error(errorMessage);
                }
            }
            // Every execution of the instance is loaded and its activity looked up in the
            // metadata, to find which tokens share the current activity or its gateway.
            List<Execution> runExecutionList = runtimeService.createExecutionQuery().processInstanceId(task.getProcessInstanceId()).list();
            List<String> activitysList = new ArrayList<>();
            runExecutionList.forEach(t -> activitysList.add(t.getActivityId()));
            List<GbpmTbActivites> activitesList = gbpmTbActivitesService.findActivityListByParam(task.getProcessDefinitionId(), activitysList);
            Map<String, GbpmTbActivites> mapActivites = new HashMap<>();
            String gw = "";
            // gw is the linkNo up to its second underscore, e.g. g_1_2 gives index 3 and gw g_1.
            // The linkNo must contain two underscores, otherwise substring receives -1 and throws.
            // For a countersign task outside any gateway gw stays empty, and only the current
            // activity is selected.
            if (currentActivity.getGatewayAct() > 0) {
                String lineNo = currentActivity.getLinkNo();
                int index = lineNo.indexOf("_", lineNo.indexOf("_") + 1);
                gw = lineNo.substring(0, index);
            }
            String finalGw = gw;
            // The selection holds the current activity plus every activity whose linkNo contains
            // gw, which takes in each branch under the same root gateway.
            activitesList.forEach(activity -> {
                if (activity.getActivityDefKey().equals(currentActivity.getActivityDefKey())) {
                    mapActivites.put(activity.getActivityDefKey(), activity);
                } else {
                    if (StringUtils.isNotEmpty(finalGw) && activity.getLinkNo().indexOf(finalGw) > -1)
                        mapActivites.put(activity.getActivityDefKey(), activity);
                }
            });
            List<String> currentIds = new ArrayList<>();
            List<GbpmTbTaskComment> commentList = new ArrayList<>();
            String finalOperator = operator;
            // Each execution on a selected activity is moved, and the latest record of its
            // activity is marked jump with the operator and reason; the records are collected here
            // and saved only after changeState.
            runExecutionList.forEach(t -> {
                if (mapActivites.containsKey(t.getActivityId())) {
                    GbpmTbTaskComment comment = gbpmTbTaskCommentService.getLatestFlowTaskComment(t.getProcessInstanceId(), t.getActivityId());
                    if (comment != null) {
                        comment.setAssignee(finalOperator);
                        comment.setAssigneeName(operatorName);
                        comment.setAssigneeRegion(operatorRegion);
                        comment.setApprovalType("jump");
                        comment.setComment(reason);
                        comment.setEndTime(new Date());
                        comment.setTaskState(3);
                        commentList.add(comment);
                    }
                    currentIds.add(t.getId());
                }
            });
            // All selected executions collapse into a single execution at the target.
            ChangeActivityStateBuilder builder = runtimeService.createChangeActivityStateBuilder()
                    .processInstanceId(task.getProcessInstanceId()).moveExecutionsToSingleActivityId(currentIds, targetKey);
            String targetUserId = "";
            if (StringUtils.isNotEmpty(targetUser)) {
                targetUserId = targetUser;
            }
            if (StrUtil.isNotBlank(targetUserId)) {
                builder.localVariable(targetKey, "appointedAssignee", targetUserId);
            }
            builder.localVariable(targetKey, "parentTaskId", task.getId());
            for (String key : variableMap.keySet()) {
                builder.localVariable(targetKey, key, variableMap.get(key));
            }
            // The records are saved after the engine change. This branch returns below, so the
            // record update at the end of the method is skipped, and the current task's record is
            // covered only through the loop above, as the latest record of its activity.
            builder.changeState();
            for (GbpmTbTaskComment comment : commentList) {
                gbpmTbTaskCommentService.updateTaskComment(comment);
            }
            return CallResult.ok();

        } else if (targetActivity.getGatewayAct() > 0) {
            // rootGateway is the target's linkNo up to its second underscore, with the same
            // two-underscore requirement as in the first branch.
            String lineNo = targetActivity.getLinkNo();
            int index = lineNo.indexOf("_", lineNo.indexOf("_") + 1);
            String rootGateway = lineNo.substring(0, index);
            List<GbpmTbActivites> activitesList = gbpmTbActivitesService.findActivityListByParam(targetActivity.getProcessDefId(), rootGateway);
            String endGateway = "";
            Map<String, GbpmTbActivites> activitesMap = activitesList.stream().collect(Collectors.toMap(GbpmTbActivites::getActivityDefKey, p -> p));
            // endGateway is the afterGateway of the first listed activity whose beforeGateway is
            // the root; it stays empty when none matches.
            for (GbpmTbActivites a : activitesList) {
                if (a.getBeforeGateway().equals(rootGateway)) {
                    endGateway = a.getAfterGateway();
                    break;
                }
            }
            String currentGateway = targetActivity.getBeforeGateway();
            BpmnModel bpmnModel = this.repositoryService.getBpmnModel(targetActivity.getProcessDefId());
            Collection<FlowElement> allElement = bpmnModel.getMainProcess().getFlowElements();
            // The BPMN walk starts at the root gateway element, searched recursively through
            // subprocesses; it must be found, or the walk fails on a null element.
            FlowElement first = findFlowElementByKey(allElement, rootGateway);
            List<FlowElement> list = getGatewayFirstUserTasks(first, endGateway, currentGateway, activitesMap, lineNo);
            //还要获取目标节点所在分支当前网关之后的所有第一个节点
            List<String> targetIds = new ArrayList<>();
            FlowElement cgw = findFlowElementByKey(allElement, currentGateway);

            // Adds the first tasks that follow the target's own gateway on lines other than the
            // target's.
            list.addAll(findFirstUserTasks(cgw, activitesMap, lineNo));
            list.forEach(item -> targetIds.add(item.getId()));
            targetIds.add(targetKey);
            ChangeActivityStateBuilder builder = runtimeService.createChangeActivityStateBuilder()
                    .processInstanceId(task.getProcessInstanceId()).moveSingleActivityIdToActivityIds(task.getTaskDefinitionKey(), targetIds);
            for (String targetId : targetIds) {
                builder.localVariable(targetId, "parentTaskId", task.getId());
            }
            for (String key : variableMap.keySet()) {
                builder.localVariable(targetKey, key, variableMap.get(key));
            }
            builder.changeState();
        } else {
            // Third branch: a plain move of the current activity to the target.
            List<String> targetIds = new ArrayList<>();
            targetIds.add(targetKey);
            ChangeActivityStateBuilder builder = runtimeService.createChangeActivityStateBuilder()
                    .processInstanceId(task.getProcessInstanceId()).moveSingleActivityIdToActivityIds(task.getTaskDefinitionKey(), targetIds);
            // appointedAssignee is set only for a non-countersign target (mutiType 0); a
            // countersign target gets only parentTaskId and the caller's variables.
            if (targetActivity.getMutiType() == 0) {
                String targetUserId = "";
                if (StringUtils.isNotEmpty(targetUser)) {
                    targetUserId = targetUser;
                }
                if (StrUtil.isNotBlank(targetUserId))
                    builder.localVariable(targetKey, "appointedAssignee", targetUserId);
            }
            builder.localVariable(targetKey, "parentTaskId", task.getId());
            for (String key : variableMap.keySet()) {
                builder.localVariable(targetKey, key, variableMap.get(key));
            }

            builder.changeState();
        }
        // Record update shared by the second and third branches, made after the engine change.
        taskComment.setAssignee(operator);
        taskComment.setAssigneeName(operatorName);
        taskComment.setAssigneeRegion(operatorRegion);
        taskComment.setApprovalType("jump");
        taskComment.setComment(reason);
        taskComment.setEndTime(new Date());
        taskComment.setTaskState(3);
        gbpmTbTaskCommentService.updateTaskComment(taskComment);
        return CallResult.ok();
    }

    /**
     * Follows the outgoing flows of an element and returns the first user task reached on each
     * path, recursing through any element that is not a user task. Tasks on lineNo itself are
     * skipped and not followed further, and every user task reached must be in activitesMap.
     */
    private List<FlowElement> findFirstUserTasks(FlowElement fe, Map<String, GbpmTbActivites> activitesMap, String lineNo) {
        List<FlowElement> list = new ArrayList<>();
        List<SequenceFlow> sequenceFlowList = gbpmFlowService.getElementOutgoingFlows(fe);

        for (SequenceFlow sequenceFlow : sequenceFlowList) {
            FlowElement flowElement = sequenceFlow.getTargetFlowElement();

            if (flowElement instanceof UserTask) {
                GbpmTbActivites info = activitesMap.get(flowElement.getId());
                if (lineNo.equals(info.getLinkNo())) {
                    continue;
                } else {
                    list.add(flowElement);
                }
            } else {
                list.addAll(findFirstUserTasks(flowElement, activitesMap, lineNo));
            }
        }
        return list;
    }

    /**
     * Walks out of a gateway and collects the entry user tasks of branches other than the target's
     * line, returning empty at the target's own gateway. A user task whose linkNo occurs within
     * lineNo is passed through via getFirstUserTask, unless it is on the parent line or is the
     * target line's entry from currentGateway. A task on another line of equal length is a sibling
     * and is skipped, and any other task is collected.
     */
    private List<FlowElement> getGatewayFirstUserTasks(FlowElement gateway, String endGate, String currentGateway, Map<String, GbpmTbActivites> activitesMap, String lineNo) {
        List<FlowElement> list = new ArrayList<>();
        if (currentGateway.equals(gateway.getId()))
            return list;
        List<SequenceFlow> sequenceFlowList = gbpmFlowService.getElementOutgoingFlows(gateway);
        for (SequenceFlow sequenceFlow : sequenceFlowList) {
            FlowElement flowElement = sequenceFlow.getTargetFlowElement();
            if (flowElement instanceof UserTask) {
                GbpmTbActivites info = activitesMap.get(flowElement.getId());
                if (lineNo.indexOf(info.getLinkNo()) > -1) {
                    // fatherLine drops the last three characters, e.g. lineNo g_01_02 gives g_01;
                    // lineNo must be at least three characters long.
                    String fatherLine = lineNo.substring(0, lineNo.length() - 3);
                    if (fatherLine.equals(info.getLinkNo()))
                        continue;
                    else if (lineNo.equals(info.getLinkNo()) && currentGateway.equals(info.getBeforeGateway()))
                        continue;
                    List<FlowElement> childs = getFirstUserTask(flowElement, endGate, currentGateway, activitesMap, lineNo);
                    list.addAll(childs);
                } else if (lineNo.length() == info.getLinkNo().length()) {
                    continue;
                } else {
                    list.add(flowElement);
                }

            } else if (flowElement instanceof ParallelGateway) {
                List<SequenceFlow> sfList = gbpmFlowService.getElementOutgoingFlows(flowElement);
                if (sfList.size() > 1) {
                    if (currentGateway.equals(flowElement.getId())) {
                        continue;
                    } else {
                        List<FlowElement> childs = getGatewayFirstUserTasks(flowElement, endGate, currentGateway, activitesMap, lineNo);
                        list.addAll(childs);
                    }
                }
            } else {
                List<FlowElement> childs = getFirstUserTask(flowElement, endGate, currentGateway, activitesMap, lineNo);
                list.addAll(childs);
            }
        }
        return list;
    }

    /**
     * Works like getGatewayFirstUserTasks, but stops each path at its first result: once a task is
     * collected or a nested walk returns tasks, the remaining outgoing flows of parent are not
     * examined.
     */
    private List<FlowElement> getFirstUserTask(FlowElement parent, String endGate, String currentGateway, Map<String, GbpmTbActivites> activitesMap, String lineNo) {
        List<FlowElement> list = new ArrayList<>();
        List<SequenceFlow> sequenceFlowList = gbpmFlowService.getElementOutgoingFlows(parent);
        for (SequenceFlow sequenceFlow : sequenceFlowList) {
            FlowElement flowElement = sequenceFlow.getTargetFlowElement();
            if (flowElement instanceof UserTask) {
                GbpmTbActivites info = activitesMap.get(flowElement.getId());
                if (lineNo.indexOf(info.getLinkNo()) > -1) {
                    String fatherLine = lineNo.substring(0, lineNo.length() - 3);
                    if (fatherLine.equals(info.getLinkNo()))
                        continue;
                    else if (lineNo.equals(info.getLinkNo()) && currentGateway.equals(info.getBeforeGateway()))
                        continue;
                    List<FlowElement> childs = getFirstUserTask(flowElement, endGate, currentGateway, activitesMap, lineNo);
                    list.addAll(childs);
                } else if (lineNo.length() == info.getLinkNo().length()) {
                    continue;
                } else {
                    list.add(flowElement);
                    // The break stops the scan of parent's other flows after the first collected
                    // task.
                    break;
                }

            } else if (flowElement instanceof ParallelGateway) {
                List<SequenceFlow> sfList = gbpmFlowService.getElementOutgoingFlows(flowElement);
                if (sfList.size() > 1) {
                    if (currentGateway.equals(flowElement.getId())) {
                        continue;
                    } else {
                        List<FlowElement> childs = getGatewayFirstUserTasks(flowElement, endGate, currentGateway, activitesMap, lineNo);
                        if (childs.size() > 0) {
                            list.addAll(childs);
                            break;
                        }
                    }
                } else {
                    if (flowElement.getId().equals(endGate)) {
                        break;
                    } else {
                        List<FlowElement> childs = getFirstUserTask(flowElement, endGate, currentGateway, activitesMap, lineNo);
                        if (childs.size() > 0) {
                            list.addAll(childs);
                            break;
                        }
                    }
                }
            } else {
                List<FlowElement> childs = getFirstUserTask(flowElement, endGate, currentGateway, activitesMap, lineNo);
                if (childs.size() > 0) {
                    list.addAll(childs);
                    break;
                }
            }
        }
        return list;
    }

    /**
     * Depth-first search by element id that also descends into subprocesses; the first match wins,
     * and null means not found.
     */
    private FlowElement findFlowElementByKey(Collection<FlowElement> allElement, String key) {
        for (FlowElement flowElement : allElement) {
            if (flowElement.getId().equals(key)) {
                return flowElement;
            }
            if (flowElement instanceof SubProcess) {
                FlowElement findFe = findFlowElementByKey(((SubProcess) flowElement).getFlowElements(), key);
                if (findFe != null)
                    return findFe;
            }
        }
        return null;
    }

    @Override
    public CallResult remindTask(String taskId, String userId, String targetUser, String messageTitle, String messageCont) {
        // Any task with that id, active or suspended, can be reminded.
        Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
        if (task == null) {
            return CallResult.error("数据错误:无法找到对应的待办任务信息!");
        }
        // The process instance supplies the definition key and name, title, business key and
        // starter for the message; the instance of an existing task is expected to be running.
        ProcessInstance pi = runtimeService.createProcessInstanceQuery().processInstanceId(task.getProcessInstanceId()).singleResult();
        // The recipient defaults to the current assignee; an unassigned task with no explicit
        // recipient is refused.
        if (StringUtils.isEmpty(targetUser)) {
            targetUser = task.getAssignee();
        }
        if (StringUtils.isEmpty(targetUser)) {
            return CallResult.error("数据错误:请指定对应任务的处理人或被催办人!");
        }

        GbpmTbFlowMessage flowMessage = new GbpmTbFlowMessage();
        // taskAssignee records who holds the task, which can differ from toUser when a recipient
        // is given explicitly.
        flowMessage.setTaskAssignee(task.getAssignee());
        flowMessage.setTaskId(task.getId());
        flowMessage.setTaskDefKey(task.getTaskDefinitionKey());
        flowMessage.setTaskName(task.getName());
        flowMessage.setProcDefId(task.getProcessDefinitionId());
        flowMessage.setProcInstId(task.getProcessInstanceId());
        flowMessage.setProcDefKey(pi.getProcessDefinitionKey());
        flowMessage.setProcDefName(pi.getProcessDefinitionName());
        flowMessage.setMessageType(GbpmMessageType.remind);
        flowMessage.setToUser(targetUser);
        flowMessage.setProcTitle(pi.getName());
        flowMessage.setBusinessKey(pi.getBusinessKey());
        flowMessage.setCreateUserId(userId);
        flowMessage.setMessageTitle(messageTitle);
        flowMessage.setMessageContent(messageCont);
        flowMessage.setProcInstStarter(pi.getStartUserId());
        this.gbpmTbFlowMessageService.addNew(flowMessage);
        return CallResult.ok();
    }

    @Override
    public GbpmTbFlowMessage addGbpmMessage(GbpmTbFlowMessage gbpmTbFlowMessage) {
        // The message methods from here on pass straight through to the flow-message service.
        return gbpmTbFlowMessageService.addNew(gbpmTbFlowMessage);
    }

    @Override
    public GbpmTbFlowMessage getMessageDetail(String messageId) {
        return gbpmTbFlowMessageService.getMessageDetail(messageId);
    }

    @Override
    public Page<GbpmTbFlowMessage> findPageMessageByParams(MessageSearchVo filter, Integer pageNo, Integer pageSize, Sort sort) {
        return gbpmTbFlowMessageService.findPageMessageByParams(filter, pageNo, pageSize, sort);
    }

    @Override
    public void readMessage(List<String> messageIds) {
        gbpmTbFlowMessageService.readMessage(messageIds);
    }

    @Override
    public void deleteMessage(String messageId) {
        gbpmTbFlowMessageService.deleteMessage(messageId);
    }

    /**
     * 查找用户和流程实例有关的待办任务
     *
     * @param processInstId
     * @return
     */
    @Override
    public List<Task> findUserProcessTaskList(String processInstId, String userId) {
        // Uses the single-user candidate-or-assigned filter without explicit group ids; the list
        // can hold several tasks when the instance runs parallel branches.
        TaskQuery query = taskService.createTaskQuery();
        query = query.processInstanceId(processInstId);
        query.taskCandidateOrAssigned(userId);
        return query.active().list();
    }


}
