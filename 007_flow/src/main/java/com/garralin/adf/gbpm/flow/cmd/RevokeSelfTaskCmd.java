/*
 * Flowable command that lets a user pull back a task they have already completed. It checks the
 * historic task, its activity configuration, whether the process is still running and the state of
 * each follow-up task recorded with this task as parent. It then moves those follow-up activities
 * back to the task's own activity. After that it deletes their historic tasks, comments and the
 * activity records that came after the task.
 */
package com.garralin.adf.gbpm.flow.cmd;

import com.garralin.adf.gbpm.flow.config.SpringContextUtils;
import com.garralin.adf.gbpm.flow.entity.GbpmTbActivites;
import com.garralin.adf.gbpm.flow.entity.GbpmTbTaskComment;
import com.garralin.adf.gbpm.flow.service.IGbpmTbActivitesService;
import com.garralin.adf.gbpm.flow.service.IGbpmTbTaskCommentService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.HistoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.history.HistoricActivityInstance;
import org.flowable.engine.history.NativeHistoricActivityInstanceQuery;
import org.flowable.engine.impl.util.CommandContextUtil;
import org.flowable.engine.runtime.ChangeActivityStateBuilder;
import org.flowable.task.api.history.HistoricTaskInstance;
import org.flowable.task.api.history.HistoricTaskInstanceQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户自行撤回任务
 *
 */
public class RevokeSelfTaskCmd implements Command<Boolean>, Serializable {

	private static final long serialVersionUID = -8897693038085196743L;
	
	private final static Logger log = LoggerFactory.getLogger(RevokeSelfTaskCmd.class);

	/**
	 * Id of the finished task being revoked; also the parent id used to look up its follow-up
	 * comments.
	 */
	private String taskId;
	private String reason;
	/**
	 * Sets the highest follow-up task state that still allows a revoke: 2 when true, 1 when false.
	 */
	private boolean canReady;

	public RevokeSelfTaskCmd(String taskId, String reason, boolean canReady) {
		this.taskId = taskId;
		this.reason = reason;
		this.canReady = canReady;
	}

