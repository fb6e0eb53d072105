package com.garralin.adf.gbpm.flow.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowGroup;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * Mapper 接口
 * </p>
 *
 */
@Mapper
public interface GbpmTbFlowGroupMapper extends BaseMapper<GbpmTbFlowGroup> {

}
