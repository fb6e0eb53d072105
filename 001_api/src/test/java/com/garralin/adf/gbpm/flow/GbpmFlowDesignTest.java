/*
 * Tests the flow design service in the Spring context of GbpmTestBase, using that base's services,
 * BPMN templates and helpers. Groups and flows are created, filtered, updated and removed;
 * publishing turns a flow into an engine process definition plus one activity row per user task;
 * and publications are deleted under a main-version rule. The BPMN helpers are checked on CHOICE,
 * which is parsed in memory and never published. Every test takes a fresh key from newKey, so runs
 * never clash on codes or process keys in the shared database.
 */
package com.garralin.adf.gbpm.flow;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.garralin.adf.gbpm.flow.dto.FlowGroupDto;
import com.garralin.adf.gbpm.flow.entity.GbpmTbActivites;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlow;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowGroup;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowVar;
import com.garralin.adf.gbpm.flow.service.IGbpmTbFlowVarService;
import com.garralin.adf.gbpm.flow.utils.ResponseResult;
import com.garralin.adf.gbpm.flow.vo.FlowAndGroupVo;
import com.garralin.adf.gbpm.flow.vo.TaskInfoVo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.UserTask;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Designing flows and groups, publishing and deleting publications, and the model they rest on. */
class GbpmFlowDesignTest extends GbpmTestBase {

    /** start → check → exclusive gateway: days &gt; 3 → long, default → short. */
    static final String CHOICE = """
            <definitions xmlns="http://www.omg.org/spec/BPMN/20100524/MODEL" xmlns:flowable="http://flowable.org/bpmn"
                         targetNamespace="http://test.adf">
              <process id="%s" name="Choice" isExecutable="true">
                <startEvent id="start"/>
                <sequenceFlow id="f1" sourceRef="start" targetRef="check"/>
                <userTask id="check" name="Check"/>
                <sequenceFlow id="f2" sourceRef="check" targetRef="choice"/>
                <exclusiveGateway id="choice" default="toShort"/>
                <sequenceFlow id="toLong" sourceRef="choice" targetRef="long">
                  <conditionExpression xsi:type="tFormalExpression" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"><![CDATA[${days > 3}]]></conditionExpression>
                </sequenceFlow>
                <sequenceFlow id="toShort" sourceRef="choice" targetRef="short"/>
                <userTask id="long" name="Long"/>
                <userTask id="short" name="Short"/>
                <sequenceFlow id="f3" sourceRef="long" targetRef="end"/>
                <sequenceFlow id="f4" sourceRef="short" targetRef="end"/>
                <endEvent id="end"/>
              </process>
            </definitions>
            """;

    /**
     * Used to attach variables to a flow before it is published or looked up.
     */
    @Autowired
    IGbpmTbFlowVarService flowVarService;

    @Test
    void designsFlowsAndGroups() {
        String key = newKey("design");
        GbpmTbFlowGroup group = flowService.addGroup(new GbpmTbFlowGroup().setGroupName("Office " + key).setGroupCode("OF" + key).setShowOrder(3), "admin");
        // Group ids carry the prefix FG:, and flow ids below carry FD:.
        assertThat(group.getId()).startsWith("FG:");
        assertThat(flowService.isExistSameGroupCode("OF" + key, null)).isTrue();
        // The second argument excludes that id, so a group's own code is not counted as a
        // duplicate while the group itself is edited.
        assertThat(flowService.isExistSameGroupCode("OF" + key, group.getId())).isFalse();

        GbpmTbFlowGroup renamed = new GbpmTbFlowGroup().setId(group.getId()).setGroupName("Office 2 " + key).setGroupCode("OF" + key).setShowOrder(3);
        // updateGroup returns true only when the code changes; the name change is still stored, as
        // the lookup after the recode shows.
        assertThat(flowService.updateGroup(group, renamed, "admin")).as("code unchanged").isFalse();
        // Only id and code are set here, and the name from the previous update survives, so unset
        // fields do not overwrite stored ones.
        GbpmTbFlowGroup recoded = new GbpmTbFlowGroup().setId(group.getId()).setGroupCode("OX" + key);
        assertThat(flowService.updateGroup(group, recoded, "admin")).as("code changed").isTrue();
        assertThat(flowService.getFlowGroupByGroupCode("OX" + key).getGroupName()).isEqualTo("Office 2 " + key);

        FlowGroupDto groupFilter = new FlowGroupDto();
        groupFilter.setGroupCode("OX" + key);
        assertThat(flowService.getFlowGroupPage(groupFilter, 1, 10, null).getRecords()).extracting(GbpmTbFlowGroup::getId).containsExactly(group.getId());

        GbpmTbFlow flow = flowService.addFlow(new GbpmTbFlow().setProcDefKey(key).setProcDefName("Leave " + key)
                .setGroupId(group.getId()).setBpmnXml(LEAVE.formatted(key)), "designer");
        assertThat(flow.getId()).startsWith("FD:");
        // A newly designed flow has status 0; publishing sets it to 1.
        assertThat(flow.getStatus()).isZero();
        assertThat(flowService.existOneByProcDefKey(key)).isTrue();

        GbpmTbFlow edited = new GbpmTbFlow().setId(flow.getId()).setProcDefName("Leave 2 " + key);
        assertThat(flowService.updateFlow(flow, edited, "editor")).isTrue();
        GbpmTbFlow stored = flowService.findFlowById(flow.getId());
        assertThat(stored.getProcDefName()).isEqualTo("Leave 2 " + key);
        // The creating user is kept from addFlow, while the updating user comes from updateFlow.
        assertThat(stored.getCreateUserId()).isEqualTo("designer");
        assertThat(stored.getUpdateUserId()).isEqualTo("editor");

        FlowAndGroupVo query = new FlowAndGroupVo();
        query.setGroupName("Office 2 " + key);
        // The relation page joins each flow to its group, so filtering by group name returns the
        // flow together with its group code.
        List<FlowAndGroupVo> page = flowService.getFlowPageWithRelation(query, 1, 10, "proc_def_name desc").getRecords();
        assertThat(page).extracting(FlowAndGroupVo::getId, FlowAndGroupVo::getGroupCode).containsExactly(tuple(flow.getId(), "OX" + key));

        // The flow is removed before its group.
        assertThat(flowService.removeFlow(flow.getId())).isTrue();
        assertThat(flowService.findFlowById(flow.getId())).isNull();
        assertThat(flowService.removeGroup(group.getId())).isTrue();
        assertThat(flowService.getFlowGroupById(group.getId())).isNull();
    }

