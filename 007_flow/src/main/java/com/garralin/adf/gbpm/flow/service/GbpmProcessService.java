package com.garralin.adf.gbpm.flow.service;

import com.alibaba.fastjson2.JSONObject;
import com.garralin.adf.gbpm.flow.entity.GbpmTbActivites;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlow;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowPublish;
import com.garralin.adf.gbpm.flow.entity.GbpmTbTaskComment;
import com.garralin.adf.gbpm.flow.utils.CallResult;
import com.garralin.adf.gbpm.flow.utils.MyPageData;
import com.garralin.adf.gbpm.flow.utils.MyPageParam;
import com.garralin.adf.gbpm.flow.vo.ProcessInfoVo;

import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.flowable.bpmn.model.BpmnModel;
import org.flowable.engine.delegate.ExecutionListener;
import org.flowable.engine.history.HistoricActivityInstance;
import org.flowable.engine.history.HistoricProcessInstance;
import org.flowable.engine.impl.persistence.entity.ExecutionEntity;
import org.flowable.engine.repository.ProcessDefinition;
import org.flowable.engine.runtime.ProcessInstance;

/**
 * 流程实例相关内容service接口
 * <p>
 *
 */
public interface GbpmProcessService {

    /**
     * 删除流程部署记录
     * @param deploymentId 流程部署ID
     * @return 删除结果
     */
    CallResult deleteDeployment(String deploymentId);

    /**
     * 部署流程并更新log日志表
     *
     * @param flow 流程信息
     * @param userName 操作人用户名
     */
    void publish(GbpmTbFlow flow, String userName) throws Exception;

    /**
     * 使用流程定义ID，启动一个流程实例
     * @param title 流程实例标题
     * @param processDefinitionId 流程定义ID
     * @param dataId 业务唯一Key
     * @param startUserId 启动人ID
     * @param variables 初始流程变量
     * @return 返回一个流程实例对象
     */
    ProcessInstance startByProcDefId(String title, String processDefinitionId, Object dataId, String startUserId, Map<String, Object> variables);

    /**
     * 使用流程ID，启动一个流程实例
     * @param flowId 流程ID
     * @param title 流程实例标题
     * @param dataId 业务唯一Key
     * @param startUserId 流程启动人ID
     * @param variables 初始流程变量
     * @return 返回一个流程实例对象
     */
    ProcessInstance startByFlowId(String flowId, String title,Object dataId,  String startUserId, Map<String, Object> variables) throws Exception;

    /**
     * Keyed by a deployment ID, whereas the surrounding methods take a process definition ID. In
     * Flowable these are different identifiers and cannot be used in place of each other.
     */
    ProcessDefinition getProcessDefinitionByDeployId(String deployId);


    /**
     * 通过节点Id，获取所有的自定义属性，属性名称为 flowable:attributeName的值，属性值为 flowable:assignee的值
     * @param title 流程实例标题
     * @param processDefinitionId 流程定义ID
     * @param dataId 业务唯一KEY
     * @param startUserId 流程启动人ID
     * @return 流程实例对象
     */
    ProcessInstance startAndSetFirstAssignee(String title, String processDefinitionId,  Object dataId,
                                  String startUserId);

    /**
     * 使用流程定义ID，启动一个流程实例
     *
     * @param title 流程实例标题
     * @param processDefinitionId   流程定义ID
     * @param dataId 业务系统的唯一Key
     * @param startUserId 流程启动人ID
     */
    ProcessInstance start(String title, String processDefinitionId,  Object dataId,  String startUserId);

    /**
     * 通过流程定义ID，启动流程实例，并且自动走完开始节点和下一节点
     * @param title 流程实例标题
     * @param processDefinitionId 流程定义ID
     * @param dataId 业务唯一ID
     * @param startUserId 流程启动人ID
     * @param taskVariableData 开始节点和结束节点之间的网关变量
     * @return 流程实例
     */
    ProcessInstance startAndTakeFirst(String title, String processDefinitionId, Object dataId,
                                      String startUserId, JSONObject taskVariableData) throws Exception;

