/*
 * Pins the rules behind completion, sending back, revoking and claiming. It covers multi-instance
 * signing with its vote counters and completion condition, the branch rules for sending back
 * within a parallel gateway, when a completed task may still be revoked, and who may claim. SIGN
 * is a BPMN definition given to the shared flow helpers together with a fresh key; the other flows
 * come from GbpmTestBase. Outcomes are checked through the error messages and success flags of
 * gbpmTaskService results, the engine's variables and active tasks, and counts of copy messages.
 */
package com.garralin.adf.gbpm.flow;

import static org.assertj.core.api.Assertions.assertThat;

import com.garralin.adf.gbpm.flow.constant.GbpmMessageType;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowMessage;
import com.garralin.adf.gbpm.flow.vo.MessageSearchVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.task.api.Task;
import org.junit.jupiter.api.Test;

/** The rules that completing, sending back and revoking rest on. */
class GbpmTaskRuleTest extends GbpmTestBase {

    /** start → sign (one per user of assigneeList, done at two agreements; copied to cc3) → after → end. */
    static final String SIGN = """
            <definitions xmlns="http://www.omg.org/spec/BPMN/20100524/MODEL" xmlns:flowable="http://flowable.org/bpmn"
                         targetNamespace="http://test.adf">
              <process id="%1$s" name="Sign %1$s" isExecutable="true">
                <startEvent id="start"/>
                <sequenceFlow id="f1" sourceRef="start" targetRef="sign"/>
                <userTask id="sign" name="Sign" flowable:assignee="${assignee}">
                  <extensionElements>
                    <flowable:copyItemList><flowable:copyItem id="user" type="cc3"/></flowable:copyItemList>
                  </extensionElements>
                  <multiInstanceLoopCharacteristics isSequential="false" flowable:collection="assigneeList" flowable:elementVariable="assignee">
                    <completionCondition>${multiAgreeCount >= 2}</completionCondition>
                  </multiInstanceLoopCharacteristics>
                </userTask>
                <sequenceFlow id="f2" sourceRef="sign" targetRef="after"/>
                <userTask id="after" name="After" flowable:assignee="${initiator}"/>
                <sequenceFlow id="f3" sourceRef="after" targetRef="end"/>
                <endEvent id="end"/>
              </process>
            </definitions>
            """;

    /**
     * Each parallel signing instance has its own assignee, so a query by assignee finds one user's
     * sign task; singleResult throws if a user holds more than one open task in the instance.
     */
    private Task signTaskOf(ProcessInstance instance, String user) {
        return taskService.createTaskQuery().processInstanceId(instance.getId()).taskAssignee(user).singleResult();
    }

    /**
     * Reads the total of the page query rather than the page itself, so every copy message of the
     * instance is counted.
     */
    private long copies(ProcessInstance instance) {
        MessageSearchVo search = new MessageSearchVo();
        search.setProcInstId(instance.getId());
        search.setMessageType(GbpmMessageType.cc);
        return gbpmTaskService.findPageMessageByParams(search, 1, 10, null).getTotal();
    }

    @Test
    void multiInstanceTaskCountsVotesAndEndsWhenItsConditionHolds() throws Exception {
        Map<String, Object> variables = new HashMap<>();
        // Three signers, one sign task each; the list is the collection the multi-instance step
        // reads.
        variables.put("assigneeList", new ArrayList<>(List.of("u1", "u2", "u3")));
        ProcessInstance instance = start(designAndPublish(SIGN, newKey("sign")), "alice", variables);
        // Sending back from a signing task is refused with a fixed message before any vote is
        // cast.
        assertThat(gbpmTaskService.backTaskToTarget(signTaskOf(instance, "u1").getId(), "u1", null, null, "back", null, null, null).getErrorMessage())
                .isEqualTo("会签环节无法回退！");

        // u1 refuses and u2 agrees: multiRefuseCount is 1 and multiAgreeCount is 1, short of the
        // condition's 2, so after is not reached, no copy is sent, and u1's comment is labelled
        // multi_refuse.
        gbpmTaskService.completeProcessActiveTask(signTaskOf(instance, "u1"), "no", "u1", null, null, "refuse", null, null);
        complete(signTaskOf(instance, "u2"), "u2");
        assertThat(runtimeService.getVariable(instance.getId(), "multiRefuseCount")).isEqualTo(1);
        assertThat(runtimeService.getVariable(instance.getId(), "multiAgreeCount")).isEqualTo(1);
        assertThat(activeTask(instance, "after")).isNull();
        assertThat(copies(instance)).as("not copied before the signing is done").isZero();
        assertThat(commentService.getTaskCommentByTaskId(historyTaskOf(instance, "u1")).getApprovalType()).isEqualTo("multi_refuse");

        // u3's agreement brings multiAgreeCount to 2, the condition holds, signing ends, after
        // goes to the initiator alice, and exactly one copy is sent at that point.
        complete(signTaskOf(instance, "u3"), "u3");
        assertThat(runtimeService.getVariable(instance.getId(), "multiAgreeCount")).isEqualTo(2);
        assertThat(activeTask(instance, "after").getAssignee()).isEqualTo("alice");
        assertThat(copies(instance)).isEqualTo(1);
    }

