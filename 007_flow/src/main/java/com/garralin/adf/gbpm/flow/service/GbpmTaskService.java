package com.garralin.adf.gbpm.flow.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowMessage;
import com.garralin.adf.gbpm.flow.entity.GbpmTbTaskComment;
import com.garralin.adf.gbpm.flow.utils.CallResult;
import com.garralin.adf.gbpm.flow.utils.MyPageData;
import com.garralin.adf.gbpm.flow.utils.MyPageParam;
import com.garralin.adf.gbpm.flow.vo.FlowTaskVo;
import com.garralin.adf.gbpm.flow.vo.MessageSearchVo;

import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.flowable.bpmn.model.UserTask;
import org.flowable.engine.delegate.TaskListener;
import org.flowable.engine.history.HistoricActivityInstance;
import org.flowable.engine.history.HistoricProcessInstance;
import org.flowable.engine.repository.ProcessDefinition;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.task.api.Task;
import org.flowable.task.api.TaskInfo;
import org.flowable.task.api.history.HistoricTaskInstance;
import org.springframework.data.domain.Sort;

public interface GbpmTaskService {

    /**
     *  流程实例自由跳转
     */
    CallResult  freeJump(String procInstId, String taskId, String operator, String operatorName,
                         String operatorRegion, String reason, String targetKey, String targetUser, Map<String, Object> variableMap);

    /**
     *  流程实例自由跳转
     */
    CallResult  freeJump(String startTaskId, String operator, String operatorName, String operatorRegion,
                         String reason, String targetKey, String targetUser, Map<String, Object> variableMap);


    /**
     * 任务节点自由跳转
     */
    CallResult  freeJump(Task task, String operator, String operatorName, String operatorRegion, String reason, String targetKey,
                         String targetUser, Map<String, Object> variableMap);

    /**
     * 根据流程任务跳转到流程上任意节点
     *
     * @param task 流程任务
     * @param operator 操作人
     * @param targetUsers 目标节点处理人
     */
    CallResult backTaskToTarget(Task task, String operator, String operatorName, String operatorRegion,
                                String reason, String targetKey, String targetUsers, Map<String, Object> variableMap);

    /**
     * 根据任务ID跳转到流程上任意节点
     *
     * @param taskId 源任务ID
     * @param targetKey 目标节点Key
     */
    CallResult backTaskToTarget(String taskId, String operator, String operatorName, String operatorRegion, String reason,
                                String targetKey, String targetUsers, Map<String, Object> variables);

    /**
     * 根据任务ID跳转到流程上任意节点
     *
     * @param procInstId 流程实例ID
     * @param backTaskId 源任务ID
     * @param targetKey 目标节点Key
     * @param targetUsers 目标节点处理人
     */
    CallResult  backTaskToTarget(String procInstId, String backTaskId, String operator, String operatorName,
                                 String operatorRegion, String reason, String targetKey, String targetUsers, Map<String, Object> variableMap);


    /**
     * 完成流程任务
     *
     * @param task        .     流程任务
     * @param flowTaskComment 任务提交信息
     */
    void completeTask(Task task, GbpmTbTaskComment flowTaskComment, String userId, Map<String, Object> taskVariableData, String assigneeId) throws Exception;



    /**
     * 完成流程实例上的任务
     *
     * @param procInstId 源流程ID
     * @param taskId 源任务ID
     */
    void  completeProcessActiveTask(String procInstId, String taskId, String comment, String completeUser, String completeUserName,
                                    String completeUserRegion, String approvalType, Map<String, Object> taskVariableData, String nextAssignee) throws Exception;

    /**
     * Overload of the method above that takes the Task in place of procInstId and taskId. The
     * remaining eight parameters keep the same order. Like that overload, it declares throws
     * Exception.
     */
    void  completeProcessActiveTask(Task task, String comment, String completeUser, String completeUserName,
                                    String completeUserRegion, String approvalType, Map<String, Object> taskVariableData, String nextAssignee) throws Exception;


    /**
     * 获取一个流程实例上活动的任务节点
     * @param processInstanceId 流程实例ID
     * @param taskId 任务ID
     * @return 流程任务实体
     */
    Task getProcessInstanceActiveTask(String processInstanceId, String taskId);



