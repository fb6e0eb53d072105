/*
 * Manages a per-user tree of chart indicator records in which class nodes (type 0) group indicator
 * nodes (type 1) through a parent id and a per-parent order number, and serves listing, detail,
 * create, edit, move, enable, delete and data-query calls over it. Most calls read the login user
 * from the request bound to the current thread, and a record whose owner id is set may only be
 * changed by that owner. An indicator reads its data either from a dataset with a filter or from a
 * SQL query on a data source. One with an active stat schedule also gets a table named "stat_"
 * plus its id, which the schedule task creates, fills once and then re-runs. The add, update,
 * enable and delete paths keep the stored record, that table and the registered task in step. One
 * shared converter turns entities into DTOs and can also resolve the stored field lists against
 * the live source schema.
 */
package com.garralin.adf.dms.charts.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.charts.check.ChartLicenseChecker;
import com.garralin.adf.dms.charts.component.StatIndicatorScheduleTask;
import com.garralin.adf.dms.charts.dao.ChartIndicatorDao;
import com.garralin.adf.dms.charts.dto.IndicatorFieldDTO;
import com.garralin.adf.dms.charts.dto.LogEventIdConstants;
import com.garralin.adf.dms.charts.dto.StatDataResult;
import com.garralin.adf.dms.charts.dto.StatDataTypeEnum;
import com.garralin.adf.dms.charts.dto.StatIndicatorBusinessDTO;
import com.garralin.adf.dms.charts.dto.StatIndicatorClassEditDTO;
import com.garralin.adf.dms.charts.dto.StatIndicatorDTO;
import com.garralin.adf.dms.charts.dto.StatIndicatorSimpleDTO;
import com.garralin.adf.dms.charts.dto.StatScheduleDTO;
import com.garralin.adf.dms.charts.dto.StatTimeUnitEnum;
import com.garralin.adf.dms.charts.entity.ChartIndicator;
import com.garralin.adf.dms.charts.service.StatIndicatorService;
import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.component.LoginUserHelper;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.service.SysLogService;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureClassDTO;
import com.garralin.adf.dms.datasource.dto.dataset.MosaicDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.TableDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.TableViewDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumFieldDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.dto.query.ReturnField;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.FieldUtil;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.dms.datasource.util.GeoTableQueryCheckUtil;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.IField;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Transactional(rollbackFor = Exception.class)
@Primary
@Service
public class StatIndicatorServiceImpl implements StatIndicatorService {
    private static final Logger log = LoggerFactory.getLogger(StatIndicatorServiceImpl.class);
    @Resource
    private ChartIndicatorDao chartIndicatorDao;

    @Resource
    private DataSourceService dataSourceService;
    @Resource
    private StatIndicatorScheduleTask statIndicatorScheduleTask;
    @Resource
    private ChartLicenseChecker chartLicenseChecker;
    @Resource
    private SysLogService sysLogService;
    @Resource
    private LoginUserHelper loginUserHelper;
    /**
     * Values stored in the record's type column: 0 marks a grouping class node and 1 a data
     * indicator. Only class nodes may act as parents of indicators.
     */
    protected static final Integer TYPE_CLASS = 0;
    protected static final Integer TYPE_INDICATOR = 1;

    /**
     * Startup switch read from configuration and defaulting to false. initSchedules does nothing
     * unless it is true.
     */
    @Value("${project.dataIndicatorScheduleEnabled:false}")
    private Boolean dataIndicatorScheduleEnabled;

    /**
     * Registers a schedule task for every stored indicator that has an active stat time unit and a
     * stat table name. It is meant to run once, since it does not cancel tasks that are already
     * registered.
     */
    @Override
    public void initSchedules() {
        try {
            // Boolean.TRUE.equals also treats a null property value as disabled.
            if (!Boolean.TRUE.equals(dataIndicatorScheduleEnabled)) {
                //不需要初始化定时任务
                return;
            }
            List<ChartIndicator> indicators = chartIndicatorDao.selectSchedules();
            for (ChartIndicator indicator : indicators) {
                // The try sits per indicator, so one indicator's bad record or failed registration
                // is logged and the loop goes on with the rest. The outer catch only covers a
                // failure of the DAO query itself.
                try {
                    // Both checks are needed: an indicator with a schedule unit but no stat table
                    // would have nowhere to write its results.
                    if (StatScheduleDTO.isStatSchedule(indicator.getStatTimeUnit()) &&
                            StringUtil.isNotEmpty(indicator.getStatTableName())) {
                        log.info("统计指标[" + indicator.getName() + "]添加定时任务");
                        StatIndicatorDTO statIndicatorDTO = convertToIndicatorDTO(indicator, false);
                        statIndicatorScheduleTask.addScheduleTask(statIndicatorDTO);
                    }
                } catch (Exception e) {
                    log.error("统计指标[" + indicator.getName() + "]添加定时任务失败", e);
                }
            }
        } catch (Exception e) {
            log.error("统计指标添加定时任务失败", e);
        }
    }

    /**
     * Called when the Spring context destroys this bean, so scheduled statistics stop with the
     * application.
     */
    @PreDestroy
    public void stopSchedules() {
        statIndicatorScheduleTask.shutdownScheduler();
    }

    /**
     * Builds the nested class/indicator tree for the current user, filtered by keyword; see
     * completeChildren for the matching rule.
     */
    @Override
    public List<StatIndicatorSimpleDTO> tree(Boolean withIndicator, String keyword) {
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        LoginUserInfo loginUserInfo = loginUserHelper.getCurrentUser(servletRequestAttributes.getRequest());
        String userId = loginUserInfo.getUserId();
        // Only administrators whose identity source is not the single sign-on one get the
        // unfiltered view through a null user id. Single sign-on administrators stay scoped to
        // their own id, as do ordinary users.
        if (!"gcloud".equals(loginUserInfo.getIdentitySource()) && loginUserHelper.isSystemAdmin(loginUserInfo)) {
            //系统管理员可以查看所有分类
            userId = null;
        }
        // The second argument is true unless withIndicator is exactly TRUE, so a null
        // withIndicator is handled like false.
        List<ChartIndicator> allStatConfig = chartIndicatorDao.selectByType(userId, !Boolean.TRUE.equals(withIndicator));
        return completeChildren(allStatConfig, null, keyword);
    }