    @Test
    void publishesFlowAndDeletesThePublication() throws Exception {
        String key = newKey("publish");
        GbpmTbFlow flow = design(LEAVE, key);
        // The variable is registered before publishing, so the publication passes it on to the
        // instances checked below.
        flowVarService.saveNew(new GbpmTbFlowVar().setFlowId(flow.getId()).setVariableName("days").setShowName("Days").setVariableType(1), "admin");

        processService.publish(flow, "admin");
        GbpmTbFlow published = flowService.findFlowById(flow.getId());
        assertThat(published.getStatus()).isEqualTo(1);
        var publish = flowService.getFlowPublishById(published.getMainPublishId());
        // The first publication is the main version, marked 1.
        assertThat(publish.getMainVersion()).isEqualTo(1);
        assertThat(flowService.getProcessDefinitionById(publish.getProcDefId()).getKey()).isEqualTo(key);
        // One activity row per user task of LEAVE, in the order asserted.
        assertThat(processService.findActivitesByProcDefId(publish.getProcDefId())).extracting(GbpmTbActivites::getActivityDefKey)
                .containsExactly("apply", "approve", "archive");
        assertThat(flowService.viewProcessBpmn(publish.getProcDefId())).contains("copyItemList");
        // The flow's variables are handed to each instance of the publication.
        var instance = start(published, "alice");
        assertThat(runtimeService.hasVariable(instance.getId(), "days")).isTrue();

        processService.publish(published, "admin");
        // The entries read publishVersion/mainVersion, newest first: the second publication gets
        // version 2 but is not main, and the first stays main.
        assertThat(flowService.getFlowPublishList(flow.getId())).extracting(p -> p.getPublishVersion() + "/" + p.getMainVersion())
                .containsExactly("2/0", "1/1");
        // The main publication cannot be deleted while another publication of the flow still
        // exists.
        assertThat(flowService.deleteFlowPublish(publish.getId()).isSuccess()).as("main version while another remains").isFalse();

        // Index 0 is the newest publication, by the order shown above.
        String second = flowService.getFlowPublishList(flow.getId()).get(0).getId();
        String secondDefinition = flowService.getFlowPublishById(second).getProcDefId();
        assertThat(flowService.deleteFlowPublish(second).isSuccess()).isTrue();
        // Deleting a publication also removes its engine process definition and its activity rows.
        assertThat(flowService.getProcessDefinitionById(secondDefinition)).isNull();
        assertThat(processService.findActivitesByProcDefId(secondDefinition)).isEmpty();

        // The last publication goes with its instances, and the flow is unpublished again.
        assertThat(flowService.deleteFlowPublish(publish.getId()).isSuccess()).isTrue();
        // Deleting the last publication removes its instances, down to the history record.
        assertThat(processService.getHistoricProcessInstance(instance.getId())).isNull();
        GbpmTbFlow unpublished = flowService.findFlowById(flow.getId());
        assertThat(unpublished.getStatus()).isZero();
        assertThat(unpublished.getMainPublishId()).isNull();
    }