    /**
     * 待办任务列表（已办）
     *
     * @param taskName         任务名称
     * @param processDefinitionName      流程定义名称
     * @param beginDate 任务完成的开始日期（null 为不限）
     * @param endDate   任务完成的结束日期
     * @param page     分页对象
     * @return 已结束任务
     */
    MyPageData<HistoricTaskInstance> getHistoricTaskInstanceFinishedList(String taskName, String processDefinitionName, String beginDate, String endDate,
                                                                         MyPageParam page, String userId) throws ParseException;

    /**
     * 判断是否是任务的受托人或者候选人
     *
     * @param task       任务流程
     * @param userName   用户ID
     * @param deptId   部门ID
     * @param roleIds 角色ID（多个以逗号分隔）
     * @return 是否是受托人或者领取人
     */
    boolean isAssigneeOrCandidate(TaskInfo task, String userName, String deptId, String roleIds, String postIds, String deptPostIds);

    /**
     * 判断是否是任务的受托人或者候选人
     *
     * @param task 任务流程
     * @param userName 用户ID
     * @return 是否是受托人或者领取人
     */
    boolean  isAssigneeOrCandidate(TaskInfo task, String userName);

    /**
     * 验证人员权限
     *
     * @param roleIds 角色ID（多个以逗号分隔）
     * @param postIds  岗位ID（多个以逗号分隔）
     * @param deptId  部门ID
     * @param task      流程任务
     * @param userName  领取用户KEY
     * @return 验证结果
     */
    CallResult verifyAssigneeOrCandidateAndClaim(Task task, String userName, String deptId, String roleIds, String postIds, String deptPostIds);


    /**
     * 验证人员权限
     *
     * @param task      流程任务
     * @param userName  领取人标识
     * @return 验证结果
     */
    CallResult verifyAssigneeOrCandidateAndClaim(Task task, String userName);

    /**
     * 根据任务ID，查询任务的详细信息(包括任务表单信息）
     *
     * @param processInstanceId 流程实例ID
     * @param taskId 任务ID
     * @return 任务信息
     */
    HistoricTaskInstance getHistoricTaskInstance(String processInstanceId, String taskId);

    /**
     * 根据流程实例ID，获取所有已经走过的任务节点
     *
     * @param procInstId 流程实例ID
     * @return 任务节点列表
     */
    List<HistoricActivityInstance> getHistoricActivityInstanceList(String procInstId);

    /**
     * 根据流程实例ID，获取所有按开启时间排序的的任务节点
     *
     * @param procInstId 流程实例ID
     * @return 任务节点列表
     */
    List<HistoricActivityInstance> getHistoricActivityInstanceListOrderByStartTime(String procInstId);



    /**
     * 根据用户名,查询该用户的待办任务相关信息
     * @param userName 用户名
     * @param definitionKey 流程定义Key
     * @param definitionName  流程定义名称（筛选项）
     * @param taskName   任务名称（筛选项）
     * @param page 分页对象
     * @return 该用户所有任务列表
     */
    MyPageData<Task> getTaskListByUserName(String userName, String definitionKey, String definitionName, String taskName, MyPageParam page);

    /**
     * 根据用户名,查询该用户任务总数
     * @param userName 用户名
     * @return 用户任务列表
     */
    long  getTaskCountByUserName(String userName);

    /**
     * 扩展任务创建事件（即任务节点创建时回调，在任务执行人、候选人委派前执行）
     * @param userTask 计划任务
     * @param userTaskCreate 任务创建类
     */
    void addTaskCreateListener(UserTask userTask, Class<? extends TaskListener> userTaskCreate);

    /**
     * 扩展任务执行分配操作（即任务节点创建时，主要是执行人或候选人委派时回调）
     * @param userTask  计划任务
     * @param userTaskAssignment 任务分配类
     */
    void addTaskAssignmentListener(UserTask userTask, Class<? extends TaskListener> userTaskAssignment);

