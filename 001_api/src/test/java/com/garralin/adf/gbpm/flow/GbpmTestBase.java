/*
 * Base for Spring Boot integration tests of the workflow layer, run against the application's own
 * context and database. Subclasses design a flow from one of the two BPMN templates under a key
 * from newKey, publish it, start an instance, then find active tasks by definition key and
 * complete them. The calls must come in that order: start looks the flow up by id through
 * processService, so it needs a flow that has been designed and published first. Because every
 * test builds its flows under a random key and in a group of its own, tests do not interfere in
 * the shared database and need no cleanup.
 */
package com.garralin.adf.gbpm.flow;

import com.garralin.adf.dms.api.AdfApplication;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlow;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowGroup;
import com.garralin.adf.gbpm.flow.service.GbpmFlowService;
import com.garralin.adf.gbpm.flow.service.GbpmProcessService;
import com.garralin.adf.gbpm.flow.service.GbpmTaskService;
import com.garralin.adf.gbpm.flow.service.IGbpmTbTaskCommentService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.task.api.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The workflow part in the program's own context, on the program's database. Each test makes its
 * own small flows under a fresh process key.
 */
@SpringBootTest(classes = AdfApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class GbpmTestBase {

    /** apply (initiator) → approve (candidates boss, deputy; copied to cc1, cc2) → archive (initiator). */
    static final String LEAVE = """
            <definitions xmlns="http://www.omg.org/spec/BPMN/20100524/MODEL" xmlns:flowable="http://flowable.org/bpmn"
                         targetNamespace="http://test.adf">
              <process id="%1$s" name="Leave %1$s" isExecutable="true">
                <startEvent id="start"/>
                <sequenceFlow id="f1" sourceRef="start" targetRef="apply"/>
                <userTask id="apply" name="Apply" flowable:assignee="${initiator}"/>
                <sequenceFlow id="f2" sourceRef="apply" targetRef="approve"/>
                <userTask id="approve" name="Approve" flowable:candidateUsers="boss,deputy">
                  <extensionElements>
                    <flowable:copyItemList><flowable:copyItem id="user" type="cc1,cc2"/></flowable:copyItemList>
                  </extensionElements>
                </userTask>
                <sequenceFlow id="f3" sourceRef="approve" targetRef="archive"/>
                <userTask id="archive" name="Archive" flowable:assignee="${initiator}"/>
                <sequenceFlow id="f4" sourceRef="archive" targetRef="end"/>
                <endEvent id="end"/>
              </process>
            </definitions>
            """;

    /** start → apply → fork: (a1 → a2) | (inner fork: c1 | c2 → inner join) → join → final → end. */
    static final String PARALLEL = """
            <definitions xmlns="http://www.omg.org/spec/BPMN/20100524/MODEL" xmlns:flowable="http://flowable.org/bpmn"
                         targetNamespace="http://test.adf">
              <process id="%1$s" name="Parallel %1$s" isExecutable="true">
                <startEvent id="start"/>
                <sequenceFlow id="f1" sourceRef="start" targetRef="apply"/>
                <userTask id="apply" name="Apply" flowable:assignee="${initiator}"/>
                <sequenceFlow id="f2" sourceRef="apply" targetRef="Gateway_fork"/>
                <parallelGateway id="Gateway_fork"/>
                <sequenceFlow id="f3" sourceRef="Gateway_fork" targetRef="a1"/>
                <sequenceFlow id="f4" sourceRef="Gateway_fork" targetRef="Gateway_inner"/>
                <userTask id="a1" name="A1" flowable:assignee="ua"/>
                <sequenceFlow id="f5" sourceRef="a1" targetRef="a2"/>
                <userTask id="a2" name="A2" flowable:assignee="ua"/>
                <sequenceFlow id="f6" sourceRef="a2" targetRef="Gateway_join"/>
                <parallelGateway id="Gateway_inner"/>
                <sequenceFlow id="f7" sourceRef="Gateway_inner" targetRef="c1"/>
                <sequenceFlow id="f8" sourceRef="Gateway_inner" targetRef="c2"/>
                <userTask id="c1" name="C1" flowable:assignee="uc"/>
                <userTask id="c2" name="C2" flowable:assignee="uc"/>
                <sequenceFlow id="f9" sourceRef="c1" targetRef="Gateway_innerJoin"/>
                <sequenceFlow id="f10" sourceRef="c2" targetRef="Gateway_innerJoin"/>
                <parallelGateway id="Gateway_innerJoin"/>
                <sequenceFlow id="f11" sourceRef="Gateway_innerJoin" targetRef="Gateway_join"/>
                <parallelGateway id="Gateway_join"/>
                <sequenceFlow id="f12" sourceRef="Gateway_join" targetRef="final"/>
                <userTask id="final" name="Final" flowable:assignee="${initiator}"/>
                <sequenceFlow id="f13" sourceRef="final" targetRef="end"/>
                <endEvent id="end"/>
              </process>
            </definitions>
            """;

    /**
     * The program's services drive flows and tasks. Flowable's TaskService and RuntimeService are
     * injected next to them so tests can read the engine's state directly, without going through
     * the program's layer.
     */
    @Autowired
    GbpmFlowService flowService;
    @Autowired
    GbpmProcessService processService;
    @Autowired
    GbpmTaskService gbpmTaskService;
    @Autowired
    IGbpmTbTaskCommentService commentService;
    @Autowired
    TaskService taskService;
    @Autowired
    RuntimeService runtimeService;

    /**
     * The result is the prefix, an underscore and the first 8 hex characters of a random UUID, for
     * example "leave" + "_" + 8 hex characters. The key becomes the BPMN process id, so the prefix
     * must itself be valid in an XML id.
     */
    static String newKey(String prefix) {
        return prefix + "_" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** A flow of the given BPMN (its process id and name made from key by String.formatted) in a group of its own, not published. */
    GbpmTbFlow design(String bpmn, String key) {
        // Each call creates a new group whose name and code come from the key, so flows never
        // share a group. "admin" is the acting user for every setup call.
        GbpmTbFlowGroup group = flowService.addGroup(new GbpmTbFlowGroup().setGroupName("g " + key).setGroupCode("G" + key).setShowOrder(1), "admin");
        // formatted(key) fills every %1$s in the template. The process id inside the XML therefore
        // equals procDefKey, and the process name becomes "Leave <key>" or "Parallel <key>".
        GbpmTbFlow flow = new GbpmTbFlow().setProcDefKey(key).setProcDefName("flow " + key).setGroupId(group.getId()).setBpmnXml(bpmn.formatted(key));
        return flowService.addFlow(flow, "admin");
    }

    GbpmTbFlow designAndPublish(String bpmn, String key) throws Exception {
        GbpmTbFlow flow = design(bpmn, key);
        processService.publish(flow, "admin");
        // The flow is read again after publish so the caller gets the state that publish stored,
        // not the copy made at design time.
        return flowService.findFlowById(flow.getId());
    }

    ProcessInstance start(GbpmTbFlow flow, String initiator) throws Exception {
        // Passes a mutable empty map, so code further down may add variables to it.
        return start(flow, initiator, new HashMap<>());
    }

    ProcessInstance start(GbpmTbFlow flow, String initiator, Map<String, Object> variables) throws Exception {
        // Title and business key both come from the key: for key "k" the title is "title k" and
        // the business key is "biz-k". The templates assign the apply, archive and final tasks to
        // ${initiator}, so the started instance must carry that variable.
        return processService.startByFlowId(flow.getId(), "title " + flow.getProcDefKey(), "biz-" + flow.getProcDefKey(), initiator, variables);
    }

    Task activeTask(ProcessInstance instance, String taskKey) {
        // singleResult returns null when no task with that key is active, for example after it has
        // been completed. It throws if more than one task matches. In both templates each active
        // task has its own definition key, and in PARALLEL c1 and c2 run at the same time but are
        // still separate keys.
        return taskService.createTaskQuery().processInstanceId(instance.getId()).taskDefinitionKey(taskKey).singleResult();
    }

    /** Completes the task as the user with an agreeing comment. */
    void complete(Task task, String user) throws Exception {
        // The comment "ok" and the outcome "agree" are fixed. The user id also serves as the base
        // of the display name: "boss" gives "boss name". The variables map is empty and the last
        // argument is null.
        gbpmTaskService.completeProcessActiveTask(task, "ok", user, user + " name", "region", "agree", new HashMap<>(), null);
    }
}
