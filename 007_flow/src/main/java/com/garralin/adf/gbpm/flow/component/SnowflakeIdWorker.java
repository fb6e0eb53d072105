package com.garralin.adf.gbpm.flow.component;

import cn.hutool.core.util.IdUtil;

/**
 * 雪花算法 ID 生成器：取 hutool 的全局雪花 ID（与其他模块相同），同一进程内单调递增。
 */
public class SnowflakeIdWorker {

    public Long nextId() {
        return IdUtil.getSnowflakeNextId();
    }
}