    /**
     * 通过流程定义ID，启动流程实例，并且自动走完开始节点和第一个任务节点(不支持网关节点)
     * @param title 流程实例标题
     * @param processDefinitionId 流程定义ID
     * @param dataId 业务唯一ID
     * @param startUserId 流程启动人ID
     * @param userVars 第一个任务的变量参数
     * @return 流程实例数据
     */
    ProcessInstance startAndTakeSingleTask(String title, String processDefinitionId, Object dataId,
                                           String startUserId, Map<String, Object> userVars) throws Exception;

    /**
     * 终止流程
     *
     * @param procInstId 流程实例ID
     * @param userId 用户ID
     * @param stopReason 终止原因
     * @return 终止结果
     */
    CallResult stopProcessInstance(String procInstId, String userId, String stopReason);

    /**
     * 删除流程实例
     *
     * @param procInstId 流程实例ID
     * @param remarks 理由说明
     * @param cascade 是否级联删除
     */
    void deleteProcessInstance(String procInstId, String remarks, boolean cascade);

    /**
     * 删除流程实例
     *
     * @param procInstId 流程实例ID
     * @param remarks 理由说明
     */
    void deleteProcessInstance(String procInstId, String remarks);

    /**
     * 扩展流程闭环事件（流程走到结束节点后回调）
     *
     * @param bpmnModel Bpmn模型对象
     * @param endListener 结束节点回调类对象
     */
    void addProcessInstanceEndListener(BpmnModel bpmnModel, Class<? extends ExecutionListener> endListener);

    /**
     * 扩展流程启动事件（在启动创建流程实例准备完成后回调）
     *
     * @param model Bpmn模型对象
     * @param startListener 启动节点回调类对象
     */
    void addProcessInstanceStartListener(BpmnModel model, Class<? extends ExecutionListener> startListener);

    /**
     * 扩展流程的任务节点中的行为回调类
     *
     * @param model Bpmn模型对象
     * @param takeListener 行为回调类
     */
    void addProcessInstanceTakeListener(BpmnModel model, Class<? extends ExecutionListener> takeListener);

    /**
     * 根据流程实例Id，获取流程实例详情
     * @param procInstId 流程实例ID
     * @return 流程实例
     */
    ProcessInstance getProcessInstance(String procInstId);

    /**
     * 根据流程实例Id，获取流程实例详情 (包括归档后的数据)
     * @param procInstId 流程实例ID
     * @return 流程实例
     */
     HistoricProcessInstance getHistoricProcessInstance(String procInstId);

    /**
     * 获取所有流程实例数据
     *
     * @param processInstanceName 流程实例名称
     * @param processDefinitionKey 流程定义KEY值
     * @param processDefinitionName 流程定义名称
     * @param startUser 启动人
     * @param beginDate 起始时间
     * @param endDate 结束时间
     * @param page 分页对象
     * @param finishedOnly 是否只查询已结束的流程
     * @return 流程实例分页对象
     */
    MyPageData<HistoricProcessInstance> getHistoricProcessInstanceList(String processInstanceName, String processDefinitionKey, String processDefinitionName,
                                                                       String startUser, String beginDate, String endDate, MyPageParam page, boolean finishedOnly) throws ParseException;


    /**
     * Takes the same parameter list as getHistoricProcessInstanceList but pages ProcessInfoVo
     * entries instead of raw HistoricProcessInstance objects. beginDate and endDate arrive as
     * Strings. The method declares ParseException, so a date string that cannot be parsed can
     * surface as that checked exception.
     */
    MyPageData<ProcessInfoVo> findPageProcessInfoByParams(String processInstanceName, String processDefinitionKey, String processDefinitionName, String startUser, String beginDate, String endDate, MyPageParam page, boolean finishedOnly) throws ParseException;

    /**
     * 根据流程实例名称获取流程实例列表
     *
     * @param procInstIds 流程实例Id
     * @return 流程实例列表
     */
    List<HistoricProcessInstance> getHistoricProcessInstanceList(Set<String> procInstIds);

    /**
     * 判断是否是流程实例创建者
     *
     * @param userName 用户名
     * @param processInstanceId 流程实例ID
     * @return 是否是流程实例创建者
     */
    boolean isProcessInstanceStarter(String processInstanceId, String userName);

