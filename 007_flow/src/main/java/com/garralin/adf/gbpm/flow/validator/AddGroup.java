package com.garralin.adf.gbpm.flow.validator;

/**
 * 保存分组Group
 *
 */
public interface AddGroup {
}
