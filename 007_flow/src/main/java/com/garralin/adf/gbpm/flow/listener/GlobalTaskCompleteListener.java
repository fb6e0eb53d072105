/*
 * Sends carbon-copy notices when a user task finishes. On each task-completed engine event it
 * loads the task's BPMN user task. For a multi-instance task it first evaluates the loop's
 * completion condition and stops unless this completion ends the loop. It then reads the task's
 * copyItem extension elements and collects recipient user ids, either listed directly or supplied
 * by pluggable CarbonCopyUser classes. It stores one cc message per distinct user through the flow
 * message service, taking the title, business key and starter from the process instance.
 */
package com.garralin.adf.gbpm.flow.listener;

import com.garralin.adf.gbpm.flow.constant.GbpmMessageType;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowMessage;
import com.garralin.adf.gbpm.flow.service.CarbonCopyUser;
import com.garralin.adf.gbpm.flow.service.GbpmFlowService;
import com.garralin.adf.gbpm.flow.service.IGbpmTbFlowMessageService;
import com.garralin.adf.gbpm.flow.service.IGbpmTbTaskCommentService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.MultiInstanceLoopCharacteristics;
import org.flowable.bpmn.model.UserTask;
import org.flowable.common.engine.api.delegate.event.FlowableEngineEntityEvent;
import org.flowable.common.engine.impl.de.odysseus.el.ExpressionFactoryImpl;
import org.flowable.common.engine.impl.de.odysseus.el.util.SimpleContext;
import org.flowable.common.engine.impl.javax.el.ValueExpression;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.engine.delegate.event.AbstractFlowableEngineEventListener;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.task.service.impl.persistence.entity.TaskEntity;
import org.springframework.beans.factory.annotation.Autowired;

public class GlobalTaskCompleteListener extends AbstractFlowableEngineEventListener
{
    @Autowired
    TaskService taskService;
	@Autowired
	RuntimeService runtimeService;
	@Autowired
	GbpmFlowService gbpmFlowService;
	@Autowired
	IGbpmTbFlowMessageService gbpmTbFlowMessageService;
	@Autowired
	IGbpmTbTaskCommentService gbpmTbTaskCommentService;

