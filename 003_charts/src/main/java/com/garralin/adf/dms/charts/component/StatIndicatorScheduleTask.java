/*
 * Builds and refreshes statistics tables from SQL-defined indicators and runs those refreshes on
 * schedules. createStatTable derives a table schema from the indicator's query, and excuteStat
 * copies the query's rows into that table inside one transaction. addScheduleTask registers
 * excuteStat on a shared thread pool at a daily, weekly, monthly or interval cadence. Schedules
 * are kept in a map keyed by indicator id, and the cancel flag in each entry stops an in-progress
 * copy and further runs. Monthly runs reschedule themselves one at a time.
 */
package com.garralin.adf.dms.charts.component;

import cn.hutool.core.date.CalendarUtil;
import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;

import com.garralin.adf.dms.charts.dto.StatDataTypeEnum;
import com.garralin.adf.dms.charts.dto.StatIndicatorDTO;
import com.garralin.adf.dms.charts.dto.StatScheduleDTO;
import com.garralin.adf.dms.charts.dto.StatTimeUnitEnum;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.IField;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * 定时统计任务组件
 */
@Component
public class StatIndicatorScheduleTask
{
    private final static Logger log = LoggerFactory.getLogger(StatIndicatorScheduleTask.class);

    @Resource
    private GeoDatabaseService geoDatabaseService;

    // 创建一个定时任务执行器
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(5);
    // 存储运行中的任务信息（包含 Future 和取消标志）
    private final Map<String, RunningScheduler> tasks = new ConcurrentHashMap<>();

    /**
     * Holds one entry per scheduled indicator: future cancels the pending run, and canceled is
     * volatile because cancelScheduleTask sets it on the caller's thread while excuteStat reads it
     * on a pool thread between rows. Every indicator shares the same five-thread pool.
     */
    static class RunningScheduler
    {
        public ScheduledFuture<?> future;
        public volatile boolean canceled = false;
    }

    /**
     * 打开业务库工作空间
     */
    public IFeatureWorkspace openStatWorkspace()
    {
        // Each call opens a new connection under the fixed key "key", and every caller in this
        // class closes it in finally.
        return geoDatabaseService.openGeoWorkspace("key");
    }

    /**
     * 创建统计表
     */
    public boolean createStatTable(StatIndicatorDTO indicatorDTO)
    {
        return createStatTable(indicatorDTO, true);
    }

    /**
     * With cancelSchedule true, any registered schedule for the indicator is cancelled before the
     * table is dropped. excuteStat passes false so that auto-creating a missing table keeps the
     * schedule that called it. Exceptions, including failed Assert checks, propagate to the
     * caller, while the cursor and both workspaces are closed in finally. Returns true when
     * createTable yields a table.
     */
    private boolean createStatTable(StatIndicatorDTO indicatorDTO, boolean cancelSchedule)
    {
        if(StatDataTypeEnum.SQLQuery.getValue() != indicatorDTO.getDataType())
        {
            throw new RuntimeException("只支持SQL统计");
        }

        IFeatureWorkspace statWorkspace = null;
        IFeatureWorkspace dataWorkspace = null;
        ICursor cursor = null;

        try
        {
            statWorkspace = openStatWorkspace();
            Assert.notNull(statWorkspace, "业务库连接失败");

            DataSourceDTO dataSourceDTO =  geoDatabaseService.getDatabaseDetail(indicatorDTO.getDsKey());
            dataWorkspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
            Assert.notNull(dataWorkspace, "数据源连接失败！");

            // Wrapping the query with an always-false condition returns its column metadata
            // without fetching rows, so the indicator SQL must be usable as a derived table.
            String sql = String.format("select * from (%s) temp___ where 1=2",indicatorDTO.getDataSql());
            cursor = dataWorkspace.excuteQuerySql(sql);

            //统计表的字段名称设置成业务数据库原始字段名称，更方便管理
            List<IField> fields = new ArrayList<>();
            for(IField fld : cursor.getFields())
            {
                IField newField = fld.clone();
                // Setting each physical name to the source column name lets excuteStat copy values
                // by name from query rows into stat rows.
                newField.setPhysicalName(fld.getName());
                fields.add(newField);
            }

            //新建统计表及对应任务
            StatScheduleDTO statScheduleDTO = indicatorDTO.getStatSchedule();

            //1. 清除缓存的调度计划
            if (cancelSchedule && tasks.containsKey(indicatorDTO.getId())) {
                cancelScheduleTask(indicatorDTO.getId());
            }

            //2. 如果数据表存在先删除掉再创建
            ITable statTable = statWorkspace.openTable(statScheduleDTO.getStatTableName());
            // An existing table with this name is dropped together with its data, so the recreated
            // table always starts empty.
            if(statTable != null) {
                statTable.delete();
            }

            statTable = statWorkspace.createTable(statScheduleDTO.getStatTableName(), new Fields(fields));
            return statTable != null;
        }
        finally
        {
            if(cursor != null) {
                cursor.release();
            }
            if(statWorkspace != null) {
                statWorkspace.close();
            }
            if(dataWorkspace != null) {
                dataWorkspace.close();
            }
        }
    }

