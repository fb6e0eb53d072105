/*
 * MyBatis-Plus mapper for GbpmTbFlowPublish rows, adding one query that lists a flow's publish
 * records as FlowPublishVo.
 */
package com.garralin.adf.gbpm.flow.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowPublish;
import com.garralin.adf.gbpm.flow.vo.FlowPublishVo;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * <p>
 *  Mapper 接口
 * </p>
 *
 */
@Mapper
public interface GbpmTbFlowPublishMapper extends BaseMapper<GbpmTbFlowPublish> {
    /**
     * The flow id is bound as flowId; a flow with no publish records yields an empty list.
     */
    List<FlowPublishVo> getAllPublishByFlowId(@Param("flowId") String flowId);
}
