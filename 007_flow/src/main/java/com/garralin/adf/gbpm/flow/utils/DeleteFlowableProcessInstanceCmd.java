/*
 * Flowable command that deletes a running process instance by id, records a reason, and optionally
 * cascades to its history. It does nothing by itself; the engine's command executor runs it and
 * passes in the CommandContext that execute reads its entity manager from.
 */
package com.garralin.adf.gbpm.flow.utils;

import java.io.Serializable;

import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.impl.util.CommandContextUtil;

/**
 * 删除运行中的流程实例；cascade 为 true 时连同其历史数据一并删除
 */
public class DeleteFlowableProcessInstanceCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;

    private final String processInstanceId;
    private final String deleteReason;
    private final boolean cascade;

    public DeleteFlowableProcessInstanceCmd(String processInstanceId, String deleteReason, boolean cascade) {
        this.processInstanceId = processInstanceId;
        this.deleteReason = deleteReason;
        this.cascade = cascade;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Hands all three fields unchanged to the execution entity manager of the current context;
        // the null return only satisfies Command<Void>.
        CommandContextUtil.getExecutionEntityManager(commandContext).deleteProcessInstance(processInstanceId, deleteReason, cascade);
        return null;
    }
}