    /**
     * 删除统计数据表
     * @param statTableName
     */
    public void deleteStatTable(String statTableName)
    {
        // Assert throws before the try if the workspace cannot be opened; once it is open, a
        // failed open or delete of the table is only logged and the workspace is still closed.
        IFeatureWorkspace statWorkspace = openStatWorkspace();
        Assert.notNull(statWorkspace, "业务库连接失败");

        try
        {
            //缓存的统计表如果存在则清除
            ITable table = statWorkspace.openTable(statTableName);

            if (table != null) {
                table.delete();
            }
        }catch (Exception ex)
        {
            log.error(statTableName + "统计表删除失败");
        }finally
        {
            statWorkspace.close();
        }
    }

    /**
     * 立即执行统计
     */
    public boolean excuteStat(StatIndicatorDTO indicatorDTO)
    {
        // A schedule that is already cancelled makes the run return false at once. When no
        // schedule is registered for the id, runningScheduler is null and the per-row check below
        // never stops the copy.
        RunningScheduler runningScheduler = tasks.get(indicatorDTO.getId());
        if(runningScheduler!=null && runningScheduler.canceled==true)
            return false;

        if(StatDataTypeEnum.SQLQuery.getValue() != indicatorDTO.getDataType())
            throw new RuntimeException("只支持SQL统计");

        log.info("统计指标["+ indicatorDTO.getName()+ "]"+ "开始执行统计");

        StatScheduleDTO statScheduleDTO = indicatorDTO.getStatSchedule();

        IFeatureWorkspace statWorkspace = null;
        IFeatureWorkspace dataWorkspace = null;
        ICursor cursor = null;
        ICursor insertCursor = null;

        try
        {
            statWorkspace = openStatWorkspace();
            Assert.notNull(statWorkspace, "业务库连接失败");

            DataSourceDTO dataSourceDTO =  geoDatabaseService.getDatabaseDetail(indicatorDTO.getDsKey());
            dataWorkspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
            Assert.notNull(dataWorkspace, "数据源连接失败！");

            //打开统计表，不存在则创建
            ITable statTable = statWorkspace.openTable(statScheduleDTO.getStatTableName());
            if(statTable == null)
            {
                // createStatTable uses its own workspaces. Here it keeps any schedule registered
                // for this indicator.
                if(createStatTable(indicatorDTO, false))
                    statTable = statWorkspace.openTable(statScheduleDTO.getStatTableName());

                Assert.notNull(statTable, "统计表创建失败！");
            }
            // Clearing the table and all inserts share one transaction, so any failure rolls back
            // and keeps the previous contents. Assert failures above happen before the transaction
            // and only make the method return false.
            statWorkspace.beginTransaction();

            //先清除统计表内容
            statTable.deleteRow(null);

            //从数据SQL中插入行到统计表
            cursor = dataWorkspace.excuteQuerySql(indicatorDTO.getDataSql());
            insertCursor = statTable.batchInsertRow();

            IRow row = cursor.nextRow();
            while (row != null)
            {
                // This is checked on every row so that cancelScheduleTask can stop a long copy;
                // the exception leads to the rollback below.
                if(runningScheduler!=null && runningScheduler.canceled==true)
                    throw new RuntimeException("任务已取消");

                //复制非几何字段的值
                IRow newRow =  statTable.createRow();
                for (IField fld : row.getFields()) {
                    if (fld.getFieldType() == FieldType.Shape)
                        continue;

                    newRow.setValue(fld.getName(), row.getValue(fld.getName()));
                }
                insertCursor.insertRow(newRow);

                row = cursor.nextRow();
            }
            // The insert cursor is released before the commit and then nulled so that finally does
            // not release it a second time.
            insertCursor.release();
            insertCursor = null;

            statWorkspace.commitTransaction();

            log.info("统计指标["+ indicatorDTO.getName()+ "]"+ "执行统计结束");
            return true;
        }catch (Exception el){
            log.error(indicatorDTO.getDataSql());
            log.error("统计指标["+ indicatorDTO.getName()+ "]"+ "执行统计异常", el);
            // Rolls back only if a transaction was begun, since failures before beginTransaction
            // leave none open.
            if(statWorkspace!=null && statWorkspace.getInTransaction())
                statWorkspace.rollbackTransaction();
        }finally {
            if(cursor != null) {
                cursor.release();
            }
            if(insertCursor != null) {
                insertCursor.release();
            }
            if(dataWorkspace != null) {
                dataWorkspace.close();
            }
            if(statWorkspace != null) {
                statWorkspace.close();
            }
        }
        return false;
    }