    /**
     * Returns a flat list of indicators below pid, at any depth, with class nodes themselves left
     * out. Ownership scoping is the same as in tree.
     */
    @Override
    public List<StatIndicatorDTO> listIndicator(String pid, String keyword) {
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        LoginUserInfo loginUserInfo = loginUserHelper.getCurrentUser(servletRequestAttributes.getRequest());
        String userId = loginUserInfo.getUserId();
        if (!"gcloud".equals(loginUserInfo.getIdentitySource()) && loginUserHelper.isSystemAdmin(loginUserInfo)) {
            //系统管理员可以查看所有分类
            userId = null;
        }
        List<ChartIndicator> allStatConfig = chartIndicatorDao.selectByType(userId, false);
        return getAllIndicator(allStatConfig, pid, keyword);
    }

    /**
     * Looks records up by id only, with no user scoping or ownership check, and converts them
     * without resolving fields. The result follows the order the DAO returns.
     */
    @Override
    public List<StatIndicatorDTO> listIndicatorByIds(List<String> ids) {
        List<ChartIndicator> allStatConfig = chartIndicatorDao.selectByIds(ids);
        List<StatIndicatorDTO> indicatorDTOS = new ArrayList<>();
        for (ChartIndicator entity : allStatConfig) {
            indicatorDTOS.add(convertToIndicatorDTO(entity, false));
        }
        return indicatorDTOS;
    }

    /**
     * This overload returns null for an unknown id and always resolves fields. Resolving fields
     * may open a database connection for SQL indicators.
     */
    @Override
    public StatIndicatorDTO getIndicatorDetail(String id) {
        ChartIndicator config = chartIndicatorDao.selectByPrimaryKey(id);
        if (config != null) {
            return convertToIndicatorDTO(config, true);
        }
        return null;
    }

    /**
     * Unlike the single-argument overload, this one rejects a null id and throws when the record
     * is missing, so callers can rely on a non-null result.
     */
    @Override
    public StatIndicatorDTO getIndicatorDetail(String id, boolean withFields) {
        Assert.notNull(id, "指标id为空");
        ChartIndicator config = chartIndicatorDao.selectByPrimaryKey(id);
        if (config == null) {
            log.error(id);
            throw new RuntimeException("统计指标不存在！");
        }
        return convertToIndicatorDTO(config, withFields);
    }

    /**
     * Creates a class node under an optional parent and returns its id. The license check runs
     * before any validation, so an unlicensed call fails even with bad input.
     */
    @Override
    public String addIndicatorClass(StatIndicatorClassEditDTO editDTO) {
        chartLicenseChecker.check();
        if (StringUtil.isEmptyOrWhiteSpace(editDTO.getName())) {
            throw new RuntimeException("请设置名称！");
        }
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        LoginUserInfo loginUserInfo = loginUserHelper.getCurrentUser(servletRequestAttributes.getRequest());
        // The duplicate-name check is skipped only when the caller explicitly allows duplicates.
        // It is scoped to the user, to class nodes (true) and to the requested parent.
        if (!Boolean.TRUE.equals(editDTO.getAllowNameDuplicate())) {
            List<ChartIndicator> configs = chartIndicatorDao.selectByName(loginUserInfo.getUserId(), editDTO.getName(), true, editDTO.getFatherId());
            if (configs.size() > 0) {
                throw new RuntimeException("[" + editDTO.getName() + "]名称已存在！");
            }
        }

        ChartIndicator config = new ChartIndicator();
        // A caller-supplied id is kept as is; otherwise a random UUID with its dashes removed (32
        // hex characters) is used.
        if (StringUtil.isEmptyOrWhiteSpace(editDTO.getId())) {
            config.setId(UUID.randomUUID().toString().replace("-", ""));
        } else {
            config.setId(editDTO.getId());
        }
        config.setName(editDTO.getName());
        config.setDes(editDTO.getDes());
        config.setCreateTime(new Date());
        config.setPid(null);
        config.setType(TYPE_CLASS);
        config.setCreateTime(new Date());
        // The parent must exist and, when it has an owner, belong to the caller. Its type is not
        // checked here.
        if (StringUtil.isNotEmpty(editDTO.getFatherId())) {
            ChartIndicator fatherClass = chartIndicatorDao.selectByPrimaryKey(editDTO.getFatherId());
            if (fatherClass == null) {
                log.error(editDTO.getFatherId());
                throw new RuntimeException("父分类不存在！");
            }
            // A parent with a null owner id passes the ownership check for any user.
            if (fatherClass.getUserId() != null && !loginUserInfo.getUserId().equals(fatherClass.getUserId())) {
                throw new RuntimeException("分类不属于当前用户！");
            }
            config.setPid(editDTO.getFatherId());
        }
        // The new node goes last among its siblings: the DAO's maximum order plus one. A parent
        // with no children yet (null maximum) gives order 1.
        Integer order = chartIndicatorDao.queryMaxOrder(loginUserInfo.getUserId(), config.getPid());
        if (order == null) {
            order = 0;
        }
        config.setOrder(order + 1);
        config.setUserId(loginUserInfo.getUserId());
        // Administrators from the single sign-on identity source create public records by default;
        // everyone else leaves isPublic unset.
        if ("gcloud".equals(loginUserInfo.getIdentitySource()) && loginUserHelper.isSystemAdmin(loginUserInfo)) {
            //gcloud单点登录的系统管理员默认创建公开的分类
            config.setIsPublic(ConstantsValue.TRUE_SHORT);
        }
        chartIndicatorDao.insert(config);
        return config.getId();
    }

    /**
     * Only the name and description change; updateCountStatConfig does the lookup, the ownership
     * check and the duplicate-name check.
     */
    @Override
    public void updateIndicatorClass(StatIndicatorClassEditDTO editDTO) {
        chartLicenseChecker.check();
        ChartIndicator config = updateCountStatConfig(editDTO.getId(), editDTO.getName(), editDTO.getDes());
        chartIndicatorDao.updateByPrimaryKey(config);
    }

