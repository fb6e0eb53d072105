/*
 * Exercises the process-level operations of processService against the flow engine. Each test
 * designs and publishes a flow through the helpers of GbpmTestBase and starts instances. It then
 * suspends, activates, stops, deletes, lists history or revives a finished instance, and checks
 * the engine's runtime and history together with the task comments kept by commentService. Each
 * test creates its own flow with a key from newKey. The process states read through stateOf are
 * pinned by the assertions: 1 while running, 2 while suspended and 3 once ended.
 */
package com.garralin.adf.gbpm.flow;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garralin.adf.gbpm.flow.entity.GbpmTbFlow;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowPublish;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowVar;
import com.garralin.adf.gbpm.flow.entity.GbpmTbTaskComment;
import com.garralin.adf.gbpm.flow.service.IGbpmTbFlowVarService;
import com.garralin.adf.gbpm.flow.utils.MyPageData;
import com.garralin.adf.gbpm.flow.utils.MyPageParam;
import com.garralin.adf.gbpm.flow.vo.ProcessInfoVo;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flowable.common.engine.api.FlowableException;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.task.api.Task;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Suspending, activating, stopping and deleting processes, their history, and taking back a finished one. */
class GbpmProcessJobTest extends GbpmTestBase {

    /**
     * Used only by the first test, to declare process variables on a flow before it is published.
     */
    @Autowired
    IGbpmTbFlowVarService flowVarService;

    /**
     * Reads the state through the same conversion the history list uses. The instance is looked up
     * in history, which still holds it after it has left the runtime, and is wrapped in a
     * one-element list whose only converted entry gives the state.
     */
    private Integer stateOf(ProcessInstance instance) {
        return processService.convertToProcessInfoList(List.of(processService.getHistoricProcessInstance(instance.getId()))).get(0).getProcessState();
    }

    @Test
    void startKeepsTheCallersValuesOfDeclaredVariables() throws Exception {
        // Only designed, not yet published, so that variables can be declared before publishing.
        GbpmTbFlow flow = design(LEAVE, newKey("startvars"));
        for (String name : List.of("days", "reason")) {
            // Declares days and reason as variables of the flow, each with type 1 as given.
            flowVarService.saveNew(new GbpmTbFlowVar().setFlowId(flow.getId()).setVariableName(name).setShowName(name).setVariableType(1), "admin");
        }
        processService.publish(flow, "admin");

        // The caller passes a value for days and a forged initiator; the HashMap copy makes the
        // map mutable, which Map.of alone is not.
        ProcessInstance instance = start(flowService.findFlowById(flow.getId()), "alice", new HashMap<>(Map.of("days", 5, "initiator", "mallory")));
        // Traces the merge: days keeps the caller's 5, reason is declared but not given so it is
        // present with null, and initiator is the starting user alice, not the caller's mallory.
        assertThat(runtimeService.getVariables(instance.getId())).containsEntry("days", 5).containsEntry("reason", null).containsEntry("initiator", "alice");
    }

    @Test
    void suspendsAndActivatesInstancesAndPublications() throws Exception {
        GbpmTbFlow flow = designAndPublish(LEAVE, newKey("suspend"));
        ProcessInstance instance = start(flow, "alice");

        // Suspending sets the state to 2, and the engine then refuses to complete the instance's
        // task even when called directly through taskService.
        processService.suspendProcessByInstId(instance.getId());
        assertThat(stateOf(instance)).isEqualTo(2);
        Task apply = activeTask(instance, "apply");
        assertThatThrownBy(() -> taskService.complete(apply.getId())).isInstanceOf(FlowableException.class);
        processService.activateProcessByInstId(instance.getId());
        assertThat(stateOf(instance)).isEqualTo(1);

        // Suspends the flow's main publication rather than one instance: activeStatus becomes 2
        // and no new instance can start until activation restores 1.
        GbpmTbFlowPublish publish = flowService.getFlowPublishById(flow.getMainPublishId());
        processService.suspendFlowEntryPublish(publish);
        assertThat(flowService.getFlowPublishById(publish.getId()).getActiveStatus()).isEqualTo(2);
        assertThatThrownBy(() -> start(flow, "alice")).isInstanceOf(FlowableException.class);
        processService.activateFlowEntryPublish(publish);
        assertThat(flowService.getFlowPublishById(publish.getId()).getActiveStatus()).isEqualTo(1);
        assertThat(start(flow, "alice").getId()).isNotBlank();
    }