    /**
     * 添加调度任务
     */
    public void addScheduleTask(StatIndicatorDTO indicatorDTO)
    {
        // Non-SQL indicators and ids already in tasks are ignored, so a second call keeps the
        // first schedule; to change a schedule, cancel it first.
        if(StatDataTypeEnum.SQLQuery.getValue() != indicatorDTO.getDataType())
            return;

        //检查任务是否存在
        if (tasks.containsKey(indicatorDTO.getId())) {
            return;
        }

        StatScheduleDTO statScheduleDTO = indicatorDTO.getStatSchedule();
        Date dateNow = new Date();
        Date startDate = statScheduleDTO.getStatStartTime();
        ScheduledFuture<?> future = null;

        StatTimeUnitEnum statTimeUnitEnum = StatTimeUnitEnum.getByValue(statScheduleDTO.getStatTimeUnit());
        // Daily and weekly use a fixed rate so runs stay on the start-time grid, while interval
        // cadences use a fixed delay measured from the end of the previous run. Monthly is a
        // one-shot that excuteScheduleMouth replaces after each run. If no case matches, future
        // stays null and nothing is registered.
        switch (statTimeUnitEnum)
        {
            case Daily:
            {//"天"
                long period = 24 * 60 * 60; //间隔时间
                Date nextDate = getNextDate(dateNow, startDate, period);
                long initialDelay = DateUtil.between(dateNow, nextDate, DateUnit.SECOND);
                future = scheduler.scheduleAtFixedRate(() -> excuteStat(indicatorDTO), initialDelay, period, TimeUnit.SECONDS);
            }
            break;
            case Weekly:
            { //"周"
                long period = 7 * 24 * 60 * 60;
                Date nextDate = getNextDate(dateNow, startDate, period);
                long initialDelay = DateUtil.between(dateNow, nextDate, DateUnit.SECOND);
                future = scheduler.scheduleAtFixedRate(() -> excuteStat(indicatorDTO), initialDelay, period, TimeUnit.SECONDS);
            }
            break;
            case Monthly:
            {//"月"
                Date nextDate = getNextMouthDate(dateNow, startDate);
                long initialDelay = DateUtil.between(dateNow, nextDate, DateUnit.SECOND);
                future = scheduler.schedule(() -> excuteScheduleMouth(indicatorDTO), initialDelay, TimeUnit.SECONDS);
            }
            break;
            case IntervalMinutes:
            {//"分钟间隔"
                long period = statScheduleDTO.getStatInterval() * 60L;
                Date nextDate = getNextDate(dateNow, startDate, period);
                long initialDelay = DateUtil.between(dateNow, nextDate, DateUnit.SECOND);
                future = scheduler.scheduleWithFixedDelay(() -> excuteStat(indicatorDTO), initialDelay, period, TimeUnit.SECONDS);
            }
            break;
            case IntervalHours:
            {//"小时"
                long period = statScheduleDTO.getStatInterval() * 60L * 60L;
                Date nextDate = getNextDate(dateNow, startDate, period);
                long initialDelay = DateUtil.between(dateNow, nextDate, DateUnit.SECOND);
                future = scheduler.scheduleWithFixedDelay(() -> excuteStat(indicatorDTO), initialDelay, period, TimeUnit.SECONDS);
            }
            break;
            case IntervalDays:
            {//"天"
                long period = statScheduleDTO.getStatInterval() * 24L * 60L * 60L;
                Date nextDate = getNextDate(dateNow, startDate, period);
                long initialDelay = DateUtil.between(dateNow, nextDate, DateUnit.SECOND);
                future = scheduler.scheduleWithFixedDelay(() -> excuteStat(indicatorDTO), initialDelay, period, TimeUnit.SECONDS);
            }
            break;
        }
        // 保存任务ID、Future和取消标志
        if(future != null) {
            RunningScheduler runningScheduler = new RunningScheduler();
            runningScheduler.future = future;
            tasks.put(indicatorDTO.getId(), runningScheduler);
        }
    }