    /**
     * Deletes a single indicator, or a class together with every node below it, after cancelling
     * schedules and dropping stat tables.
     */
    @Override
    public void deleteStatIndicator(String id) {
        chartLicenseChecker.check();
        Assert.isTrue(StringUtil.isNotEmpty(id), "标识无效！");
        ChartIndicator config = chartIndicatorDao.selectByPrimaryKey(id);
        if (config == null) {
            log.error(id);
            throw new RuntimeException("统计指标不存在！");
        }
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        LoginUserInfo loginUserInfo = loginUserHelper.getCurrentUser(servletRequestAttributes.getRequest());
        // A record with a null owner id may be deleted by any user.
        if (config.getUserId() != null && !loginUserInfo.getUserId().equals(config.getUserId())) {
            throw new RuntimeException("指标不属于当前用户！");
        }
        // For a class, the descendants are collected from the current user's records only, and the
        // class id itself is appended last.
        if (TYPE_CLASS.equals(config.getType())) {
            List<ChartIndicator> allStatConfig = chartIndicatorDao.selectAll(loginUserInfo.getUserId());
            List<String> subNodeIdList = getSubNodeIdList(allStatConfig, id);
            subNodeIdList.add(id);
            for (String indID : subNodeIdList) {
                ChartIndicator ind = allStatConfig.stream().filter(s -> s.getId().equals(indID)).findFirst().orElse(null);
                // Cancelling a task or dropping a table may fail per node. That failure is logged
                // and swallowed, so the remaining nodes are still processed and the rows are still
                // deleted.
                try {
                    if (ind != null && StringUtil.isNotEmpty(ind.getStatTableName())) {
                        statIndicatorScheduleTask.cancelScheduleTask(indID);
                        statIndicatorScheduleTask.deleteStatTable(ind.getStatTableName());
                    }
                } catch (Exception e) {
                    log.error("删除统计表失败：" + ind.getStatTableName());
                }
            }
            // Ids that had no matching entry in the user's records are still passed on, because
            // the list comes from the parent links, not from the lookup above.
            chartIndicatorDao.deleteByIdList(subNodeIdList);
            sysLogService.addLog(LogEventIdConstants.Event_Indicator, "删除数据指标分组[" + config.getName() + "]");
        } else {
            // An indicator without a stat table has nothing to cancel or drop, so only its row is
            // deleted.
            try {
                if (StringUtil.isNotEmpty(config.getStatTableName())) {
                    statIndicatorScheduleTask.cancelScheduleTask(id);
                    statIndicatorScheduleTask.deleteStatTable(config.getStatTableName());
                }
            } catch (Exception e) {
                log.error("删除统计表失败：" + config.getStatTableName());
            }
            chartIndicatorDao.deleteByPrimaryKey(id);
            sysLogService.addLog(LogEventIdConstants.Event_Indicator, "删除数据指标[" + config.getName() + "]");
        }
    }

    /**
     * Validates the request, inserts an indicator under an existing class owned by the caller (or
     * ownerless), then sets up its stat table and schedule when one is requested. Returns the new
     * id.
     */
    @Override
    public String addStatIndicator(StatIndicatorDTO addDTO) {
        chartLicenseChecker.check();
        if (addDTO.getPid() == null) {
            throw new RuntimeException("请设置分类标识！");
        }
        if (StringUtil.isEmptyOrWhiteSpace(addDTO.getName())) {
            throw new RuntimeException("请设置名称！");
        }
        if (addDTO.getIndicatorFields() == null || addDTO.getIndicatorFields().size() == 0) {
            throw new RuntimeException("请设置指标字段！");
        }
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        LoginUserInfo loginUserInfo = loginUserHelper.getCurrentUser(servletRequestAttributes.getRequest());

        ChartIndicator fatherConfig = chartIndicatorDao.selectByPrimaryKey(addDTO.getPid());
        Assert.notNull(fatherConfig, "指标分类不存在！");
        // Indicators may only hang under class nodes; a parent of type 1 is rejected.
        Assert.isTrue(TYPE_CLASS.equals(fatherConfig.getType()), "只能在分类下添加指标！");
        if (fatherConfig.getUserId() != null && !loginUserInfo.getUserId().equals(fatherConfig.getUserId())) {
            throw new RuntimeException("分类不属于当前用户！");
        }
        // Names must be unique among the user's indicators (false selects indicator nodes) under
        // the same parent. No override flag exists here, unlike for classes.
        List<ChartIndicator> configs = chartIndicatorDao.selectByName(loginUserInfo.getUserId(), addDTO.getName(), false, addDTO.getPid());
        if (configs.size() > 0) {
            throw new RuntimeException("[" + addDTO.getName() + "]名称已存在！");
        }
        ChartIndicator config = new ChartIndicator();
        config.setId(UUID.randomUUID().toString().replace("-", ""));
        config.setPid(addDTO.getPid());
        config.setName(addDTO.getName());
        config.setDes(addDTO.getDes());
        config.setType(TYPE_INDICATOR);
        config.setCreator(addDTO.getCreator());
        config.setCreateTime(new Date());
        config.setDatasetId(addDTO.getDatasetId());
        // Group and indicator field lists are stored as JSON text. convertToIndicatorDTO parses
        // them back into FieldDTO and IndicatorFieldDTO lists.
        if (addDTO.getGroupFields() != null) {
            config.setGroupFields(JSONArray.toJSONString(addDTO.getGroupFields()));
        }
        config.setIndicatorFields(JSONArray.toJSONString(addDTO.getIndicatorFields()));
        config.setTimeField(addDTO.getTimeField());
        config.setDistrictField(addDTO.getDistrictField());
        config.setDistrictNameField(addDTO.getDistrictNameField());
        config.setFilterStr(addDTO.getFilterStr());
        config.setDsKey(addDTO.getDsKey());
        config.setDataSql(addDTO.getDataSql());
        config.setDataType(addDTO.getDataType());
        config.setApiParams(addDTO.getApiParams());
        // Same ordering rule as for classes: appended after the current maximum, or order 1 for an
        // empty parent.
        Integer order = chartIndicatorDao.queryMaxOrder(loginUserInfo.getUserId(), config.getPid());
        if (order == null) {
            order = 0;
        }
        config.setOrder(order + 1);
        config.setEnable(ConstantsValue.TRUE_VALUE);
        if (addDTO.getBusinessInfo() != null) {
            config.setBusinessInfo(JSONObject.toJSONString(addDTO.getBusinessInfo()));
        }
        // The schedule values are always copied. A stat table name is only assigned when
        // StatScheduleDTO considers the schedule active.
        if (addDTO.getStatSchedule() != null) {
            config.setStatTimeUnit(addDTO.getStatSchedule().getStatTimeUnit());
            config.setStatStartTime(addDTO.getStatSchedule().getStatStartTime());
            config.setStatInterval(addDTO.getStatSchedule().getStatInterval());
            // Missing schedule values default to start now and interval 1. The table name is
            // derived from the id, so an indicator has at most one stat table.
            if (StatScheduleDTO.isStatSchedule(addDTO.getStatSchedule())) {
                config.setStatTableName("stat_" + config.getId());
                if (config.getStatStartTime() == null) {
                    config.setStatStartTime(new Date());
                }
                if (config.getStatInterval() == null) {
                    config.setStatInterval(1L);
                }
            }

        }
        config.setUserId(loginUserInfo.getUserId());
        if ("gcloud".equals(loginUserInfo.getIdentitySource()) && loginUserHelper.isSystemAdmin(loginUserInfo)) {
            //gcloud单点登录的系统管理员默认创建公开的指标
            config.setIsPublic(ConstantsValue.TRUE_SHORT);
        }
        // The insert comes before table creation, so a failed creation throws and the class-level
        // transaction rolls this insert back.
        chartIndicatorDao.insert(config);

        // A non-null stat table name is the marker that an active schedule was configured above.
        if (config.getStatTableName() != null) {
            //需要创建统计表
            StatIndicatorDTO statIndicatorDTO = convertToIndicatorDTO(config, false);
            // The table is created first, filled by one immediate run, and only then handed to the
            // scheduler. This way the first query finds data without waiting for the first
            // scheduled tick.
            if (!statIndicatorScheduleTask.createStatTable(statIndicatorDTO)) {
                throw new RuntimeException("统计表创建失败");
            }
            statIndicatorScheduleTask.excuteStat(statIndicatorDTO);
            statIndicatorScheduleTask.addScheduleTask(statIndicatorDTO);
        }
        sysLogService.addLog(LogEventIdConstants.Event_Indicator, "新增数据指标[" + config.getName() + "]");
        return config.getId();
    }

