/*
 * Defines boxed Integer codes for three notification kinds: carbon copy 1, reminder 2 and plain
 * notice 3.
 */
package com.garralin.adf.gbpm.flow.constant;

import java.io.Serializable;

public class GbpmMessageType implements Serializable {

    /**
     * 抄送通知
     */
    public final static Integer cc = 1;
    /**
     * 催办通知
     */
    public final static Integer remind = 2;
    /**
     * 通知
     */
    public final static Integer notice = 3;
}
