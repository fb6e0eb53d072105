/*
 * Holds the shared string keys that name process and task variables, such as the initiator, the
 * parent task, the countersign counters and the engine's built-in nrOfInstances and assigneeList.
 * It also holds a date-time pattern, the design-status codes 0 and 1, and the variable keys for
 * the form URL and the dispatch type.
 */
package com.garralin.adf.gbpm.flow.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, so the class holds no instance state and callers reach its fields
 * through the class name.
 */
public class FlowConstant {

    /**
     * 流程实例中的所有任务的父任务ID变量（startTask/task）
     */
    public final static String PARENT_TASK_ID_VAR = "parentTaskId";
    /**
     * 流程实例的变量：启动人ID
     */
    public final static String PROC_INSTANCE_INITIATOR_VAR = "initiator";
    /**
     * 流程实例的变量：流程实例ID
     */
    public final static String PROC_INSTANCE_ID_VAR = "processInstanceId";
    /**
     * 任务的变量：用于记录多人会签任务的处理人（非会签任务没有此变量，即值为 NULL）
     */
    public final static String TASK_APPOINTED_ASSIGNEE_VAR = "appointedAssignee";
    /**
     * 任务的变量：操作类型
     */
    public final static String OPERATION_TYPE_VAR = "operationType";

    /**
     * 任务的变量： 驳回数量，在退回指定任务的过程中，记录会签任务中驳回的数量，以判断是否到达目标任务。
     */
    public final static String MULTI_REFUSE_COUNT_VAR = "multiRefuseCount";
    /**
     * 任务的变量： 同意数量，在进行会签签收的过程中，记录会签任务中同意签收的数量，以判断是否所有同意，及计入流程变量“通过率”。
     */
    public final static String MULTI_AGREE_COUNT_VAR = "multiAgreeCount";
    /**
     * 任务的变量： 弃权数量，在进行会签签收的过程中，记录会签任务中为约定选择签收的数量，以判断是否所有同意，及计入流程变量“通过率”。
     */
    public final static String MULTI_ABSTAIN_COUNT_VAR = "multiAbstainCount";
    /**
     * 任务的变量：被退回指定任务的【会签】任务起始节点
     */
    public final static String MULTI_SIGN_START_TASK_VAR = "multiSignStartTask";
    /**
     * 任务的变量：被退回指定任务的【会签】任务实例数量（内置变量：nrOfInstances，注意大小写）
     */
    public final static String MULTI_SIGN_NUM_OF_INSTANCES_VAR = "multiNumOfInstances";
    /**
     * 任务的变量：用于记录多人会签任务的所有实例总数(对于非会签任务其值为1)（内置变量：nrOfInstances，注意大小写）
     */
    public final static String NUMBER_OF_INSTANCES_VAR = "nrOfInstances";
    /**
     * 任务的变量： 流转指定方向的【会签】任务实例列表（内置变量：assigneeList,注意大小写）
     */
    public final static String MULTI_ASSIGNEE_LIST_VAR = "assigneeList";

    /**
     * 通用短时间格式
     */
    public static final String COMMON_SHORT_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * 流程定义设计状态
     */
    //未发布
    public final static int UNPUBLISHED = 0;
    //已发布
    public final static int PUBLISHED = 1;

    /**
     * Maps the design-status codes 0 and 1 to their Chinese display labels. The keys are autoboxed
     * Integer values, so a lookup must pass an Integer rather than a Long to match.
     */
    private static final Map<Object, String> DICT_MAP = new HashMap<>(2);
    static {
        DICT_MAP.put(0, "未发布");
        DICT_MAP.put(1, "已发布");
    }

    // 业务表单与系统表单rul字段变量key
    public static final String VAR_ID_FORMURL = "formUrl";
    // 任务下发类型字段变量key
    public static final String VAR_ID_SENDTYPE = "sendType";
}