    /**
     * Updates an indicator in place, then rebuilds or removes its stat table and schedule
     * according to the new schedule settings.
     */
    @Override
    public void updateStatIndicator(StatIndicatorDTO editDTO) {
        chartLicenseChecker.check();
        ChartIndicator config = updateCountStatConfig(editDTO.getId(), editDTO.getName(), editDTO.getDes());
        config.setCreator(editDTO.getCreator());
        if (editDTO.getDatasetId() != null) {
            config.setDatasetId(editDTO.getDatasetId());
        }
        // Group and indicator field lists are replaced only by non-empty lists. An empty or null
        // list keeps the stored one, so these lists cannot be cleared through this method.
        if (editDTO.getGroupFields() != null && editDTO.getGroupFields().size() > 0) {
            config.setGroupFields(JSONArray.toJSONString(editDTO.getGroupFields()));
        }
        if (editDTO.getIndicatorFields() != null && editDTO.getIndicatorFields().size() > 0) {
            config.setIndicatorFields(JSONArray.toJSONString(editDTO.getIndicatorFields()));
        }
        // Unlike the field lists, these values are overwritten unconditionally: a null in the
        // request clears the stored value.
        config.setTimeField(editDTO.getTimeField());
        config.setDistrictField(editDTO.getDistrictField());
        config.setDistrictNameField(editDTO.getDistrictNameField());
        config.setFilterStr(editDTO.getFilterStr());
        config.setDsKey(editDTO.getDsKey());
        config.setDataSql(editDTO.getDataSql());
        config.setDataType(editDTO.getDataType());
        config.setApiParams(editDTO.getApiParams());
        if (editDTO.getBusinessInfo() != null) {
            config.setBusinessInfo(JSONObject.toJSONString(editDTO.getBusinessInfo()));
        }
        // Moving to another parent requires that parent to exist and be a class node. Its
        // ownership is not checked here.
        if (editDTO.getPid() != null) {
            ChartIndicator fatherConfig = chartIndicatorDao.selectByPrimaryKey(editDTO.getPid());
            Assert.notNull(fatherConfig, "指标分类不存在！");
            Assert.isTrue(TYPE_CLASS.equals(fatherConfig.getType()), "指标只能存在分类下！");
            config.setPid(editDTO.getPid());
        }
        // The existing task is cancelled and the old table dropped before anything is recreated. A
        // changed schedule therefore always starts from an empty table filled by a fresh run.
        if (editDTO.getStatSchedule() != null) {
            config.setStatTimeUnit(editDTO.getStatSchedule().getStatTimeUnit());
            config.setStatStartTime(editDTO.getStatSchedule().getStatStartTime());
            config.setStatInterval(editDTO.getStatSchedule().getStatInterval());
            statIndicatorScheduleTask.cancelScheduleTask(config.getId());
            if (StringUtil.isNotEmpty(config.getStatTableName())) {
                statIndicatorScheduleTask.deleteStatTable(config.getStatTableName());
            }
            StatTimeUnitEnum statTimeUnitEnum = StatTimeUnitEnum.getByValue(editDTO.getStatSchedule().getStatTimeUnit());
            // Any unit above None counts as active and recreates the table under the same
            // id-derived name, fills it once and reschedules it.
            if (statTimeUnitEnum.getValue() > StatTimeUnitEnum.None.getValue()) {
                config.setStatTableName("stat_" + config.getId());
                if (config.getStatStartTime() == null) {
                    config.setStatStartTime(new Date());
                }
                if (config.getStatInterval() == null) {
                    config.setStatInterval(1L);
                }
                StatIndicatorDTO statIndicatorDTO = convertToIndicatorDTO(config, false);
                if (!statIndicatorScheduleTask.createStatTable(statIndicatorDTO)) {
                    throw new RuntimeException("统计表创建失败");
                }
                statIndicatorScheduleTask.excuteStat(statIndicatorDTO);
                statIndicatorScheduleTask.addScheduleTask(statIndicatorDTO);
            }
        } else {
            // With no schedule in the request, any previous task and table are removed and all
            // schedule columns are cleared, so queries fall back to the live SQL or the dataset.
            statIndicatorScheduleTask.cancelScheduleTask(config.getId());
            if (StringUtil.isNotEmpty(config.getStatTableName())) {
                statIndicatorScheduleTask.deleteStatTable(config.getStatTableName());
            }
            config.setStatTimeUnit(null);
            config.setStatStartTime(null);
            config.setStatInterval(null);
            config.setStatTableName(null);
        }
        chartIndicatorDao.updateByPrimaryKey(config);
        sysLogService.addLog(LogEventIdConstants.Event_Indicator, "修改数据指标[" + config.getName() + "]");
    }

