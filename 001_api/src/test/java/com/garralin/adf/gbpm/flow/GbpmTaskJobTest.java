/*
 * Exercises task-level operations of gbpmTaskService and processService on published flows. It
 * covers starting, including the variants that set or complete the first task, to-do and done
 * lists, claiming, completing with comments and copies, delegating, transferring, sending back,
 * revoking and reminders. Each test starts instances through the helpers of GbpmTestBase and moves
 * tasks with the service under test. It then checks three stores: the engine's runtime and
 * history, the task comments kept by commentService, and the flow messages found through messages.
 * The assertions pin taskState 1 for an open task and 3 for a finished one, and approval types
 * such as agree, transfer, reject and revoke.
 */
package com.garralin.adf.gbpm.flow;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garralin.adf.gbpm.flow.constant.GbpmMessageType;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlow;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowMessage;
import com.garralin.adf.gbpm.flow.entity.GbpmTbTaskComment;
import com.garralin.adf.gbpm.flow.utils.MyPageData;
import com.garralin.adf.gbpm.flow.utils.MyPageParam;
import com.garralin.adf.gbpm.flow.vo.FlowTaskVo;
import com.garralin.adf.gbpm.flow.vo.MessageSearchVo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flowable.common.engine.api.FlowableException;
import org.flowable.engine.HistoryService;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.task.api.DelegationState;
import org.flowable.task.api.Task;
import org.flowable.task.api.history.HistoricTaskInstance;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Starting processes and working their tasks: lists, claim, complete, delegate, transfer, send back, revoke, messages. */
class GbpmTaskJobTest extends GbpmTestBase {

    /**
     * Queried directly to prove that a revoked follow-up task leaves no history behind.
     */
    @Autowired
    HistoryService historyService;

    /**
     * Finds flow messages of one instance, narrowed by recipient and message type; as the tests
     * use it, null for either leaves that filter off. Only the first page of ten is read, enough
     * for these small flows.
     */
    private List<GbpmTbFlowMessage> messages(ProcessInstance instance, String toUser, Integer type) {
        MessageSearchVo search = new MessageSearchVo();
        search.setProcInstId(instance.getId());
        search.setToUser(toUser);
        search.setMessageType(type);
        return gbpmTaskService.findPageMessageByParams(search, 1, 10, null).getRecords();
    }

    @Test
    void startsProcessOfPublishedFlowOnly() throws Exception {
        String key = newKey("start");
        // A flow that is designed but not published cannot be started, and the asserted error
        // message says so.
        GbpmTbFlow draft = design(LEAVE, key);
        assertThatThrownBy(() -> start(draft, "alice")).hasMessageContaining("没有找到对应流程信息或者流程没有发布");

        GbpmTbFlow flow = designAndPublish(LEAVE, newKey("start"));
        // The instance name and business key are built from the flow key, and alice is both the
        // starter and the assignee of apply, whose comment opens with state 1.
        ProcessInstance instance = start(flow, "alice");
        assertThat(instance.getName()).isEqualTo("title " + flow.getProcDefKey());
        assertThat(instance.getBusinessKey()).isEqualTo("biz-" + flow.getProcDefKey());
        assertThat(processService.isProcessInstanceStarter(instance.getId(), "alice")).isTrue();
        Task apply = activeTask(instance, "apply");
        assertThat(apply.getAssignee()).isEqualTo("alice");
        GbpmTbTaskComment comment = commentService.getTaskCommentByTaskId(apply.getId());
        assertThat(comment.getAssignee()).isEqualTo("alice");
        assertThat(comment.getTaskState()).isEqualTo(1);

        // The lower-level start methods take the process definition id of the main publication,
        // not the flow.
        String procDefId = flowService.getFlowPublishById(flow.getMainPublishId()).getProcDefId();
        // zed is put on the first task in place of the model's own assignee.
        ProcessInstance appointed = processService.startAndSetFirstAssignee("appointed", procDefId, "biz", "zed");
        assertThat(activeTask(appointed, "apply").getAssignee()).as("appointed over the model's assignee").isEqualTo("zed");
        // The first task is completed for alice at once, so the instance already waits at approve.
        ProcessInstance taken = processService.startAndTakeSingleTask("taken", procDefId, "biz", "alice", null);
        assertThat(activeTask(taken, "apply")).isNull();
        assertThat(activeTask(taken, "approve")).isNotNull();
    }