	/**
	 * Returns false for every refusal and logs the reason; a failure while revoking is logged and
	 * rethrown so the command rolls back; true only after the activity
	 * state has moved and the follow-up records are removed.
	 */
	@Transactional
	@Override
	public Boolean execute(CommandContext commandContext) {
		// The beans are fetched from the Spring context on each call rather than injected, so the
		// command only carries its constructor arguments.
		RuntimeService runtimeService = SpringContextUtils.getBean(RuntimeService.class);
		HistoryService historyService = SpringContextUtils.getBean(HistoryService.class);
		IGbpmTbActivitesService gbpmTbActivitesService = SpringContextUtils.getBean(IGbpmTbActivitesService.class);
		IGbpmTbTaskCommentService gbpmTbTaskCommentService = SpringContextUtils.getBean(IGbpmTbTaskCommentService.class);
		HistoricTaskInstance hti = historyService.createHistoricTaskInstanceQuery().taskId(taskId).singleResult();
		String self = "";
		if (hti == null) {
			log.error("任务不存在");
			return false;
		} else {
			// The previous assignee, later set as the appointedAssignee local variable on the
			// restored activity.
			self = hti.getAssignee();
			GbpmTbActivites activites = gbpmTbActivitesService.findActivityByParam(hti.getProcessDefinitionId(),
					hti.getTaskDefinitionKey());
			if (hti.getEndTime() == null) {
				log.error("任务未完成无法撤回");
				return false;
			} else if (activites.getMutiType() > 0) {
				log.error("多实例任务不能撤回");
				return false;
			} else {
				// A count of zero means the process instance is no longer running, so there is no
				// activity left to move back.
				if (runtimeService.createProcessInstanceQuery().processInstanceId(hti.getProcessInstanceId())
						.count() > 0) {
					List<GbpmTbTaskComment> nextTaskComments = gbpmTbTaskCommentService
							.getTaskCommentByParentTaskId(taskId);
					List<String> currentIds = new ArrayList<>();
					List<String> taskidList = new ArrayList<>();
					// Every follow-up task is checked before anything changes, and any one that is
					// too far along aborts the whole revoke with false. For example, state 3 is
					// refused when canReady is set, and state 2 is refused when it is not.
					if (nextTaskComments != null && nextTaskComments.size() > 0) {
						for (GbpmTbTaskComment next : nextTaskComments) {
							if (canReady) {
								if (next.getTaskState() > 2) {
									log.error("任务后续环节已处理已不能撤回");
									return false;
								}
							} else {
								if (next.getTaskState() > 1) {
									log.error("任务后续环节已处理已不能撤回");
									return false;
								}
							}
							currentIds.add(next.getTaskKey());
							taskidList.add(next.getTaskId());
						}
						try {
							String sql = "select * from act_hi_actinst where PROC_INST_ID_ = #{processInstanceId} order by END_TIME_ desc";
							// 执行查询
							List<HistoricActivityInstance> lsHisAct = historyService
									.createNativeHistoricActivityInstanceQuery().sql(sql)
									.parameter("processInstanceId", hti.getProcessInstanceId()).list();
							List<HistoricActivityInstance> delAct = new ArrayList<>();
							// Walks the history newest first and collects entries until it reaches
							// this task's own user-task record or a start event. For example, a
							// newest-first history of follow-up task, gateway, revoked task yields
							// the follow-up task and the gateway for deletion.
							for (HistoricActivityInstance historicActivityInstance : lsHisAct) {
								if ((historicActivityInstance.getActivityType().equals("userTask")
										&& historicActivityInstance.getActivityId()
												.equals(hti.getTaskDefinitionKey()))
										|| historicActivityInstance.getActivityType().equals("startEvent")) {

									break;
								} else {
									delAct.add(historicActivityInstance);
								}
							}
							GbpmTbTaskComment tbTaskComment = gbpmTbTaskCommentService
									.getTaskCommentByTaskId(taskId);
							// All follow-up activity ids collapse into the single activity of the
							// revoked task.
							ChangeActivityStateBuilder builder = runtimeService.createChangeActivityStateBuilder()
									.processInstanceId(hti.getProcessInstanceId())
									.moveActivityIdsToSingleActivityId(currentIds, hti.getTaskDefinitionKey());
							// Local variables on the re-created activity carry the original parent
							// task id and the former assignee.
							builder.localVariable(hti.getTaskDefinitionKey(), "parentTaskId", tbTaskComment.getParentTaskId());
							builder.localVariable(hti.getTaskDefinitionKey(), "appointedAssignee", self);

							// 更新撤回记录
							tbTaskComment.setApprovalType("revoke");
							tbTaskComment.setComment(reason);
							gbpmTbTaskCommentService.updateTaskComment(tbTaskComment);
							builder.changeState();

							// Cleanup runs only after changeState has returned: each follow-up
							// task's historic record and its comment are deleted.
							for (String tid : taskidList) {
								historyService.createHistoricTaskInstanceQuery().taskId(tid).delete();
								// 删除批注
								gbpmTbTaskCommentService.deleteCommentByTaskId(tid);
							}
							for (HistoricActivityInstance historicActivityInstance : delAct) {
								// The same id is removed through both the historic and the runtime
								// activity-instance managers of the current command context.
								CommandContextUtil.getHistoricActivityInstanceEntityManager().delete(historicActivityInstance.getId());
								CommandContextUtil.getActivityInstanceEntityManager().delete(historicActivityInstance.getId());
							}
							return true;
						} catch (Exception e) {
							log.error("撤回失败:"+e.getMessage());
							throw new FlowableException("撤回失败", e);
						}
					} else {
						log.error("该类任务不能撤回");
						return false;
					}
				} else {
					log.error("流程已结束，无法撤回");
					return false;
				}
			}
		}
	}
}
