package com.garralin.adf.dms.charts.check;

import static org.assertj.core.api.Assertions.assertThat;

import cn.hutool.core.date.DateUtil;

import org.junit.jupiter.api.Test;

/**
 * BuildApp runs in this module's build on its compiled classes, so the build time that the chart
 * licence check counts from is the time of this build.
 */
class BuildTimeTest {

    @Test
    void buildTimeIsSetByThisBuild() {
        long hours = (System.currentTimeMillis() - DateUtil.parse(BuildTime.BUILD_TIME).getTime()) / 3_600_000L;
        assertThat(hours).isBetween(0L, 24L);
    }
}
