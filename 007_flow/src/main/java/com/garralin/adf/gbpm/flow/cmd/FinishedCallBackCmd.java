/*
 * Reopens a finished process instance at its most recently ended user task by rewriting Flowable
 * history and runtime rows directly inside one engine command. execute first checks that the
 * instance is gone from the runtime tables but still has history, a definition and at least one
 * historic task. It then trims the closing end event and its incoming flow from activity history
 * and reopens the latest user-task row. Next it recreates the root and child executions, runtime
 * activity rows, the runtime task, its identity links and variables, and clears end data on the
 * historic instance and the task comment. All writes go through CommandContextUtil, so the command
 * has to run inside a Flowable command context, for example via ManagementService.executeCommand.
 */
package com.garralin.adf.gbpm.flow.cmd;

import com.garralin.adf.gbpm.flow.config.SpringContextUtils;
import com.garralin.adf.gbpm.flow.entity.GbpmTbTaskComment;
import com.garralin.adf.gbpm.flow.service.IGbpmTbTaskCommentService;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ma.glasnost.orika.MapperFacade;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.HistoryService;
import org.flowable.engine.ManagementService;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.history.HistoricActivityInstance;
import org.flowable.engine.impl.persistence.entity.ActivityInstanceEntityImpl;
import org.flowable.engine.impl.persistence.entity.ExecutionEntityImpl;
import org.flowable.engine.impl.persistence.entity.HistoricActivityInstanceEntity;
import org.flowable.engine.impl.persistence.entity.HistoricActivityInstanceEntityImpl;
import org.flowable.engine.impl.persistence.entity.HistoricProcessInstanceEntityImpl;
import org.flowable.engine.impl.util.CommandContextUtil;
import org.flowable.engine.repository.ProcessDefinition;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.identitylink.service.impl.persistence.entity.HistoricIdentityLinkEntity;
import org.flowable.identitylink.service.impl.persistence.entity.IdentityLinkEntity;
import org.flowable.task.service.impl.persistence.entity.HistoricTaskInstanceEntityImpl;
import org.flowable.task.service.impl.persistence.entity.TaskEntityImpl;
import org.flowable.variable.api.history.HistoricVariableInstance;
import org.flowable.variable.service.impl.persistence.entity.HistoricVariableInstanceEntityImpl;
import org.flowable.variable.service.impl.persistence.entity.VariableInstanceEntity;
import org.flowable.variable.service.impl.persistence.entity.VariableInstanceEntityImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * 流程结束后取回功能，把已结束的流程恢复到结束节点之前的人工节点
 */
public class FinishedCallBackCmd implements Command<Boolean>, Serializable{

    private final static Logger log = LoggerFactory.getLogger(FinishedCallBackCmd.class);

    private static final long serialVersionUID = -5201570930685732262L;

    /**
     * Id of the finished instance to reopen; it is reused as the root execution id and as the
     * execution id of restored process-level variables.
     */
    private String procInstId;

    public FinishedCallBackCmd(String processInstanceId) {
        this.procInstId = processInstanceId;
    }