    /**
     * Switches an indicator on or off and keeps its scheduled task in step; a null enable counts
     * as enabling.
     */
    @Override
    public void enableStatConfigIndicator(String id, Boolean enable) {
        if (id == null) {
            throw new RuntimeException("请指定统计指标标识！");
        }
        ChartIndicator config = chartIndicatorDao.selectByPrimaryKey(id);
        Assert.notNull(config, "统计指标不存在！");
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        LoginUserInfo loginUserInfo = loginUserHelper.getCurrentUser(servletRequestAttributes.getRequest());
        if (config.getUserId() != null && !loginUserInfo.getUserId().equals(config.getUserId())) {
            throw new RuntimeException("指标不属于当前用户！");
        }

        boolean indicatorEnable = enable == null || enable;
        // Disabling only cancels the task and keeps the stat table and its data. Enabling
        // re-registers the task whenever a table name is stored.
        if (!indicatorEnable) {
            statIndicatorScheduleTask.cancelScheduleTask(id);
        } else if (StringUtil.isNotEmpty(config.getStatTableName())) {
            StatIndicatorDTO statIndicatorDTO = convertToIndicatorDTO(config, false);
            statIndicatorScheduleTask.addScheduleTask(statIndicatorDTO);
        }
        // The enable flag is written with a targeted update, so other columns of the record are
        // not rewritten.
        chartIndicatorDao.updateEnableByPrimaryKey(id, ConstantsValue.integerValue(indicatorEnable));
    }

    /**
     * Moves a node to a parent (a blank fatherId means the top level) and places it after the
     * sibling with the given order. It then renumbers that parent's children 1..n.
     */
    @Override
    public void moveIndicatorOrder(String id, String fatherId, Integer order) {
        if (id == null || order == null) {
            throw new RuntimeException("参数错误");
        }
        // Moving a node under itself is rejected up front; moving under a descendant is caught
        // later through getSubNodeIdList.
        if (StringUtil.equals(id, fatherId)) {
            throw new RuntimeException("不允许移动到节点本身下");
        }
        ChartIndicator config = chartIndicatorDao.selectByPrimaryKey(id);
        Assert.notNull(config, "节点不存在，此次移动无效");

        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        LoginUserInfo loginUserInfo = loginUserHelper.getCurrentUser(servletRequestAttributes.getRequest());
        if (config.getUserId() != null && !loginUserInfo.getUserId().equals(config.getUserId())) {
            throw new RuntimeException("指标不属于当前用户！");
        }

        List<ChartIndicator> children;
        // A blank fatherId is normalised to null so it compares equal to the null parent id of
        // top-level nodes.
        if (StringUtil.isEmptyOrWhiteSpace(fatherId)) {
            fatherId = null;
        } else {
            ChartIndicator fatherConfig = chartIndicatorDao.selectByPrimaryKey(fatherId);
            Assert.notNull(fatherConfig, "指标分类不存在！");
            Assert.isTrue(TYPE_CLASS.equals(fatherConfig.getType()), "只能在分类下添加指标！");
            if (fatherConfig.getUserId() != null && !loginUserInfo.getUserId().equals(fatherConfig.getUserId())) {
                throw new RuntimeException("分类不属于当前用户！");
            }
        }
        // The subtree, cycle and name checks are only needed when the parent actually changes.
        // Reordering within the same parent skips them.
        if (!StringUtil.equals(config.getPid(), fatherId)) {
            List<ChartIndicator> allStatConfig = chartIndicatorDao.selectAll(loginUserInfo.getUserId());
            List<String> subNodeIdList = getSubNodeIdList(allStatConfig, config.getId());
            // Moving a class under one of its own descendants would detach that subtree into a
            // loop, so any target found among the node's descendants is refused.
            if (subNodeIdList.contains(fatherId)) {
                //不能移动到子节点下
                throw new RuntimeException("不允许移动到子节点下");
            }
            // The name must be free under the new parent among nodes of the same kind, matching
            // the uniqueness rule used when creating.
            List<ChartIndicator> sameNameConfigs = chartIndicatorDao.selectByName(loginUserInfo.getUserId(), config.getName(), TYPE_CLASS.equals(config.getType()), fatherId);
            if (sameNameConfigs.size() > 0) {
                throw new RuntimeException("[" + config.getName() + "]名称已存在！");
            }
            config.setPid(fatherId);
            // -1 is a placeholder that no renumbered sibling uses. sortConfigs overwrites it with
            // the node's final position.
            config.setOrder(-1);
            chartIndicatorDao.updateByPrimaryKey(config);
            String pid = fatherId;
            // The new siblings come from the snapshot read before the parent change, filtered by
            // the target parent.
            children = ListUtil.findAll(allStatConfig, f -> StringUtil.equals(f.getPid(), pid));
        } else {
            // With an unchanged parent the node is removed from the fresh sibling list, so it can
            // be reinserted at its new position without appearing twice.
            children = chartIndicatorDao.selectByPid(loginUserInfo.getUserId(), fatherId);
            children.removeIf(f -> StringUtil.equals(f.getId(), id));
        }
        //需要找到order对应的节点的index
        int preIndex = -1;
        for (int i = 0; i < children.size(); i++) {
            if (order.equals(children.get(i).getOrder())) {
                preIndex = i;
                break;
            }
        }
        // When no sibling carries the requested order, the order number itself is used as the
        // index. Example: siblings with orders 1, 2, 3 and order 2 give preIndex 1, so the node
        // lands at index 2, right after the order-2 sibling. Order 0 gives -1, and the node goes
        // first.
        if (preIndex == -1 && order > 0) {
            preIndex = order;
        }
        //得到前一个的index，则希望把当前节点加到前一个节点的下一个位置
        if (preIndex >= children.size()) {
            preIndex = children.size() - 1;
        }
        children.add(preIndex + 1, config);

        sortConfigs(children);
    }