    @Test
    void multiInstanceTaskWithoutConditionEndsWhenAllAreDone() throws Exception {
        Map<String, Object> variables = new HashMap<>();
        variables.put("assigneeList", new ArrayList<>(List.of("u1", "u2")));
        // Without the completion condition the engine waits for every signer.
        String bpmn = SIGN.replace("<completionCondition>${multiAgreeCount >= 2}</completionCondition>", "");
        ProcessInstance instance = start(designAndPublish(bpmn, newKey("signall")), "alice", variables);

        // After one of two signers nothing moves on; after the second, after is active and the
        // single copy is sent.
        complete(signTaskOf(instance, "u1"), "u1");
        assertThat(activeTask(instance, "after")).isNull();
        complete(signTaskOf(instance, "u2"), "u2");
        assertThat(activeTask(instance, "after").getAssignee()).isEqualTo("alice");
        assertThat(copies(instance)).isEqualTo(1);
    }

    /**
     * u1's sign task is no longer in the runtime, so its task id is taken from the activity
     * history; orElseThrow fails the test if the user has no activity.
     */
    private String historyTaskOf(ProcessInstance instance, String user) {
        return processService.getHistoricActivityInstanceList(instance.getId()).stream()
                .filter(a -> user.equals(a.getAssignee())).findFirst().orElseThrow().getTaskId();
    }

    @Test
    void sendingBackStaysInsideItsBranchOfAParallelGateway() throws Exception {
        // As these steps use the PARALLEL flow, apply is followed by two branches, a1 then a2 for
        // ua and c1 then c2 for uc, which meet before final.
        ProcessInstance instance = start(designAndPublish(PARALLEL, newKey("branch")), "alice");
        complete(activeTask(instance, "apply"), "alice");
        Task a1 = activeTask(instance, "a1");
        Task c1 = activeTask(instance, "c1");

        // a1 is the first task of its branch, and going back from it by default is refused because
        // the task before it lies outside the gateway.
        assertThat(gbpmTaskService.backTaskToTarget(a1.getId(), "ua", null, null, "back", null, null, null).getErrorMessage())
                .isEqualTo("无法从网关内节点退回到网关外节点!");
        // Targeting a1 from c1 is refused with one message and targeting c2 from c1 with another,
        // so only the previous task within the same branch is allowed.
        assertThat(gbpmTaskService.backTaskToTarget(c1.getId(), "uc", null, null, "back", "a1", null, null).getErrorMessage())
                .isEqualTo("不同网关之间无法退回!");
        assertThat(gbpmTaskService.backTaskToTarget(c1.getId(), "uc", null, null, "back", "c2", null, null).getErrorMessage())
                .isEqualTo("不能跨分支退回");

        complete(a1, "ua");
        Task a2 = activeTask(instance, "a2");
        // Within one branch sending back works: a2 returns to a1, which must be done again before
        // a2.
        assertThat(gbpmTaskService.backTaskToTarget(a2.getId(), "ua", null, null, "back", null, null, null).isSuccess()).isTrue();
        assertThat(activeTask(instance, "a2")).isNull();
        complete(activeTask(instance, "a1"), "ua");
        complete(activeTask(instance, "a2"), "ua");
        // Only when both branches are finished does final start.
        complete(c1, "uc");
        complete(activeTask(instance, "c2"), "uc");

        Task last = activeTask(instance, "final");
        // From final, outside the gateway, a task inside it cannot be the target.
        assertThat(gbpmTaskService.backTaskToTarget(last.getId(), "alice", null, null, "back", "a2", null, null).getErrorMessage())
                .isEqualTo("无法从网关外节点退回到网关内节点!");
    }

    @Test
    void revokeIsRefusedOnceTheNextTaskIsHandled() throws Exception {
        ProcessInstance instance = start(designAndPublish(LEAVE, newKey("norevoke")), "alice");
        Task apply = activeTask(instance, "apply");
        complete(apply, "alice");
        Task approve = activeTask(instance, "approve");
        // approve has not been completed, so there is nothing of it to revoke.
        assertThat(gbpmTaskService.revokeSelfTask(approve.getId(), "unfinished", false).isSuccess()).isFalse();

        // Once boss completes approve, alice can no longer revoke apply, and archive stays active.
        complete(approve, "boss");
        assertThat(gbpmTaskService.revokeSelfTask(apply.getId(), "late", false).isSuccess()).isFalse();
        assertThat(activeTask(instance, "archive")).isNotNull();

        // boss can still revoke approve while archive is untouched; archive is removed and approve
        // returns to boss.
        assertThat(gbpmTaskService.revokeSelfTask(approve.getId(), "boss takes it back", false).isSuccess()).isTrue();
        assertThat(activeTask(instance, "archive")).isNull();
        assertThat(activeTask(instance, "approve").getAssignee()).isEqualTo("boss");
    }

    @Test
    void onlyCandidatesMayClaim() throws Exception {
        ProcessInstance instance = start(designAndPublish(LEAVE, newKey("claim")), "alice");
        complete(activeTask(instance, "apply"), "alice");
        Task approve = activeTask(instance, "approve");

        // mallory is neither assignee nor candidate and is refused; deputy may claim and becomes
        // the assignee, after which boss's attempt fails while deputy holds the task.
        assertThat(gbpmTaskService.verifyAssigneeOrCandidateAndClaim(approve, "mallory").isSuccess()).isFalse();
        assertThat(gbpmTaskService.verifyAssigneeOrCandidateAndClaim(approve, "deputy").isSuccess()).isTrue();
        assertThat(activeTask(instance, "approve").getAssignee()).isEqualTo("deputy");
        assertThat(gbpmTaskService.verifyAssigneeOrCandidateAndClaim(activeTask(instance, "approve"), "boss").isSuccess()).isFalse();
    }
}
