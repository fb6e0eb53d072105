/*
 * MyBatis-Plus mapper for GbpmTbFlow rows. BaseMapper supplies the standard CRUD, and two extra
 * queries return FlowAndGroupVo rows filtered by an example object and sorted by a caller-supplied
 * order string, either as a full list or as one page.
 */
package com.garralin.adf.gbpm.flow.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlow;
import com.garralin.adf.gbpm.flow.vo.FlowAndGroupVo;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * Mapper 接口
 * </p>
 *
 */
@Mapper
public interface GbpmTbFlowMapper extends BaseMapper<GbpmTbFlow> {

    /**
     * flowFilter and orderBy are the names the mapped statement uses to reach the arguments.
     */
    List<FlowAndGroupVo> getFlowListWithRelation(@Param("flowFilter") FlowAndGroupVo flowFilter,
                                                 @Param("orderBy") String orderBy);

    /**
     * Under MyBatis-Plus pagination, the Page argument carries the page number and size in, and
     * the returned Page holds that page's records and total.
     */
    Page<FlowAndGroupVo> getFlowPageWithRelation(Page<FlowAndGroupVo> pageData ,
                                                 @Param("flowFilter") FlowAndGroupVo flowFilter,
                                                 @Param("orderBy") String orderBy);

}