    /**
     * Returns an indicator's rows and fields. Class nodes are rejected, and the data type decides
     * whether a dataset, a precomputed stat table or a live SQL query is read.
     */
    @Override
    public StatDataResult queryStatResult(String id) {
        ChartIndicator config = chartIndicatorDao.selectByPrimaryKey(id);
        Assert.notNull(config, "统计指标不存在！");
        Assert.isTrue(TYPE_INDICATOR.equals(config.getType()), "无效统计指标！");
        StatDataResult statDataResult;
        StatDataTypeEnum statDataTypeEnum = StatDataTypeEnum.getByValue(config.getDataType());
        switch (statDataTypeEnum) {
            case Table:
                statDataResult = queryStatResultByDataset(config.getDatasetId(), config.getFilterStr());
                break;
            case SQLQuery:
                // Scheduled SQL indicators read their precomputed stat table through a dataset id
                // built for that table, without a filter. Only unscheduled ones run their SQL on
                // each call.
                if (StatScheduleDTO.isStatSchedule(config.getStatTimeUnit()) && StringUtil.isNotEmpty(config.getStatTableName())) {
                    String datasetId = DatasetUtil.getDatasetId("key", DatasetTypeEnum.Table, config.getStatTableName());
                    statDataResult = queryStatResultByDataset(datasetId, null);
                } else {
                    statDataResult = queryStatResultBySql(config.getDsKey(), config.getDataSql());
                }
                break;
            default:
                throw new RuntimeException("暂不支持的指标数据类型：" + statDataTypeEnum);
        }
        return statDataResult;
    }

    /**
     * Queries at most 10000 rows without geometry or a total count, and returns each row's
     * attribute map with the dataset's field list.
     */
    @Override
    public StatDataResult queryStatResultByDataset(String datasetId, String filter) {
        QueryFilterDTO filterDTO = new QueryFilterDTO();
        filterDTO.setRows(10000);
        filterDTO.setReturnGeometry(false);
        filterDTO.setReturnCount(false);
        filterDTO.setCondition(filter);
        DataQueryResult queryResult = dataSourceService.queryData(datasetId, filterDTO);
        StatDataResult statDataResult = new StatDataResult();
        // Only the attribute maps are kept from each returned feature.
        statDataResult.setData(ListUtil.convertAll(queryResult.getData(), f -> f.getAttributes()));
        statDataResult.setFields(queryResult.getFields());
        return statDataResult;
    }

    @SneakyThrows
    @Override
    public StatDataResult queryStatResultBySql(String dsKey, String dataSql) {
        if (StringUtil.isEmptyOrWhiteSpace(dsKey)) {
            throw new RuntimeException("数据源标识为空！");
        }
        if (StringUtil.isEmptyOrWhiteSpace(dataSql)) {
            throw new RuntimeException("查询语句为空！");
        }
        DataSourceDTO dataSourceDTO = dataSourceService.getDataSourceDetail(dsKey);
        // The SQL is checked against the data source's type before any connection is opened, so a
        // rejected statement never reaches the database.
        GeoTableQueryCheckUtil.checkTableQuerySql(DataSourceTypeEnum.getByValue(dataSourceDTO.getDataSourceType()), dataSql);
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(workspace, "数据源连接失败！");
        StatDataResult result = new StatDataResult();
        result.setData(new ArrayList<>());
        ICursor cursor = null;
        try {
            cursor = workspace.excuteQuerySql(dataSql);
            //解析字段属性
            IRow row = cursor.nextRow();
            while (row != null) {
                Map<String, Object> attMap = new HashMap<>();
                for (IField fld : row.getFields()) {
                    // Shape fields are left out of the row maps, but the field list built below
                    // comes straight from the cursor and is not filtered the same way.
                    if (fld.getFieldType() == FieldType.Shape)
                        continue;
                    attMap.put(fld.getName(), row.getValue(fld.getName()));
                }
                result.getData().add(attMap);
                row = cursor.nextRow();
            }
            result.setFields(ListUtil.convertAll(cursor.getFields().toArray(), f->
                    new ReturnField(f.getName(), f.getAliasName(), f.getFieldType().getValue())));
        } finally {
            // The cursor is released before the workspace is closed, and both happen even when
            // reading fails.
            if (cursor != null) {
                cursor.release();
            }
            workspace.close();
        }
        return result;
    }

    /**
     * Returns only the column definitions of a SQL query, after the same emptiness and source-type
     * checks as queryStatResultBySql.
     */
    @SneakyThrows
    @Override
    public List<FieldDTO> getFieldsBySql(String dsKey, String dataSql) {
        if (StringUtil.isEmptyOrWhiteSpace(dsKey)) {
            throw new RuntimeException("数据源标识为空！");
        }
        if (StringUtil.isEmptyOrWhiteSpace(dataSql)) {
            throw new RuntimeException("查询语句为空！");
        }
        DataSourceDTO dataSourceDTO = dataSourceService.getDataSourceDetail(dsKey);
        GeoTableQueryCheckUtil.checkTableQuerySql(DataSourceTypeEnum.getByValue(dataSourceDTO.getDataSourceType()), dataSql);
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(workspace, "数据源连接失败！");
        StatDataResult result = new StatDataResult();
        result.setData(new ArrayList<>());
        ICursor cursor = null;
        try {
            // Wrapping the query in a subquery with the always-false condition 1=2 makes the
            // database return the column metadata with no rows. For example, "select a, b from t"
            // becomes "select * from (select a, b from t) temp___ where 1=2".
            String sql = String.format("select * from (%s) temp___ where 1=2", dataSql);
            cursor = workspace.excuteQuerySql(sql);
            return ListUtil.convertAll(cursor.getFields().toArray(), FieldUtil::convertField);
        } finally {
            if (cursor != null) {
                cursor.release();
            }
            workspace.close();
        }

    }

    /**
     * Runs one statistics pass on demand. An unknown id throws from getIndicatorDetail, and an
     * indicator without an active schedule is silently skipped.
     */
    @Override
    public void excuteStatSchedule(String id) {
        StatIndicatorDTO statIndicatorDTO = getIndicatorDetail(id, false);
        if (StatScheduleDTO.isStatSchedule(statIndicatorDTO.getStatSchedule())) {
            statIndicatorScheduleTask.excuteStat(statIndicatorDTO);
        }
    }