    /**
     * 扩展节点完成事件（即任务执行人调用【完成】按钮时回调）
     * @param userTask 计划任务
     * @param userTaskComplete 任务结束类
     */
    void addTaskCompleteListener(UserTask userTask, Class<? extends TaskListener> userTaskComplete);

    /**
     * 扩展任务删除事件（即任务执行人调用【完成】按钮时回调）
     * @param userTask 计划任务
     * @param userTaskDel 任务删除类
     */
    void  addTaskDeleteListener(UserTask userTask, Class<? extends TaskListener> userTaskDel);

    /**
     * 根据流程实例执行Id，跳转到流程的指定前置节点（并且中间节点都会被删除，已完成子流程节点也会被删除）
     *
     * @param procInstId 流程活动实例ID
     * @param sourceIds 源节点
     * @param targetId 跳转目标节点ID
     */
    void moveSourceIdsToTargetId(String procInstId, List<String> sourceIds, String targetId);

    /**
     * 根据流程实例执行Id，跳转到流程的指定前置节点（并且中间节点都会被删除，已完成子流程节点也会被删除）
     *
     * @param procInstId 流程活动实例ID
     * @param curTaskKey 源节点
     * @param targetTaskKeys 跳转目标节点ID列表
     */
    void moveSourceIdsToTargetId(String procInstId, String curTaskKey, List<String> targetTaskKeys);

    /**
     * 根据流程实例执行Id，跳转到流程的指定前置节点（并且中间节点都会被删除，已完成子流程节点也会被删除）
     *
     * @param procInstId 流程活动实例ID
     * @param sourceId 流程定义中当前节点Id
     * @param targetId 跳转目标节点ID
     */
    void moveSourceIdToTargetId(String procInstId, String sourceId, String targetId);

    /**
     * 根据流程执行对象Id，跳转到流程的指定前置节点（并且中间节点都会被删除，已完成子流程节点也会被删除）
     *
     * @param procInstId 流程实例ID
     * @param targetId 跳转目标节点ID
     */
    void  moveExecutionIdsToTargetId(String procInstId, String targetId);

    /**
     * 根据流程实例执行Id，跳转到流程内部子流程的指定节点（并且中间节点都会被删除，已完成子流程节点也会被删除）
     *
     * @param procInstId 流程执行实例ID
     * @param curTaskKey 当前节点ID
     * @param targetTaskKey 子流程内部节点ID
     * @param subProcess 子流程Id
     */
    void  moveSourceIdToSubProcessTargetId(String procInstId, String curTaskKey, String targetTaskKey, String subProcess);

    /**
     * 根据流程实例执行Id，从流程内部子流程跳转到流程的指定节点（并且中间节点都会被删除，已完成子流程节点也会被删除）
     *
     * @param procInstId 流程执行实例ID
     * @param curTaskKey 子流程内部当前节点ID
     * @param targetTaskKey 跳转目标节点ID
     */
    void moveSubProcessToMainTargetId(String procInstId, String curTaskKey, String targetTaskKey);

    /**
     * 根据转办人，指定受托人
     * @param task 流程实例对象
     * @param loginUser 委托人用户名
     * @param delegateUser 指定受托人的用户名
     */
    void delegateTask(Task task, String loginUser, String delegateUser);

    /**
     * 根据转办人，指定处理人
     * @param task 流程实例对象
     * @param loginUser 转办人用户名
     * @param assigneeUser 指定处理人的用户名
     */
    void transferTask(Task task, String loginUser, String assigneeUser);

    /**
     * 根据用户名以及转办人，指定处理人
     *
     * @param task 流程实例对象
     * @param loginUser 转办人用户名
     * @param loginUserName 转办人名称
     * @param loginUserRegion 转办人区域
     * @param assigneeUserName 处理人名称
     * @param assigneeUserRegion 处理人区域
     */
    void transferTask(Task task, String loginUser, String loginUserName, String loginUserRegion, String assigneeUser, String assigneeUserName, String assigneeUserRegion);

    /**
     * 领取人员操作
     * @param task 流程实例对象
     * @param userName 领取人员名称
     */
    CallResult claimTask(Task task, String userName);

