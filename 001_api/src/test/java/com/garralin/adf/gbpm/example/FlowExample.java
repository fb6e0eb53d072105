package com.garralin.adf.gbpm.example;

import com.garralin.adf.dms.api.AdfApplication;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlow;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowGroup;
import com.garralin.adf.gbpm.flow.service.GbpmFlowService;
import com.garralin.adf.gbpm.flow.service.GbpmProcessService;
import com.garralin.adf.gbpm.flow.service.GbpmTaskService;
import com.garralin.adf.gbpm.flow.utils.MyPageData;
import com.garralin.adf.gbpm.flow.utils.MyPageParam;

import java.util.HashMap;

import org.flowable.engine.history.HistoricProcessInstance;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.task.api.Task;
import org.springframework.boot.Banner;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The workflow part as a caller uses it (README, "Workflow example"; run by scripts/flow-example.sh):
 * in the program's own context and on its database, it designs a flow group and a flow with one user
 * task, publishes it, starts a process, lists the assignee's task, completes it and shows that the
 * process has ended. Before publishing it tries once to start the flow, which the part refuses.
 * Keys are new on each run, so it can run again on the same database.
 */
public final class FlowExample {

    /** start → review (assigned to clerk) → end. */
    private static final String BPMN = """
            <definitions xmlns="http://www.omg.org/spec/BPMN/20100524/MODEL" xmlns:flowable="http://flowable.org/bpmn"
                         targetNamespace="http://example.adf">
              <process id="%1$s" name="Example %1$s" isExecutable="true">
                <startEvent id="start"/>
                <sequenceFlow id="f1" sourceRef="start" targetRef="review"/>
                <userTask id="review" name="Review" flowable:assignee="clerk"/>
                <sequenceFlow id="f2" sourceRef="review" targetRef="end"/>
                <endEvent id="end"/>
              </process>
            </definitions>
            """;

    public static void main(String[] args) throws Exception {
        ConfigurableApplicationContext context = new SpringApplicationBuilder(AdfApplication.class)
                .web(WebApplicationType.NONE).bannerMode(Banner.Mode.OFF)
                .properties("logging.level.root=ERROR", "mybatis-plus.global-config.banner=false").run(args);
        try {
            run(context.getBean(GbpmFlowService.class), context.getBean(GbpmProcessService.class), context.getBean(GbpmTaskService.class));
        } finally {
            context.close();
        }
        System.exit(0);
    }

    static void run(GbpmFlowService flows, GbpmProcessService processes, GbpmTaskService tasks) throws Exception {
        String key = "example_" + System.currentTimeMillis();

        GbpmTbFlowGroup group = flows.addGroup(new GbpmTbFlowGroup().setGroupName("Example group").setGroupCode("G_" + key).setShowOrder(1), "admin");
        print("group designed", group.getId() + " (code " + group.getGroupCode() + ")");
        GbpmTbFlow flow = flows.addFlow(new GbpmTbFlow().setProcDefKey(key).setProcDefName("Example flow")
                .setGroupId(group.getId()).setBpmnXml(BPMN.formatted(key)), "admin");
        print("flow designed", flow.getId() + " (process key " + key + ", status " + flow.getStatus() + ")");

        // The mistake: a flow that is not published yet can't start.
        try {
            processes.startByFlowId(flow.getId(), "Example request", "request-1", "alice", new HashMap<>());
            print("start before publishing", "started (not expected)");
        } catch (Exception refused) {
            print("start before publishing", "refused: " + refused.getMessage());
        }

        processes.publish(flow, "admin");
        flow = flows.findFlowById(flow.getId());
        print("flow published", "status " + flow.getStatus() + ", process definition " + flows.getFlowPublishById(flow.getMainPublishId()).getProcDefId());

        ProcessInstance process = processes.startByFlowId(flow.getId(), "Example request", "request-1", "alice", new HashMap<>());
        print("process started", process.getId() + " by alice");

        MyPageData<Task> todo = tasks.getTaskListByUserName("clerk", key, null, null, new MyPageParam(1, 10));
        print("clerk's tasks", String.valueOf(todo.getTotalCount()));
        Task task = todo.getDataList().get(0);
        print("  task", task.getId() + " \"" + task.getName() + "\", assignee " + task.getAssignee());

        tasks.completeProcessActiveTask(task, "looks good", "clerk", "Clerk", "Office", "agree", new HashMap<>(), null);
        print("task completed", "by clerk; clerk's tasks now "
                + tasks.getTaskListByUserName("clerk", key, null, null, new MyPageParam(1, 10)).getTotalCount());

        HistoricProcessInstance history = processes.getHistoricProcessInstance(process.getId());
        print("process ended", (processes.getProcessInstance(process.getId()) == null ? "yes" : "no") + ", at " + history.getEndTime());
    }

    private static void print(String step, String result) {
        System.out.printf("%-24s %s%n", step + ":", result);
    }
}
