package com.garralin.adf.gbpm.flow.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowMessage;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 *  Mapper 接口
 * </p>
 *
 */
@Mapper
public interface GbpmTbFlowMessageMapper extends BaseMapper<GbpmTbFlowMessage> {

}