    @Test
    void stopsAndDeletesInstances() throws Exception {
        GbpmTbFlow flow = designAndPublish(LEAVE, newKey("stop"));
        // Stopped while its first task, apply, is still open.
        ProcessInstance stopped = start(flow, "alice");
        Task apply = activeTask(stopped, "apply");

        // Stopping removes the instance from the runtime and ends it in history with state 3; the
        // open apply comment is closed with approval type stop, the reason, and the stopping user
        // as assignee.
        assertThat(processService.stopProcessInstance(stopped.getId(), "admin", "cancelled").isSuccess()).isTrue();
        assertThat(processService.getProcessInstance(stopped.getId())).isNull();
        assertThat(stateOf(stopped)).isEqualTo(3);
        assertThat(commentService.getTaskCommentByTaskId(apply.getId())).extracting("approvalType", "comment", "assignee", "taskState")
                .containsExactly("stop", "cancelled", "admin", 3);
        // A second stop of the ended instance reports failure instead of throwing.
        assertThat(processService.stopProcessInstance(stopped.getId(), "admin", "again").isSuccess()).isFalse();

        ProcessInstance deleted = start(flow, "alice");
        // Unlike stopping, deleting leaves no runtime instance, no history entry and no task
        // comments.
        processService.deleteProcessInstance(deleted.getId(), "by mistake");
        assertThat(processService.getProcessInstance(deleted.getId())).isNull();
        assertThat(processService.getHistoricProcessInstance(deleted.getId())).isNull();
        assertThat(processService.getFlowTaskCommentList(deleted.getId())).isEmpty();
    }

    @Test
    void listsHistoryOfInstances() throws Exception {
        GbpmTbFlow flow = designAndPublish(LEAVE, newKey("history"));
        String key = flow.getProcDefKey();
        ProcessInstance running = start(flow, "alice");
        // bob's instance is driven through all three tasks to its end, while alice's stays at
        // apply.
        ProcessInstance finished = start(flow, "bob");
        for (String taskKey : List.of("apply", "approve", "archive")) {
            complete(activeTask(finished, taskKey), "bob");
        }
        // Both instances were started today, so today as both ends of the date range takes in
        // both.
        String today = LocalDate.now().toString();

        // With the flow key and today's range, both instances come back: the running one with
        // state 1 and the finished one with state 3.
        MyPageData<ProcessInfoVo> all = processService.findPageProcessInfoByParams(null, key, null, null, today, today, new MyPageParam(1, 10), false);
        assertThat(all.getTotalCount()).isEqualTo(2L);
        assertThat(all.getDataList()).extracting(ProcessInfoVo::getProcessInstanceId, ProcessInfoVo::getProcessState)
                .containsExactlyInAnyOrder(tuple(running.getId(), 1), tuple(finished.getId(), 3));
        // With the starter set to bob and no dates, only bob's instance is listed.
        assertThat(processService.findPageProcessInfoByParams(null, key, null, "bob", null, null, new MyPageParam(1, 10), true).getDataList())
                .extracting(ProcessInfoVo::getStartUserId).containsExactly("bob");
        // The finished instance's activity history holds its start and end events as well as each
        // user task.
        assertThat(processService.getHistoricActivityInstanceList(finished.getId())).extracting(a -> a.getActivityId())
                .contains("start", "apply", "approve", "archive", "end");
        // For the running instance only apply is unfinished.
        assertThat(processService.getHistoricUnfinishedInstanceList(running.getId())).extracting(a -> a.getActivityId()).containsExactly("apply");
    }

    @Test
    void takesBackAFinishedProcessToItsLastTask() throws Exception {
        ProcessInstance instance = start(designAndPublish(LEAVE, newKey("callback")), "alice");
        for (String taskKey : List.of("apply", "approve", "archive")) {
            // Completing archive ends the instance, so it leaves the runtime.
            complete(activeTask(instance, taskKey), "alice");
        }
        assertThat(processService.getProcessInstance(instance.getId())).isNull();

        // Reviving clears the end time in history and makes the last task, archive, active again
        // with its previous assignee alice.
        assertThat(processService.finishedProcessCallBack(instance.getId(), "alice", "reopen", null)).isTrue();

        assertThat(processService.getHistoricProcessInstance(instance.getId()).getEndTime()).isNull();
        Task archive = activeTask(instance, "archive");
        assertThat(archive.getAssignee()).isEqualTo("alice");
        GbpmTbTaskComment comment = commentService.getTaskCommentByTaskId(archive.getId());
        // A new comment is opened for the revived task with state 1, no end time and the fixed
        // revival text.
        assertThat(comment).extracting("comment", "taskState", "endTime").containsExactly("流程复活", 1, null);

        // Completing archive again ends the instance once more, now with an end time.
        complete(archive, "alice");
        assertThat(processService.getProcessInstance(instance.getId())).isNull();
        assertThat(processService.getHistoricProcessInstance(instance.getId()).getEndTime()).isNotNull();
        // An id made unknown by replacing its hyphens yields false rather than an exception.
        assertThat(processService.finishedProcessCallBack(instance.getId().replace('-', 'x'), "alice", "unknown", null)).isFalse();
    }
}
