package com.garralin.adf.gbpm.flow.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.garralin.adf.gbpm.flow.entity.GbpmTbTaskComment;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 *  Mapper 接口
 * </p>
 *
 */
@Mapper
public interface GbpmTbTaskCommentMapper extends BaseMapper<GbpmTbTaskComment> {

}