    /**
     * Recursively builds the tree below pId. Each level rescans the whole list, so the work grows
     * with the square of the node count.
     */
    private List<StatIndicatorSimpleDTO> completeChildren(List<ChartIndicator> allStatConfig, String pId, String keyword) {
        List<StatIndicatorSimpleDTO> statIndicatorSimpleDTOS = new ArrayList<>();
        List<ChartIndicator> subStatConfig = ListUtil.findAll(allStatConfig, t -> {
            // At the top level (empty pId), records with an empty parent id count as roots whether
            // that id is null or blank.
            if (StringUtil.isEmpty(pId) && StringUtil.isEmpty(t.getPid())) {
                return true;
            }
            return StringUtil.equals(pId, t.getPid());
        });
        for (ChartIndicator entity : subStatConfig) {
            List<StatIndicatorSimpleDTO> subIndicators = completeChildren(allStatConfig, entity.getId(), keyword);
            StatIndicatorSimpleDTO indicatorSimpleDTO = convertToStatSimpleDTO(entity);
            // A node is kept when the keyword is empty, its name contains the keyword
            // case-insensitively, its id equals the keyword, or any child was kept. Example:
            // keyword "rev" keeps an indicator "Revenue" and therefore also the class holding it,
            // even though the class name does not match.
            if (StringUtil.isEmpty(keyword) || indicatorSimpleDTO.getName().toLowerCase().contains(keyword.toLowerCase())
                    || indicatorSimpleDTO.getId().equals(keyword) || subIndicators.size() > 0) {
                indicatorSimpleDTO.setChildren(subIndicators);
                statIndicatorSimpleDTOS.add(indicatorSimpleDTO);
            }
        }
        return statIndicatorSimpleDTOS;
    }

    /**
     * Flattens the indicators below pId depth-first in list order. The keyword only filters
     * indicators, so a class whose name matches does not pull in its children.
     */
    private List<StatIndicatorDTO> getAllIndicator(List<ChartIndicator> allStatConfig, String pId, String keyword) {
        List<StatIndicatorDTO> childrenDTOS = new ArrayList<>();
        List<ChartIndicator> subStatConfig = ListUtil.findAll(allStatConfig, t -> StringUtil.equals(pId, t.getPid()));
        for (ChartIndicator entity : subStatConfig) {
            // Class nodes are never added; the recursion only collects indicators from them.
            if (TYPE_CLASS.equals(entity.getType())) {
                childrenDTOS.addAll(getAllIndicator(allStatConfig, entity.getId(), keyword));
            } else if (StringUtil.isEmpty(keyword) || entity.getName().toLowerCase().contains(keyword.toLowerCase())
                    || entity.getId().equals(keyword)) {
                childrenDTOS.add(convertToIndicatorDTO(entity, false));
            }
        }
        return childrenDTOS;
    }

    /**
     * 重新排序
     */
    private void sortConfigs(List<ChartIndicator> children) {
        // Positions are 1-based and follow list order, and only rows whose stored order differs
        // are written. Example: siblings [1, 2, 3] with a moved node of order -1 inserted at index
        // 2 give [1, 2, -1, 3], which becomes [1, 2, 3, 4] with two updates. Every child needs a
        // non-null order, since it is unboxed for the comparison.
        int count = children.size();
        for (int i = 0; i < count; i++) {
            ChartIndicator child = children.get(i);
            if (child.getOrder().intValue() != i + 1) {
                child.setOrder(i + 1);
                chartIndicatorDao.updateOrderByPrimaryKey(child.getId(), child.getOrder());
            }
        }
    }

    /**
     * 查询id节点的所有子节点id
     */
    private List<String> getSubNodeIdList(List<ChartIndicator> allStatConfig, String id) {
        // Depth-first, in pre-order: each child id is followed by its own descendants, found by
        // rescanning the full list for every node. The starting id is not included, and a leaf
        // yields an empty list.
        List<ChartIndicator> children = ListUtil.findAll(allStatConfig, f -> id.equals(f.getPid()));
        List<String> result = new ArrayList<>();
        children.forEach(child -> {
            result.add(child.getId());
            result.addAll(getSubNodeIdList(allStatConfig, child.getId()));
        });
        return result;
    }

    /**
     * Copies matching bean properties. Enable is recomputed because a null stored flag is shown as
     * enabled, and isPublic is turned into a boolean.
     */
    private StatIndicatorSimpleDTO convertToStatSimpleDTO(ChartIndicator classConfig) {
        StatIndicatorSimpleDTO dto = new StatIndicatorSimpleDTO();
        BeanUtils.copyProperties(classConfig, dto);
        dto.setEnable(classConfig.getEnable() == null || classConfig.getEnable().equals(ConstantsValue.TRUE_VALUE));
        dto.setIsPublic(ConstantsValue.boolValue(classConfig.getIsPublic()));
        return dto;
    }