    @Override
    protected void taskCompleted(FlowableEngineEntityEvent event) {
        TaskEntity taskEntity = (TaskEntity) event.getEntity();
        BpmnModel bpm = gbpmFlowService.getBpmnModelByProcDefId(taskEntity.getProcessDefinitionId());
		FlowElement fe = gbpmFlowService.getFlowElement(bpm,taskEntity.getTaskDefinitionKey());
		// Only user tasks are handled; any other element kind, or a null lookup result, fails the
		// instanceof test and the event is ignored.
		if(fe instanceof UserTask)
		{
			UserTask ut = (UserTask)fe;
			// For multi-instance tasks, cc messages go out once, when the completion condition is
			// met, not after each instance.
			if(ut.hasMultiInstanceLoopCharacteristics())
			{
				//多实例
				MultiInstanceLoopCharacteristics milc = ut.getLoopCharacteristics();
				//退出表达式
				String condition = milc.getCompletionCondition();
				if(StringUtils.isBlank(condition))
				{
					// Without a completion condition the loop ends when every instance is done.
					condition = "${nrOfCompletedInstances >= nrOfInstances}";
				}
				//表达式变量map
				Map<String, Object> varMapData =taskEntity.getVariables();
				// The condition is evaluated by a standalone EL factory against a context built
				// from the task's variables, so it can only see variables visible from this task.
				ExpressionFactoryImpl impl = new ExpressionFactoryImpl();
				SimpleContext context = new SimpleContext();
				for (Iterator<String> iterator = varMapData.keySet().iterator(); iterator.hasNext();) {
					String k = iterator.next();
					// Null-valued variables are not bound, because their class is needed to build
					// the value expression.
					if (varMapData.get(k) != null) {
						Object vie = varMapData.get(k);
						//目前完成 数量 加1
						if("nrOfCompletedInstances".equals(k))
						{
							// The stored count is treated as not yet including this completion, so
							// it is raised by one. With nrOfInstances 3 and nrOfCompletedInstances
							// 2, the default condition evaluates 3 >= 3 and copies are sent; a
							// stored 1 gives 2 >= 3 and the method returns. The cast requires the
							// variable to hold an Integer.
							Integer v = (Integer)vie;
							v = v+1;
							context.setVariable(k, impl.createValueExpression(v, v.getClass()));
						}
						else
						{
							context.setVariable(k, impl.createValueExpression(vie, vie.getClass()));
						}
					}
				}
				// The condition is evaluated as a Boolean; false returns before any copy item is
				// read or any message is built.
				ValueExpression e = impl.createValueExpression(context, condition, Boolean.class);
				Boolean c = (Boolean) e.getValue(context);
				if(!c)
				{
					return;
				}
			}
            Map<String, List<ExtensionElement>> map = gbpmFlowService.getExtensionElements(taskEntity.getProcessDefinitionId(), taskEntity.getTaskDefinitionKey());
            // The copy list comes from the task's extension elements nested as
            // copyItemList/copyItem; a null or empty list means no copies are sent.
            List<ExtensionElement> ls =gbpmFlowService.getMyExtensionElementList(map,"copyItemList","copyItem");
            if(ls!=null && ls.size()>0)
            {
                // Keys and values are both the user id, so the map works as a set and a user named
                // by several items gets only one message.
                Map<String,String> mapUser = new HashMap<String, String>();
                for(ExtensionElement ee : ls)
                {
                    // The attribute named id selects the item kind ("class" or "user") and the
                    // attribute named type holds its payload. Items with an empty payload or any
                    // other kind are skipped.
                    String type = ee.getAttributes().get("id").get(0).getValue();
                    String value = ee.getAttributes().get("type").get(0).getValue();
                    if(StringUtils.isNotEmpty(value))
                    {
                        if("class".equals(type)){
                            try {
                                // The payload is a class name loaded by reflection and
                                // instantiated through its no-argument constructor. It must
                                // implement CarbonCopyUser, which returns the user ids for the
                                // completed task.
                                Class<?> myClass = Class.forName(value);
                                CarbonCopyUser instance = (CarbonCopyUser)myClass.newInstance();
                                Collection<String>  ccLs=instance.getCarbonCopyUserList(taskEntity);
                                ccLs.stream().forEach(uid->{
                                    mapUser.put(uid,uid);
                                });
                            } catch (ClassNotFoundException e) {
                                // Class loading and instantiation failures are printed, that item
                                // is skipped, and the remaining items are still processed.
                                e.printStackTrace();
                            } catch (InstantiationException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                        }
                        else if("user".equals(type))
                        {
                            //支持逗号分隔的多个用户
                            String ccArr[] = value.split(",");
                            // Each piece is used unchanged, so "a,b" gives users a and b, while
                            // "a, b" keeps the leading space in " b".
                            for(String uid:ccArr){
                                mapUser.put(uid,uid);
                            }
                        }
                    }
                }
                // When no user was collected, no process instance query runs and no message is
                // stored.
                if(mapUser.size()>0)
                {
                    // The process instance is fetched once and supplies the definition key, name,
                    // business key and starter for every message.
                    ProcessInstance pi = runtimeService.createProcessInstanceQuery().processInstanceId(taskEntity.getProcessInstanceId()).singleResult();
                    DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    for(String uid : mapUser.keySet())
                    {
                        GbpmTbFlowMessage flowMessage = new GbpmTbFlowMessage();
                        // The assignee and task fields describe the completed task, while toUser
                        // is the copy recipient.
                        flowMessage.setTaskAssignee(taskEntity.getAssignee());
                        flowMessage.setTaskId(taskEntity.getId());
                        flowMessage.setTaskDefKey(taskEntity.getTaskDefinitionKey());
                        flowMessage.setTaskName(taskEntity.getName());

                        flowMessage.setProcDefId(taskEntity.getProcessDefinitionId());
                        flowMessage.setProcInstId(taskEntity.getProcessInstanceId());
                        flowMessage.setProcDefKey(pi.getProcessDefinitionKey());
                        flowMessage.setProcDefName(pi.getProcessDefinitionName());
                        flowMessage.setMessageType(GbpmMessageType.cc);
                        flowMessage.setToUser(uid);
                        flowMessage.setProcTitle(pi.getName());
                        flowMessage.setBusinessKey(pi.getBusinessKey());
                        //消息内容
                        String msgTitle = "["+pi.getName()+"]:环节["+ taskEntity.getName()+"]已完成";
                        // The content is the title followed by CRLF-separated lines for the task
                        // start (its creation time), the end (the time the listener runs) and,
                        // only if set, the due date.
                        String msgCont = msgTitle+"\r\n"+"任务开始时间："+dateFormat.format(taskEntity.getCreateTime());
                        //结束时间
                        msgCont += "\r\n"+"任务结束时间："+dateFormat.format(new Date());
                        if(taskEntity.getDueDate()!=null)
                        {
                            //到期时间
                            msgCont += "\r\n任务到期时间:"+dateFormat.format(taskEntity.getDueDate());
                        }
                        flowMessage.setMessageTitle(msgTitle);
                        flowMessage.setMessageContent(msgCont);
                        flowMessage.setProcInstStarter(pi.getStartUserId());
                        // Each recipient gets its own stored message.
                        gbpmTbFlowMessageService.addNew(flowMessage);
                    }
                }
            }
		}
    }
}