    /**
     * Returns false before any write when the id is empty, the instance is still running, or its
     * history, definition or historic task is missing; otherwise performs every restore step in
     * order and returns true.
     */
    @Override
    @Transactional
    public Boolean execute(CommandContext commandContext) {

        // isEmpty treats both null and "" as missing.
        if(StringUtils.isEmpty(procInstId)){
            log.error("流程实例id不能为空");
            return false;
        }

        // The command holds only the instance id, so each service is looked up from the Spring
        // context on every call.
        RuntimeService runtimeService = SpringContextUtils.getBean(RuntimeService.class);
        HistoryService historyService= SpringContextUtils.getBean(HistoryService.class);
        RepositoryService repositoryService= SpringContextUtils.getBean(RepositoryService.class);
        ManagementService managementService = SpringContextUtils.getBean(ManagementService.class);
        MapperFacade mapperFacade = SpringContextUtils.getBean(MapperFacade.class);
        IGbpmTbTaskCommentService gbpmTbTaskCommentService = SpringContextUtils.getBean(IGbpmTbTaskCommentService.class);

        //流程实例需已结束（运行时不存在）
        ProcessInstance processInstance =  runtimeService.createProcessInstanceQuery().processInstanceId(procInstId).singleResult();
        if(null != processInstance){
            log.error("processInstanceId:{},流程还未结束,不能取回",processInstance);
            return false;
        }else{
            // Cast to the entity implementation so its end fields can be cleared and written back
            // in step 7.
            HistoricProcessInstanceEntityImpl instance = (HistoricProcessInstanceEntityImpl) historyService.createHistoricProcessInstanceQuery()
                    .processInstanceId(procInstId).singleResult();
            if(null==instance){
                log.error("流程实例未找到");
                return  false;
            }

            ProcessDefinition definition = repositoryService.createProcessDefinitionQuery().processDefinitionId(instance.getProcessDefinitionId()).singleResult();
            if(definition == null){
                log.error("流程定义未找到");
                return  false;
            }

            //3.获取结束节点之前的人工节点
            HistoricTaskInstanceEntityImpl previousFinishedTask = (HistoricTaskInstanceEntityImpl) historyService.createHistoricTaskInstanceQuery()
                    .processInstanceId(procInstId).orderByHistoricTaskInstanceEndTime().desc().list().stream().findFirst().orElse(null);

            // No historic task means there is nothing to reopen; returning here leaves every table
            // untouched.
            if(null == previousFinishedTask){
                return false;
            }

            //4.恢复历史活动实例
            //4.1恢复结束节点之前人工节点对应的历史活动实例的结束标识时间（历史人工节点、历史人工节点对应的线、历史结束节点）
            //删除历史结束节点
            String hisActivityInstanceTableName = managementService.getTableName(HistoricActivityInstance.class);
            // Must run before the native queries below, which expect the end event row and its
            // trailing flow to be gone; the helper flushes so the database already reflects the
            // deletes.
            removeLastApproveHisActInstance(historyService, procInstId);

            //查询历史开始节点
            String sql = ("select * from " + hisActivityInstanceTableName + " where PROC_INST_ID_ = #{processInstanceId} and ACT_TYPE_ = #{actType} order by END_TIME_ desc");
            // Rows are sorted by END_TIME_ descending and get(0) takes the first, so at least one
            // start event row is required; only its activity id is used, for the root execution.
            HistoricActivityInstanceEntityImpl hisStart = (HistoricActivityInstanceEntityImpl) historyService.createNativeHistoricActivityInstanceQuery()
                    .sql(sql)
                    .parameter("processInstanceId",procInstId)
                    .parameter("actType", "startEvent").list().get(0);

            //根据act_hi_actinst表获取需要撤销的历史节点
            //原先的人工节点
            HistoricActivityInstanceEntityImpl historicActivityInstance = (HistoricActivityInstanceEntityImpl) historyService.createNativeHistoricActivityInstanceQuery()
                    .sql(sql)
                    .parameter("processInstanceId",procInstId)
                    .parameter("actType", "userTask").list().get(0);
            //向act_hi_actinst中重新插入一条新的人工节点
            HistoricActivityInstanceEntity hisEntity = new HistoricActivityInstanceEntityImpl();
            // The copy keeps the fields of the latest-ended user-task row, while end time,
            // duration and delete reason are cleared so it reads as running; the id is cleared so
            // the insert gives the row a new id.
            mapperFacade.map(historicActivityInstance, hisEntity);
            hisEntity.setEndTime(null);
            hisEntity.setDurationInMillis(null);
            hisEntity.setId(null);
            hisEntity.setDeleteReason(null);
            CommandContextUtil.getHistoricActivityInstanceEntityManager().delete(historicActivityInstance);
            // Flushing sends the delete to the database now, so the native query below no longer
            // returns the old user-task row, while the insert on the next line stays queued.
            CommandContextUtil.getDbSqlSession().flush();
            CommandContextUtil.getHistoricActivityInstanceEntityManager().insert(hisEntity);

            //获取历史结束节点之前的所有节点，挨个插入act_ru_actinst表，保持与act_hi_actinst数据一致
            String querySql = ("select * from " + hisActivityInstanceTableName + " where PROC_INST_ID_ = #{processInstanceId} and ACT_TYPE_ != #{actType}");
            // Reads every remaining history row except end events, after the deletions above; the
            // new user task row, inserted only at the end of the command, is added to them.
            List<HistoricActivityInstance> historicActivityInstanceList = historyService.createNativeHistoricActivityInstanceQuery()
                    .sql(querySql)
                    .parameter("processInstanceId",procInstId)
                    .parameter("actType", "endEvent").list();
            historicActivityInstanceList.add(hisEntity);

            //4.2插入一条原始流程实例数据到运行实例表（父运行实例 + 结束节点前的人工节点运行实例）
            for(int i=0; i<2; i++){
                // Pass 0 builds the root execution and reuses the instance id; pass 1 builds its
                // child and reuses the task's original execution id, so the restored task and
                // task-local variables point at it.
                ExecutionEntityImpl newExecution = new ExecutionEntityImpl();

                newExecution.setProcessDefinitionId(instance.getProcessDefinitionId());
                newExecution.setProcessInstanceId(instance.getId());
                newExecution.setActive(true);
                // 1 is Flowable's active suspension state, matching setActive(true).
                newExecution.setSuspensionState(1);
                newExecution.setTenantId(instance.getTenantId());
                newExecution.setStartTime(instance.getStartTime());
                newExecution.setCountEnabled(true);
                newExecution.setDeploymentId(instance.getDeploymentId());
                newExecution.setRootProcessInstanceId(procInstId);

                if(i==0){
                    newExecution.setId(instance.getId());
                    newExecution.setBusinessKey(instance.getBusinessKey());
                    newExecution.setRevision(1);
                    newExecution.setScope(true);
                    newExecution.setStartActivityId(hisStart.getActivityId());
                    // The root holds no task directly; the child gets a count of 1 for the single
                    // runtime task inserted in step 6.
                    newExecution.setTaskCount(0);
                }else{
                    newExecution.setId(previousFinishedTask.getExecutionId());//结束节点前的人工节点运行实例Id
                    newExecution.setRevision(2);
                    newExecution.setScope(false);
                    newExecution.setParentId(instance.getId());
                    newExecution.setTaskCount(1);
                    newExecution.setActivityId(hisEntity.getActivityId());//历史人工节点的活动Id
                }
                // Inserts are queued in the session and written when the command context flushes.
                CommandContextUtil.getExecutionEntityManager().insert(newExecution);
            }

            //恢复运行实例节点信息
            for(HistoricActivityInstance activityInstance : historicActivityInstanceList){

                // Orika copies each history row field by field into a runtime activity instance,
                // so the runtime table shows the same path as history, including the reopened user
                // task.
                ActivityInstanceEntityImpl impl = new ActivityInstanceEntityImpl();
                mapperFacade.map(activityInstance, impl);
                CommandContextUtil.getActivityInstanceEntityManager().insert(impl);

            }

            //4.3恢复结束节点前的人工节点为正在运行的任务节点
            previousFinishedTask.setEndTime(null);
            previousFinishedTask.setDurationInMillis(null);

            // The historic task keeps its id and start data but loses its end time and duration;
            // the false argument skips firing an update event.
            CommandContextUtil.getHistoricTaskService().updateHistoricTask(previousFinishedTask,false);

            //5.保存运行时任务信息（除任务办理人之外的身份链接）
            List<HistoricIdentityLinkEntity> lsProcessIdLink = CommandContextUtil.getHistoricIdentityLinkService()
                    .findHistoricIdentityLinksByProcessInstanceId(procInstId);

            // Task-scoped links of the reopened task; process-level links come from the query
            // above.
            List<HistoricIdentityLinkEntity> lsTaskIdLink = CommandContextUtil.getHistoricIdentityLinkService()
                    .findHistoricIdentityLinksByTaskId(previousFinishedTask.getId());

            List<HistoricIdentityLinkEntity> copyLs = new ArrayList<>();
            // count covers only the non-assignee task links, because it becomes the task's
            // identityLinkCount. Example: candidate user, candidate group and assignee on the task
            // plus one process-level link gives copyLs 3 entries and count 2.
            int count=0;
            for (HistoricIdentityLinkEntity historicIdentityLinkEntity : lsTaskIdLink) {
                // The assignee is skipped because it is set directly on the runtime task below.
                if(!historicIdentityLinkEntity.getType().equals("assignee")){
                    copyLs.add(historicIdentityLinkEntity);
                    count++;
                }

            }

            for (HistoricIdentityLinkEntity historicIdentityLinkEntity : lsProcessIdLink) {
                copyLs.add(historicIdentityLinkEntity);
            }

            //恢复结束节点前的人工节点的运行时任务信息
            TaskEntityImpl newTask = new TaskEntityImpl();
            // Reusing the historic task id keeps history, the comment lookup, identity links and
            // task-local variables tied to one id.
            newTask.setId(previousFinishedTask.getId());
            newTask.setRevision(1);
            newTask.setExecutionId(previousFinishedTask.getExecutionId());
            newTask.setProcessInstanceId(previousFinishedTask.getProcessInstanceId());
            newTask.setProcessDefinitionId(previousFinishedTask.getProcessDefinitionId());
            newTask.setName(previousFinishedTask.getName());
            newTask.setTaskDefinitionKey(previousFinishedTask.getTaskDefinitionKey());
            newTask.setClaimTime(previousFinishedTask.getClaimTime());
            newTask.setAssignee(previousFinishedTask.getAssignee());
            newTask.setPriority(previousFinishedTask.getPriority());
            newTask.setCreateTime(previousFinishedTask.getCreateTime());
            // Suspension state 1 marks the restored task active.
            newTask.setSuspensionState(1);
            newTask.setTenantId(instance.getTenantId());
            newTask.setCountEnabled(true);
            List<HistoricVariableInstance> historicVariableInstances = historyService.createHistoricVariableInstanceQuery()
                    .processInstanceId(procInstId).taskId(previousFinishedTask.getId())
                    .list();
            // Counted from the same task-scoped history query as the local variables restored below.
            newTask.setVariableCount((int) historicVariableInstances.stream()
                    .filter(v -> null != v.getValue() && !"FLOW_FILTER_KEY_HANDLE_TIME".equals(v.getVariableName()) && !"TASK_AUDIT_STATUS".equals(v.getVariableName()))
                    .count());
            newTask.setIdentityLinkCount(count);

            //6.插入运行时任务
            CommandContextUtil.getTaskService().insertTask(newTask, true);

            //7.恢复流程实例历史记录及任务意见状态
            instance.setEndTime(null);
            // Clearing end time, end activity, delete reason and duration makes the historic
            // instance read as running again; update queues the change in the session.
            instance.setEndActivityId(null);
            instance.setDeleteReason(null);
            instance.setDurationInMillis(null);
            CommandContextUtil.getDbSqlSession().update(instance);

            // A comment record must exist for this task id; it is reset to the running state with
            // state 1, no end time and an empty approval type, and takes the restored assignee.
            GbpmTbTaskComment taskComment = gbpmTbTaskCommentService.getTaskCommentByTaskId(newTask.getId());
            taskComment.setComment("流程复活");
            taskComment.setEndTime(null);
            taskComment.setApprovalType("");
            taskComment.setAssignee(newTask.getAssignee());
            taskComment.setTaskState(1);
            gbpmTbTaskCommentService.updateTaskComment(taskComment);

            //8.恢复运行时身份信息
            //8.1恢复运行时流程变量
            //过滤历史活动变量
            List<HistoricVariableInstance> processHistoricVariables = historyService.createHistoricVariableInstanceQuery()
                    .processInstanceId(instance.getProcessInstanceId())
                    .list();
            // Covers every historic variable of the instance; task-scoped ones are filtered out
            // here and restored in step 9.
            if(processHistoricVariables != null && processHistoricVariables.size() > 0){
                //插入运行时变量数数据
                for (Iterator<HistoricVariableInstance> iterator = processHistoricVariables.iterator(); iterator.hasNext();) {
                    HistoricVariableInstanceEntityImpl historicVariable = (HistoricVariableInstanceEntityImpl)iterator.next();
                    // A non-empty task id marks a task-local variable, which belongs to the child
                    // execution rather than the root.
                    if(!StringUtils.isEmpty(historicVariable.getTaskId())){
                        continue;
                    }
                    if(!allowToAdd(historicVariable, definition)) {
                        continue;
                    }
                    //流程变量赋值
                    VariableInstanceEntity variableInstanceEntity = new VariableInstanceEntityImpl();
                    // History ids are reused, so the runtime variable and its history row share
                    // one id.
                    variableInstanceEntity.setId(historicVariable.getId());
                    variableInstanceEntity.setType(historicVariable.getVariableType());
                    variableInstanceEntity.setName(historicVariable.getName());
                    // Process variables attach to the root execution, whose id equals the instance
                    // id from pass 0.
                    variableInstanceEntity.setExecutionId(procInstId);
                    variableInstanceEntity.setProcessInstanceId(procInstId);
                    variableInstanceEntity.setValue(historicVariable.getValue());
                    CommandContextUtil.getVariableService().insertVariableInstance(variableInstanceEntity);
                }
            }

            //8.2恢复运行时身份链接
            for (HistoricIdentityLinkEntity historicIdentityLinkEntity : copyLs) {
                // Each copied link becomes a runtime link: process-level links plus the task's
                // non-assignee links.
                IdentityLinkEntity identityLinkEntity = CommandContextUtil.getIdentityLinkService()
                        .createIdentityLinkFromHistoricIdentityLink(historicIdentityLinkEntity);
                CommandContextUtil.getIdentityLinkService().insertIdentityLink(identityLinkEntity);
            }

            //9.恢复本地变量
            //- 此处不对历史任务进行结束时间恢复，等到当前节点完成之后，自然会设置完成时间
            //过滤任务变量
            List<HistoricVariableInstance> taskHistoricVariables = historyService.createHistoricVariableInstanceQuery()
                    .processInstanceId(procInstId)
                    .taskId(previousFinishedTask.getId())
                    .list();
            // Only variables of the reopened task; they bind to the child execution and the
            // restored task.
            if(taskHistoricVariables != null && taskHistoricVariables.size() > 0){
                //插入运行实例变量
                for (Iterator<HistoricVariableInstance> iterator = taskHistoricVariables.iterator(); iterator.hasNext();) {
                    HistoricVariableInstanceEntityImpl historicVariable = (HistoricVariableInstanceEntityImpl)iterator.next();

                    // Uses the same filter as the variable count set on the task, so that count
                    // matches the variables inserted here.
                    if(!allowToAdd(historicVariable, definition)) {
                        continue;
                    }

                    VariableInstanceEntity variableInstanceEntity = new VariableInstanceEntityImpl();
                    variableInstanceEntity.setId(historicVariable.getId());
                    variableInstanceEntity.setType(historicVariable.getVariableType());
                    variableInstanceEntity.setName(historicVariable.getName());
                    variableInstanceEntity.setExecutionId(previousFinishedTask.getExecutionId());
                    variableInstanceEntity.setProcessInstanceId(procInstId);
                    variableInstanceEntity.setTaskId(newTask.getId());
                    variableInstanceEntity.setValue(historicVariable.getValue());
                    CommandContextUtil.getVariableService().insertVariableInstance(variableInstanceEntity);
                }
            }

        }
        // Reached only after every restore step has been queued.
        return true;
    }