    @Test
    void listsClaimsAndCompletesTasksWithCommentsAndCopies() throws Exception {
        GbpmTbFlow flow = designAndPublish(LEAVE, newKey("todo"));
        String key = flow.getProcDefKey();
        ProcessInstance instance = start(flow, "alice");
        // After apply is done, approve waits in boss's to-do list, and only there.
        complete(activeTask(instance, "apply"), "alice");

        MyPageData<Task> todo = gbpmTaskService.getTaskListByUserName("boss", key, null, null, new MyPageParam(1, 10));
        assertThat(todo.getTotalCount()).isEqualTo(1L);
        Task approve = todo.getDataList().get(0);
        // The converted view carries the task key and the instance's initiator.
        assertThat(gbpmTaskService.convertToFlowTaskList(todo.getDataList())).extracting(FlowTaskVo::getTaskKey, FlowTaskVo::getProcessInstanceInitiator)
                .containsExactly(tuple("approve", "alice"));

        // The task is reloaded after boss claims it, because the claim changes the stored task;
        // deputy's claim then fails and the task drops out of deputy's to-do list.
        assertThat(gbpmTaskService.claimTask(approve, "boss").isSuccess()).isTrue();
        approve = gbpmTaskService.getRuntimeTask(approve.getId());
        assertThat(gbpmTaskService.claimTask(approve, "deputy").isSuccess()).as("claimed by another").isFalse();
        assertThat(gbpmTaskService.getTaskListByUserName("deputy", key, null, null, new MyPageParam(1, 10)).getTotalCount()).isZero();
        // The user argument is null, so the task's own assignee boss is recorded, as the done list
        // shows with approval type agree.
        gbpmTaskService.completeProcessActiveTask(approve, "fine", null, "Boss", "HQ", "agree", null, null);

        // The done list is filtered by the process name, which for this flow is Leave followed by
        // the key.
        MyPageData<HistoricTaskInstance> done = gbpmTaskService.getHistoricTaskInstanceFinishedList(null, "Leave " + key, null, null, new MyPageParam(1, 10), "boss");
        assertThat(done.getDataList()).extracting(HistoricTaskInstance::getTaskDefinitionKey).containsExactly("approve");
        assertThat(gbpmTaskService.convertHtiToFlowTaskList(done.getDataList())).extracting(FlowTaskVo::getExecutor, FlowTaskVo::getApprovalType)
                .containsExactly(tuple("boss", "agree"));

        // Comments come in task order: apply and approve closed with state 3 as agree, and the
        // open archive task with state 1 and an empty approval type.
        assertThat(processService.getFlowTaskCommentList(instance.getId()))
                .extracting(GbpmTbTaskComment::getTaskKey, GbpmTbTaskComment::getAssignee, GbpmTbTaskComment::getApprovalType, GbpmTbTaskComment::getTaskState)
                .containsExactly(tuple("apply", "alice", "agree", 3),
                        tuple("approve", "boss", "agree", 3),
                        tuple("archive", "alice", "", 1));
        // The approval is copied to the users its task names.
        assertThat(messages(instance, null, GbpmMessageType.cc)).extracting(GbpmTbFlowMessage::getToUser).containsExactlyInAnyOrder("cc1", "cc2");
    }

    @Test
    void delegatesAndTransfersTasks() throws Exception {
        GbpmTbFlow flow = designAndPublish(LEAVE, newKey("hand"));
        ProcessInstance first = start(flow, "alice");
        ProcessInstance second = start(flow, "alice");

        // Delegation makes clerk the assignee while alice stays owner, and adds an engine comment
        // of type delegate naming both users.
        Task delegated = activeTask(first, "apply");
        gbpmTaskService.delegateTask(delegated, "alice", "clerk");
        delegated = gbpmTaskService.getRuntimeTask(delegated.getId());
        assertThat(delegated.getAssignee()).isEqualTo("clerk");
        assertThat(delegated.getOwner()).isEqualTo("alice");
        assertThat(taskService.getTaskComments(delegated.getId(), "delegate")).extracting(c -> c.getFullMessage()).containsExactly("alice委托clerk");

        // Transfer also keeps alice as owner but is recorded in the task comment: delegateId holds
        // the previous user, assignee and assigneeName the new one, approval type transfer.
        Task transferred = activeTask(second, "apply");
        gbpmTaskService.transferTask(transferred, "alice", "Alice", "HQ", "bob", "Bob", "Branch");
        transferred = gbpmTaskService.getRuntimeTask(transferred.getId());
        assertThat(transferred.getAssignee()).isEqualTo("bob");
        assertThat(transferred.getOwner()).isEqualTo("alice");
        GbpmTbTaskComment comment = commentService.getTaskCommentByTaskId(transferred.getId());
        assertThat(comment).extracting("delegateId", "assignee", "assigneeName", "approvalType").containsExactly("alice", "bob", "Bob", "transfer");
    }

    @Test
    void completingADelegatedTaskResolvesItBackToItsOwner() throws Exception {
        ProcessInstance instance = start(designAndPublish(LEAVE, newKey("resolve")), "alice");
        Task apply = activeTask(instance, "apply");
        gbpmTaskService.delegateTask(apply, "alice", "carol");

        // Completing a delegated task does not advance the flow: the task goes back to its owner
        // alice as RESOLVED, while carol's variable is already set on the instance.
        gbpmTaskService.completeProcessActiveTask(gbpmTaskService.getRuntimeTask(apply.getId()), "done", "carol", "Carol", "HQ", "agree", new HashMap<>(Map.of("checked", true)), null);
        Task resolved = activeTask(instance, "apply");
        assertThat(resolved).extracting(Task::getAssignee, Task::getDelegationState).containsExactly("alice", DelegationState.RESOLVED);
        assertThat(runtimeService.getVariable(instance.getId(), "checked")).isEqualTo(true);
        // Only the owner's completion moves the instance on to approve.
        complete(resolved, "alice");
        assertThat(activeTask(instance, "approve")).isNotNull();
    }

