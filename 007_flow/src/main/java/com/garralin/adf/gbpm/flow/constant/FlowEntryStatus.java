/*
 * Defines the three lifecycle codes of a flow definition and checks whether an incoming value is
 * one of them.
 */
package com.garralin.adf.gbpm.flow.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * 流程定义状态
 */
public final class FlowEntryStatus {

    //未发布
    public final static int UNPUBLISHED = 0;
    //已发布
    public final static int PUBLISHED = 1;
    //已挂起
    public final static int PENDING = 2;

    private static final Map<Object, String> DICT_MAP = new HashMap<>(2);
    static {
        DICT_MAP.put(0, "未发布");
        DICT_MAP.put(1, "已发布");
        DICT_MAP.put(2, "已挂起");
    }

    public static boolean isValid(Integer val) {
        // Null gives false before any lookup; otherwise 2 matches a key and 3 does not.
        return val != null && DICT_MAP.containsKey(val);
    }


    private FlowEntryStatus() {
    }
}