    /**
     * Accepts a historic variable only when its value is non-null and its name is not in the
     * excluded list; a rejected variable also has its history row deleted. Example:
     * TASK_AUDIT_STATUS with any value gives result false, so it is dropped from history and not
     * restored. A null-valued variable reaches the delete call in the first branch and again in
     * the else branch.
     */
    private boolean allowToAdd(HistoricVariableInstanceEntityImpl historicVariable, ProcessDefinition definition) {
        if(null == historicVariable.getValue()){
            //防止出现value为空数据
            CommandContextUtil.getHistoricVariableService().deleteHistoricVariableInstance(historicVariable);
        }

        // The exclusion list is rebuilt on every call.
        List<String> notAllowToAddList = Lists.newArrayList();
        notAllowToAddList.add("FLOW_FILTER_KEY_HANDLE_TIME");
        notAllowToAddList.add("TASK_AUDIT_STATUS");

        boolean result = (null !=historicVariable.getValue()) && !notAllowToAddList.contains(historicVariable.getName());
        if(result) {
            return true;
        }else {
            CommandContextUtil.getHistoricVariableService().deleteHistoricVariableInstance(historicVariable);
            return false;
        }
    }

    /**
     * Deletes the latest-ended endEvent row of the instance, then deletes the newest remaining row
     * when it is a sequenceFlow, i.e. the flow that led into the end event. The table name is
     * written out here rather than looked up, and at least one endEvent row is required because
     * get(0) is used.
     */
    private void removeLastApproveHisActInstance(HistoryService historyService, String processInstanceId) {
        String sql = ("select * from act_hi_actinst where PROC_INST_ID_ = #{processInstanceId} and ACT_TYPE_ = #{actType} order by END_TIME_ desc");
        HistoricActivityInstance  historicActivityInstance = historyService.createNativeHistoricActivityInstanceQuery()
                .sql(sql)
                .parameter("processInstanceId",processInstanceId)
                .parameter("actType", "endEvent").list().get(0);
        // Deleting by id queues the removal in the session.
        CommandContextUtil.getHistoricActivityInstanceEntityManager().delete(historicActivityInstance.getId());
        // The flush makes the next native query stop returning the deleted end event row.
        CommandContextUtil.getDbSqlSession().flush();

        String sql2 = ("select * from act_hi_actinst where PROC_INST_ID_ = #{processInstanceId} order by END_TIME_ desc");

        List<HistoricActivityInstance> ls = historyService.createNativeHistoricActivityInstanceQuery()
                .sql(sql2)
                .parameter("processInstanceId",processInstanceId).list();
        // If nothing remains, no further row is removed.
        if(ls != null && ls.size() > 0){
            HistoricActivityInstance historicActivityInstance2 = ls.get(0);
            // Only a trailing sequence flow is removed; when the newest row is another type, such
            // as a user task, history is left as is.
            if("sequenceFlow".equals(historicActivityInstance2.getActivityType())){
                CommandContextUtil.getHistoricActivityInstanceEntityManager().delete(historicActivityInstance2.getId());
            }
        }
    }
}