    /**
     * 候选人员操作
     * @param task 流程实例对象
     * @param userName 候选人名称
     */
    CallResult candidateUser(Task task, String userName);

    /**
     * HistoricTaskInstance转换为FlowTaskVo
     *
     * @param list HistoricTaskInstance列表
     *
     * @return FlowTaskVo列表
     */
    List<FlowTaskVo> convertHtiToFlowTaskList(List<HistoricTaskInstance> list);

    /**
     * Task列表转换成FlowTaskVo列表
     *
     * @param list Task实例列表
     *
     * @return FlowTaskVo列表
     */
    List<FlowTaskVo> convertToFlowTaskList( List<Task> list);

    /**
     * 根据流程实例IDs获取流程实例列表
     * @param procInstIds 流程实例ID
     * @return 流程实例列表
     */
    List<HistoricProcessInstance> getHistoricProcessInstanceList(Set<String> procInstIds);

    /**
     * 根据流程实例IDs获取流程实例列表
     *
     * @param procInstIds 实例ID集合
     * @return 流程实例列表
     */
    List<ProcessInstance> getProcessInstanceList(Set<String> procInstIds);

    /**
     * 根据流程定义IDs获取流程实例列表
     *
     * @param procDefIds 实例ID集合
     * @return 流程实例列表
     */
    List<ProcessDefinition> getProcessDefinitionList(Set<String> procDefIds);

    /**
     * 获取指定流程实例的流程变量
     *
     * @param procInstId 流程实例ID
     * @param var 流程变量名
     *
     * @return 流程变量值Object
     */
    Object  getProcessInstanceVariable(String procInstId, String var);

    /**
     * 任务节点详情。（包含节点流转数据信息和用户信息）
     *
     * @param taskId 任务ID
     *
     * @return 任务节点信息
     */
    HistoricTaskInstance getTaskDetail(String taskId);

    /**
     * 运行时的流程任务
     *
     * @param taskId 任务ID
     *
     * @return 运行中的流程任务
     */
    Task getRuntimeTask(String taskId);

    /**
     * 撤销自己正在操作的任务
     *
     * @param taskId 任务ID
     * @param reason 撤回理由
     *
     * @return 是否撤销成功标志位
     */
    CallResult revokeSelfTask(String taskId, String reason, boolean canReady);

    /**
     * 关联人到流程任务
     * @param task 流程任务对象
     * @param userIds 关联人列表
     */
    void addCandidateUsers(Task task, List<String> userIds);

    /**
     * 流程任务审批催办
     *
     * @param userId 催办人ID
     * @param messageCont 催办消息内容
     * @param targetUser  被催办人（为空时催办任务处理人）
     *
     * @return 提醒结果
     */
    CallResult remindTask(String taskId, String userId, String targetUser, String messageTitle, String messageCont);

    /**
     * 新增流程任务信息
     * @param message 消息实体
     * @return 流程消息
     */
    GbpmTbFlowMessage addGbpmMessage(GbpmTbFlowMessage message);

    /**
     * 获取消息详情
     * @param messageId 消息ID
     * @return 消息详情
     */
    GbpmTbFlowMessage getMessageDetail(String messageId);

    /**
     * 分页消息查询
     * @param search 查询的current属性有几个特殊值：-1：查询小红点数量 -2：把自己所有未查阅信息置为已查阅 其他：真正的分页查询
     * @param pageNo 起始页
     * @param pageSize 每页条数
     * @return 消息列表
     */
    Page<GbpmTbFlowMessage> findPageMessageByParams(MessageSearchVo search, Integer pageNo, Integer pageSize, Sort sort);

    /**
     * 查阅流程信息，传入ID为空则查阅所有
     *
     * @param messageIds 查阅信息的 ID，为空则查阅所有自己的信息
     */
    void readMessage(List<String> messageIds);

    /**
     * 删除消息
     * @param messageId 消息ID
     */
    void deleteMessage(String messageId);

    /**
     * 流程实例下的任务列表
     * @param processInstanceId 流程实例id
     *
     * @return 流程任务列表
     */
    List<Task> findUserProcessTaskList(String processInstanceId, String userId);
}