    /**
     * The entry is read before running so that a cancellation during the run is still seen
     * afterwards and stops rescheduling. Otherwise the current entry is cancelled without
     * interrupting this thread and replaced by a fresh one-shot for the next monthly date.
     */
    private void excuteScheduleMouth(StatIndicatorDTO indicatorDTO) {
        //标准的月任务，调用一次马上关闭，并且创建下次月任务
        RunningScheduler current = tasks.get(indicatorDTO.getId());
        excuteStat(indicatorDTO);
        if (current != null && current.canceled)
            return;
        cancelScheduleTask(indicatorDTO.getId());

        Date dateNow = new Date();
        Date startDate = indicatorDTO.getStatSchedule().getStatStartTime();
        Date nextDate = getNextMouthDate(dateNow, startDate);
        long initialDelay = DateUtil.between(dateNow, nextDate, DateUnit.SECOND);
        ScheduledFuture<?> future = scheduler.schedule(() -> excuteScheduleMouth(indicatorDTO), initialDelay, TimeUnit.SECONDS);
        // 保存任务ID、Future和取消标志
        RunningScheduler runningScheduler = new RunningScheduler();
        runningScheduler.future = future;
        tasks.put(indicatorDTO.getId(), runningScheduler);
    }

    /**
     * Returns the next point on the grid start + k*period after now, or start itself while now is
     * earlier; DateUtil.between gives an unsigned second count. Example: start 10:00, now 10:25
     * and period 600 s give elapsed 1500, ceil(2.5)=3 and 3*600-1500=300, so the next run is at
     * 10:30. When now falls exactly on the grid or equals start, the result is one full period
     * later rather than now.
     */
    private Date getNextDate(Date nowDate, Date startDate, long period)
    {
        Date nextDate;
        long interval = DateUtil.between(nowDate, startDate, DateUnit.SECOND);
        if(nowDate.compareTo(startDate) > 0)
        {
            interval = ((int)Math.ceil(interval*1.0/period))*period - interval;
        }
        if(interval == 0)
            interval = period;
        nextDate = DateUtil.offsetSecond(nowDate, (int)interval);
        return nextDate;
    }

    /**
     * Keeps start's day of month and time of day, and returns start itself while now is earlier.
     * Otherwise it tries the current month, clamping the day to the month's length, and moves one
     * month on if that moment has passed, re-clamping the day after the move. Example: start on
     * the 31st at 08:00 and now at 09:00 on the 28th of a 28-day month. The candidate at 08:00 on
     * the 28th has passed, so the calendar moves to the 28th of the next month, a 31-day one, and
     * the day is reset to 31.
     */
    private Date getNextMouthDate(Date nowDate, Date startDate)
    {
        Date nextDate ;
        long interval = DateUtil.between(nowDate, startDate, DateUnit.SECOND);
        if(nowDate.compareTo(startDate) > 0)
        {
            //该月日期的时分秒取某天的情况
            Calendar calendar = CalendarUtil.calendar(nowDate);
            int startDay = DateUtil.dayOfMonth(startDate);
            calendar.set(Calendar.DAY_OF_MONTH, Math.min(startDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
            calendar.set(Calendar.HOUR_OF_DAY, DateUtil.hour(startDate,true));
            calendar.set(Calendar.MINUTE, DateUtil.minute(startDate));
            calendar.set(Calendar.SECOND, DateUtil.second(startDate));

            //得到最近一次某天的对应时间
            nextDate = DateUtil.date(calendar);

            //比较现在时间，比现在小则往下加一个月任务
            if(nowDate.compareTo(nextDate) > 0)
            {
                calendar.add(Calendar.MONTH, 1);
                calendar.set(Calendar.DAY_OF_MONTH, Math.min(startDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
                nextDate = DateUtil.date(calendar);
            }
            interval = DateUtil.between(nowDate, nextDate, DateUnit.SECOND);
        }
        nextDate = DateUtil.offsetSecond(nowDate, (int)interval);
        return nextDate;
    }

    /**
     * 取消任务
     */
    public void cancelScheduleTask(String id) {
        // Setting canceled before cancelling the future lets a run already in progress stop at its
        // next row. cancel(false) lets that run reach its rollback and close its resources instead
        // of being interrupted.
        RunningScheduler runningScheduler = tasks.get(id);
        if (runningScheduler != null) {
            runningScheduler.canceled = true;

            // 尝试取消任务，但不会中断正在执行的任务
            runningScheduler.future.cancel(false);

            // 从映射中移除该任务
            tasks.remove(id);
        }
    }

    /**
     * 关闭定时任务框架
     */
    public void shutdownScheduler() {
        // Under the pool's default policy, periodic runs stop and new schedule calls are rejected,
        // while the tasks map keeps its entries.
        scheduler.shutdown();
    }
}