    @Test
    void aCompletionTheEngineRefusesLeavesTheCommentOpen() throws Exception {
        // Uses the CHOICE flow of GbpmFlowDesignTest, whose first task is check.
        ProcessInstance instance = start(designAndPublish(GbpmFlowDesignTest.CHOICE, newKey("refused")), "alice");
        Task check = activeTask(instance, "check");

        // The gateway after "check" needs the variable days, which is not given.
        assertThatThrownBy(() -> complete(check, "alice")).hasCauseInstanceOf(FlowableException.class);
        // The engine's refusal arrives as the cause of the thrown exception, and check's comment
        // stays open with state 1 and no end time.
        assertThat(commentService.getTaskCommentByTaskId(check.getId())).extracting("taskState", "endTime").containsExactly(1, null);
    }

    @Test
    void sendsTaskBackToTheOneBefore() throws Exception {
        ProcessInstance instance = start(designAndPublish(LEAVE, newKey("back")), "alice");
        complete(activeTask(instance, "apply"), "alice");
        Task approve = activeTask(instance, "approve");

        // No target is given, so the task goes back to the one before it, apply.
        assertThat(gbpmTaskService.backTaskToTarget(approve.getId(), "boss", "Boss", "HQ", "missing papers", null, null, null).isSuccess()).isTrue();

        // approve is gone and a new apply task goes to alice; its comment points to approve as
        // parent, and approve's comment is closed as reject with the reason.
        assertThat(activeTask(instance, "approve")).isNull();
        Task again = activeTask(instance, "apply");
        assertThat(again.getAssignee()).isEqualTo("alice");
        assertThat(commentService.getTaskCommentByTaskId(again.getId()).getParentTaskId()).isEqualTo(approve.getId());
        assertThat(commentService.getTaskCommentByTaskId(approve.getId())).extracting("approvalType", "comment", "assignee", "taskState")
                .containsExactly("reject", "missing papers", "boss", 3);
    }

    @Test
    void revokesOwnCompletedTask() throws Exception {
        ProcessInstance instance = start(designAndPublish(LEAVE, newKey("revoke")), "alice");
        Task apply = activeTask(instance, "apply");
        complete(apply, "alice");
        Task approve = activeTask(instance, "approve");

        // alice revokes her finished apply while approve is still untouched.
        assertThat(gbpmTaskService.revokeSelfTask(apply.getId(), "too early", false).isSuccess()).isTrue();

        // Revoking removes approve from the runtime, from history and from the comments, reopens
        // apply for alice, and labels apply's comment revoke with the reason.
        assertThat(activeTask(instance, "approve")).isNull();
        assertThat(historyService.createHistoricTaskInstanceQuery().taskId(approve.getId()).count()).isZero();
        assertThat(commentService.getTaskCommentByTaskId(approve.getId())).isNull();
        assertThat(activeTask(instance, "apply").getAssignee()).isEqualTo("alice");
        assertThat(commentService.getTaskCommentByTaskId(apply.getId())).extracting("approvalType", "comment").containsExactly("revoke", "too early");
    }

    @Test
    void remindsAndKeepsMessages() throws Exception {
        ProcessInstance instance = start(designAndPublish(LEAVE, newKey("remind")), "alice");
        Task apply = activeTask(instance, "apply");

        // boss reminds the current assignee; the reminder is kept as a remind message to alice,
        // unread (0), with boss as its creator.
        assertThat(gbpmTaskService.remindTask(apply.getId(), "boss", null, "Hurry", "Please apply").isSuccess()).isTrue();
        List<GbpmTbFlowMessage> reminders = messages(instance, "alice", GbpmMessageType.remind);
        assertThat(reminders).extracting(GbpmTbFlowMessage::getMessageTitle, GbpmTbFlowMessage::getCreateUserId, GbpmTbFlowMessage::getReaded)
                .containsExactly(tuple("Hurry", "boss", 0));

        String messageId = reminders.get(0).getId();
        // Opening the detail marks the message read (1), and the list then shows it read too.
        assertThat(gbpmTaskService.getMessageDetail(messageId).getReaded()).isEqualTo(1);
        assertThat(messages(instance, "alice", null).get(0).getReaded()).as("read in the table too").isEqualTo(1);
        // After deletion alice has no messages left for the instance.
        gbpmTaskService.deleteMessage(messageId);
        assertThat(messages(instance, "alice", null)).isEmpty();

        // Once apply has no assignee there is nobody to remind, and the reminder fails.
        taskService.unclaim(apply.getId());
        assertThat(gbpmTaskService.remindTask(apply.getId(), "boss", null, "Hurry", "no one").isSuccess()).as("nobody to remind").isFalse();
    }
}
