/*
 * MyBatis mapper for system log entries: primary-key operations, a filtered list query, a list of
 * the events present in the log, and removal of entries by date. The list query also takes a
 * keyword filter beside the event, date and ordering arguments its comment describes. selectEvents
 * returns each result row as a map keyed by column name.
 */
package com.garralin.adf.dms.config.dao;

import com.garralin.adf.dms.config.entity.SysLog;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

public interface SysLogDao {
    int deleteByPrimaryKey(Long id);

    int insert(SysLog log);

    int insertSelective(SysLog log);

    SysLog selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(SysLog log);

    int updateByPrimaryKey(SysLog log);

    /**
     * 查询日志列表（根据事件id和日期段查询，返回结果：指定日期内事件id为eventId的日志）
     * @param eventId 查询的事件id
     * @param startTime 起始时间（包含当天）
     * @param endTime 结束时间（包含当天）
     * @param orderDesc 是否倒序
     * @return
     */
    List<SysLog> select(@Param("eventId") Integer eventId, @Param("startTime") Date startTime, @Param("endTime") Date endTime, @Param("orderDesc") Boolean orderDesc, @Param("keyword") String keyword);

    /**
     * 查询日志表中出现的所有事件
     * @return
     */
    List<Map<String, String>> selectEvents();

    /**
     * 根据保留日期删除日志
     * @param maxSaveDate
     */
    int deleteByDate(Date maxSaveDate);

}