    @Test
    void findsFlowVariablesByTheirIds() {
        GbpmTbFlow flow = design(LEAVE, newKey("varids"));
        GbpmTbFlowVar days = flowVarService.saveNew(new GbpmTbFlowVar().setFlowId(flow.getId()).setVariableName("days").setShowName("Days").setVariableType(1), "admin");

        // Only variable ids match; a flow id given in the same set finds nothing.
        assertThat(flowService.getFlowVarInList(Set.of(days.getId()))).extracting(GbpmTbFlowVar::getVariableName).containsExactly("days");
        assertThat(flowService.getFlowVarInList(Set.of(flow.getId()))).as("a flow id is no variable id").isEmpty();
    }

    @Test
    void activityRowsGiveEachTaskItsBranchAndGateways() throws Exception {
        GbpmTbFlow flow = designAndPublish(PARALLEL, newKey("layout"));
        // The activity rows belong to the process definition of the flow's main publication.
        String procDefId = flowService.getFlowPublishById(flow.getMainPublishId()).getProcDefId();
        Map<String, GbpmTbActivites> rows = processService.findActivitesByProcDefId(procDefId).stream()
                .collect(Collectors.toMap(GbpmTbActivites::getActivityDefKey, Function.identity()));

        // gatewayAct is 1 for tasks that sit between gateways and 0 elsewhere, and the link and
        // gateway fields are empty strings rather than null outside any gateway.
        assertThat(rows.get("apply")).extracting("gatewayAct", "linkNo", "beforeGateway").containsExactly(0, "", "");
        // linkNo is the fork's id plus the branch number: a1 sits on branch 01 of Gateway_fork.
        assertThat(rows.get("a1")).extracting("gatewayAct", "linkNo", "beforeGateway", "afterGateway")
                .containsExactly(1, "Gateway_fork_01", "Gateway_fork", "Gateway_join");
        assertThat(rows.get("a2").getLinkNo()).isEqualTo("Gateway_fork_01");
        // Nested gateways extend the number: c1 is branch 01 of Gateway_inner, which lies on
        // branch 02 of the outer fork, giving Gateway_fork_02_01.
        assertThat(rows.get("c1")).extracting("gatewayAct", "linkNo", "beforeGateway", "afterGateway")
                .containsExactly(1, "Gateway_fork_02_01", "Gateway_inner", "Gateway_innerJoin");
        assertThat(rows.get("c2").getLinkNo()).isEqualTo("Gateway_fork_02_02");
        // final comes after the join, so it belongs to no branch.
        assertThat(rows.get("final")).extracting("gatewayAct", "linkNo", "afterGateway").containsExactly(0, "", "");
    }

    @Test
    void modelNavigationFollowsConditionsAndDefaults() throws Exception {
        // The BPMN is only parsed into a model, never deployed, so no publication is involved.
        BpmnModel model = flowService.convertToBpmnModel(CHOICE.formatted("choice"));
        FlowElement check = flowService.getFlowElement(model, "check");

        // With days = 5 the condition days > 3 holds and toLong is taken; with days = 1 the
        // default flow, toShort, is taken.
        assertThat(flowService.getMatchNextElements(check, Map.of("days", 5))).extracting(FlowElement::getId).containsExactly("long");
        assertThat(flowService.getMatchNextElements(check, Map.of("days", 1))).extracting(FlowElement::getId).containsExactly("short");
        // Walking back from short crosses the gateway and stops at the nearest user task, check.
        assertThat(flowService.iteratorFindParentUserTasks(flowService.getFlowElement(model, "short"), new ArrayList<>()))
                .extracting(UserTask::getId).containsExactly("check");
        // The map is keyed by user task id, so start, end and the gateway are left out.
        assertThat(flowService.getAllUserTask(model)).containsOnlyKeys("check", "long", "short");

        ResponseResult<TaskInfoVo> first = flowService.verifyAndGetInitialTaskInfo(new GbpmTbFlow().setBpmnXml(CHOICE.formatted("choice")));
        // The initial task is the first user task after the start event.
        assertThat(first.getData().getTaskKey()).isEqualTo("check");
        // Removing both the start event and its outgoing flow leaves no start, so the check fails
        // instead of returning a task.
        String noStart = CHOICE.formatted("nostart").replace("<startEvent id=\"start\"/>", "").replace("<sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"check\"/>", "");
        assertThat(flowService.verifyAndGetInitialTaskInfo(new GbpmTbFlow().setBpmnXml(noStart)).isSuccess()).isFalse();
    }
}