    /**
     * Builds the full DTO from a stored record. With withFields set, it also parses the stored
     * JSON field lists and replaces them by the fields currently present in the source.
     */
    private StatIndicatorDTO convertToIndicatorDTO(ChartIndicator indicator, boolean withFields) {
        StatIndicatorDTO dto = new StatIndicatorDTO();
        dto.setId(indicator.getId());
        dto.setName(indicator.getName());
        dto.setDes(indicator.getDes());
        dto.setCreator(indicator.getCreator());
        dto.setCreateTime(indicator.getCreateTime());
        dto.setPid(indicator.getPid());
        dto.setType(indicator.getType());
        dto.setOrder(indicator.getOrder());
        dto.setDatasetId(indicator.getDatasetId());
        dto.setTimeField(indicator.getTimeField());
        dto.setDistrictField(indicator.getDistrictField());
        dto.setDistrictNameField(indicator.getDistrictNameField());
        dto.setFilterStr(indicator.getFilterStr());
        dto.setDsKey(indicator.getDsKey());
        dto.setDataSql(indicator.getDataSql());
        dto.setDataType(indicator.getDataType());
        dto.setApiParams(indicator.getApiParams());
        // A null enable column counts as enabled, matching the simple DTO conversion above.
        dto.setEnable(indicator.getEnable() == null || indicator.getEnable().equals(ConstantsValue.TRUE_VALUE));
        dto.setIsPublic(ConstantsValue.boolValue(indicator.getIsPublic()));
        // Malformed business JSON is logged and leaves businessInfo unset instead of failing the
        // whole conversion.
        try {
            if (StringUtil.isNotEmpty(indicator.getBusinessInfo())) {
                dto.setBusinessInfo(JSONObject.parseObject(indicator.getBusinessInfo(), StatIndicatorBusinessDTO.class));
            }
        } catch (Exception e) {
            log.error(indicator.getName() + ":" + indicator.getBusinessInfo(), e);
        }

        // The schedule object exists only when a time unit is stored. Callers such as
        // excuteStatSchedule rely on StatScheduleDTO.isStatSchedule to decide whether it is
        // active.
        if (indicator.getStatTimeUnit() != null) {
            StatScheduleDTO statScheduleDTO = new StatScheduleDTO();
            statScheduleDTO.setStatTimeUnit(indicator.getStatTimeUnit());
            statScheduleDTO.setStatStartTime(indicator.getStatStartTime());
            statScheduleDTO.setStatInterval(indicator.getStatInterval());
            statScheduleDTO.setStatTableName(indicator.getStatTableName());
            dto.setStatSchedule(statScheduleDTO);
        }
        if (withFields) {
            List<FieldDTO> groupFields = null;
            if (StringUtil.isNotEmpty(indicator.getGroupFields())) {
                groupFields = JSONArray.parseArray(indicator.getGroupFields(), FieldDTO.class);
            }
            List<IndicatorFieldDTO> indicatorFields = null;
            if (StringUtil.isNotEmpty(indicator.getIndicatorFields())) {
                indicatorFields = JSONArray.parseArray(indicator.getIndicatorFields(), IndicatorFieldDTO.class);
            }
            // Reading the source may fail, for example when a dataset or data source is
            // unreachable. Such a failure is logged in the catch below, not thrown.
            try {
                List<FieldDTO> fieldDTOList = new ArrayList<>();
                StatDataTypeEnum statDataTypeEnum = StatDataTypeEnum.getByValue(indicator.getDataType());
                switch (statDataTypeEnum) {
                    case Table:
                        //读取数据集
                        DatasetDTO datasetDTO = dataSourceService.getDatasetDetail(indicator.getDatasetId());
                        DatasetTypeEnum datasetType = DatasetTypeEnum.getByValue(datasetDTO.getType());
                        switch (datasetType) {
                            case FeatureClass:
                                fieldDTOList = ((FeatureClassDTO) datasetDTO).getFields();
                                break;
                            case DatumDataset:
                                List<DatumFieldDTO> datumFieldDTOList = ((DatumDatasetDTO) datasetDTO).getFields();
                                fieldDTOList = ListUtil.convertAll(datumFieldDTOList, f -> (FieldDTO) f);
                                break;
                            case MosaicDataset:
                                fieldDTOList = ((MosaicDatasetDTO) datasetDTO).getFields();
                                break;
                            case Table:
                                fieldDTOList = ((TableDatasetDTO) datasetDTO).getFields();
                                break;
                            case TableView:
                                fieldDTOList = ((TableViewDTO) datasetDTO).getFields();
                                break;
                            default:
                                break;
                        }
                        break;
                    case SQLQuery:
                        //读取字段
                        fieldDTOList = getFieldsBySql(indicator.getDsKey(), indicator.getDataSql());
                        break;
                    default:
                        throw new RuntimeException("暂不支持的指标数据类型：" + statDataTypeEnum);
                }
                // Stored group fields are matched by name and replaced by the source's FieldDTO
                // objects, so the result follows the source's field order.
                if (groupFields != null) {
                    List<String> fieldNameList = ListUtil.convertAll(groupFields, FieldDTO::getName);
                    List<FieldDTO> gFields = ListUtil.findAll(fieldDTOList, f -> {
                        return fieldNameList.contains(f.getName());
                    });
                    groupFields = gFields;
                }
                dto.setIndicatorFields(new ArrayList<>());
                if (indicatorFields != null) {
                    List<IndicatorFieldDTO> fields = new ArrayList<>();
                    // The result follows the source's field order. Stored indicator fields missing
                    // from the source are dropped, while matched entries keep their own settings
                    // and get their schema attributes refreshed from the source.
                    for (FieldDTO field : fieldDTOList) {
                        IndicatorFieldDTO indicatorField = ListUtil.find(indicatorFields, f -> {
                            return field.getName().equals(f.getName());
                        });
                        if (indicatorField != null) {
                            indicatorField.setAliasName(field.getAliasName());
                            indicatorField.setAliasName(field.getAliasName());
                            indicatorField.setFieldType(field.getFieldType());
                            indicatorField.setLength(field.getLength());
                            indicatorField.setScale(field.getScale());
                            indicatorField.setNullable(field.getNullable());
                            indicatorField.setDefaultValue(field.getDefaultValue());
                            fields.add(indicatorField);
                        }
                    }
                    indicatorFields = fields;
                }

            } catch (Exception e) {
                // Whichever of the two lists had not been reassigned when the failure happened
                // keeps its stored, unresolved form in the result.
                log.error("字段读取失败", e);
            }
            dto.setGroupFields(groupFields);
            dto.setIndicatorFields(indicatorFields);
        }
        return dto;
    }

    /**
     * Shared by the class and indicator update paths: loads the record, enforces ownership, checks
     * the new name for duplicates and applies the name and description. It returns the record
     * unsaved, leaving the caller to persist it.
     */
    private ChartIndicator updateCountStatConfig(String id, String name, String description) {
        if (id == null) {
            throw new RuntimeException("请指定统计指标标识！");
        }
        ChartIndicator config = chartIndicatorDao.selectByPrimaryKey(id);
        Assert.notNull(config, "统计指标不存在！");
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        LoginUserInfo loginUserInfo = loginUserHelper.getCurrentUser(servletRequestAttributes.getRequest());
        if (config.getUserId() != null && !loginUserInfo.getUserId().equals(config.getUserId())) {
            throw new RuntimeException("指标不属于当前用户！");
        }
        if (!StringUtil.isEmptyOrWhiteSpace(name)) {
            // The duplicate check only runs when the name actually changes. It is scoped to the
            // same parent and node kind, so keeping the current name never collides with the
            // record itself.
            if (!config.getName().equals(name)) {
                List<ChartIndicator> sameNameConfigs = chartIndicatorDao.selectByName(loginUserInfo.getUserId(), name, TYPE_CLASS.equals(config.getType()), config.getPid());
                if (sameNameConfigs.size() > 0) {
                    throw new RuntimeException("[" + name + "]名称已存在！");
                }
            }
            config.setName(name);
        }
        // The description is overwritten even when null, while a blank name leaves the stored name
        // unchanged.
        config.setDes(description);
        return config;
    }

}
