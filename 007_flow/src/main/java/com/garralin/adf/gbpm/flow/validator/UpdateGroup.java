package com.garralin.adf.gbpm.flow.validator;

/**
 * 更新分组Group
 *
 */
public interface UpdateGroup {
}