    /**
     * 根据流程实例ID列表查询流程实例信息
     * @param procInstId 流程实例ID
     * @return 流程实例节点列表
     */
    List<HistoricActivityInstance> getHistoricActivityInstanceList(String procInstId);

    /**
     * 根据流程实例Id，获取所有已经走过的任务节点
     * @param procInstId 流程实例Id
     * @return 任务列表
     */
    List<HistoricActivityInstance> getHistoricUnfinishedInstanceList(String procInstId);

    /**
     * 根据流程实例ID查询流程实例评论
     * @param procInstId 流程实例ID
     */
    List<GbpmTbTaskComment> getFlowTaskCommentList(String procInstId);

    /**
     * 获取流程定义的全部节点信息
     *
     * @param procDefId 流程部署定义ID
     * @return 流程节点集合
     */
    List<GbpmTbActivites> findActivitesByProcDefId(String procDefId);

    /**
     * 根据流程定义ID，节点ID，查询流程节点数据
     *
     * @param procDefId     流程定义ID
     * @param activityId 节点ID
     * @return 流程节点实体
     */
    GbpmTbActivites findActivityByParam(String procDefId, String activityId);

    /**
     * 【流程禁用】
     *
     * 流程恶意重新部署后，原先的流程图是没有流程实例的 只有新部署后的流程图才有 流程运行
     * 所以在流程启停后要修改的流程图是新部署后的流程图 (流程运行时  找到新部署版本 流程禁用掉)
     * 流程的启用禁用 也是以流程图维度   一但流程图禁用 该流程图其实例 都将被禁用
     *
     * @param publish
     */
    void suspendFlowEntryPublish(GbpmTbFlowPublish publish);

    /**
     * 流程禁用
     *
     * @param procDefId 流程定义ID
     */
    void suspendProcessByDefId(String procDefId);

    /**
     * 【流程启用】
     *
     * 流程恶意重新部署后，原先的流程图是没有流程实例的 只有新部署后的流程图才有 流程运行
     * 所以在流程启停后要修改的流程图是新部署后的流程图 (流程运行时  找到新部署版本 流程启用掉)
     * 流程的启用禁用 也是以流程图维度   一旦流程图启用 该流程图其实例 都将被启用
     *
     * @param publish
     */
    void activateFlowEntryPublish(GbpmTbFlowPublish publish);

    /**
     * 流程启用
     *
     * @param procDefId 流程定义ID
     */
    void activateProcessByDefId(String procDefId);

    /**
     * 流程实例暂停
     *
     * 流程恶意重新部署后，原先的流程图是没有流程实例的 只有新部署后的流程图才有 流程运行
     * 所以在流程启停后要修改的流程图是新部署后的流程图 (流程运行时  找到新部署版本 流程启用掉)
     * 流程的启用禁用 也是以流程图维度   一但流程图禁用 该流程图其实例 都将被禁用
     *
     * @param procInstId 传入的流程实例ID
     */
    void suspendProcessByInstId(String procInstId);

    /**
     * 流程实例启用
     *
     * @param procInstId 流程实例ID
     */
    void activateProcessByInstId(String procInstId);

    /**
     * 启动成功回调待办中心
     *
     * @param procInstId 流程实例ID
     * @param userId 操作人ID（未使用）
     * @param reason 原因说明（未使用）
     * @param targetKey 目标节点Key（未使用）
     * @return 执行结果
     */
    Boolean finishedProcessCallBack(String procInstId, String userId, String reason,String targetKey);


    /**
     * The return type is ExecutionEntity from Flowable's impl.persistence package, not the public
     * runtime Execution interface. Code using the result depends on that engine class.
     */
    ExecutionEntity findExecutionDataByProcessId(String processId);

    /**
     * Produces ProcessInfoVo entries, the same type that findPageProcessInfoByParams pages. The
     * input is the HistoricProcessInstance type that getHistoricProcessInstanceList returns.
     */
    List<ProcessInfoVo> convertToProcessInfoList(List<HistoricProcessInstance> list);

    /**
     * Returns a List rather than one instance. Flowable does not require business keys to be
     * unique, so several instances may share one key and an empty list is possible.
     */
    List<ProcessInstance> findProcessByBusinessKey(String bizKey);

}
