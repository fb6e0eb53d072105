/*
 * Manages a tree of statistic configuration rows kept in one table, where type 0 rows are classes
 * and type 1 rows are indicators bound to a dataset. Classes may sit at the top level or under
 * another class, while indicators must sit under a class. Every add goes through insert, which
 * checks the name, the parent and sibling name uniqueness, then appends after the largest sibling
 * order. list builds the class tree in memory from a single selectAll and filters it by keyword,
 * and queryStatResult turns an indicator's configured field names into exact-match filters on its
 * dataset. The whole class rolls back on any Exception, so a failed Assert partway through a move
 * undoes the order updates already written.
 */
package com.garralin.adf.dms.catalog.service.impl;

import cn.hutool.core.util.IdUtil;

import com.garralin.adf.dms.catalog.dao.CmCountStatConfigDao;
import com.garralin.adf.dms.catalog.dto.stat.CountStatClassDTO;
import com.garralin.adf.dms.catalog.dto.stat.CountStatIndicatorDTO;
import com.garralin.adf.dms.catalog.dto.stat.edit.CountStatClassEditDTO;
import com.garralin.adf.dms.catalog.entity.CmCountStatConfig;
import com.garralin.adf.dms.catalog.service.CountStatConfigService;
import com.garralin.adf.dms.catalog.util.DatasetSqlQueryUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
@Transactional(rollbackFor = Exception.class)
public class CountStatConfigServiceImpl implements CountStatConfigService {
    /**
     * The constants sit on the left of every equals check, so a row with a null type compares as
     * false rather than throwing.
     */
    protected static final Integer TYPE_CLASS = 0;
    protected static final Integer TYPE_INDICATOR = 1;

    @Resource
    private CmCountStatConfigDao countStatConfigDao;
    @Resource
    private GeoDatabaseService geoDatabaseService;

    @Override
    public List<CountStatClassDTO> list(String keyword) {
        // A null father id selects the roots, so the tree starts at the top-level classes.
        return children(countStatConfigDao.selectAll(), null, keyword);
    }

    @Override
    public CountStatIndicatorDTO getDetail(Long id) {
        CmCountStatConfig config = countStatConfigDao.selectByPrimaryKey(id);
        // Rejects both unknown ids and ids of classes, so a class can never be returned as an
        // indicator.
        Assert.isTrue(config != null && TYPE_INDICATOR.equals(config.getType()), "统计成果不存在！");
        return toIndicatorDTO(config);
    }

    @Override
    public Long addStatClass(CountStatClassEditDTO addDTO) {
        CmCountStatConfig config = new CmCountStatConfig();
        // The id is generated before the insert, so it can be returned without reading the row
        // back.
        config.setId(IdUtil.getSnowflakeNextId());
        config.setType(TYPE_CLASS);
        config.setName(addDTO.getName());
        config.setDes(addDTO.getDes());
        // A null father makes a top-level class; insert then checks whether the parent is allowed.
        config.setFatherId(addDTO.getFatherId());
        insert(config);
        return config.getId();
    }

    @Override
    public void updateStatClass(CountStatClassEditDTO editDTO) {
        // Only the name and description change here; the parent and order change through
        // moveConfigOrder.
        CmCountStatConfig config = getConfig(editDTO.getId(), TYPE_CLASS);
        config.setName(editDTO.getName());
        config.setDes(editDTO.getDes());
        checkName(config);
        countStatConfigDao.updateByPrimaryKey(config);
    }

    @Override
    public void deleteStatConfig(Long id) {
        // Either type is accepted, so the same call deletes a class or an indicator.
        Assert.notNull(countStatConfigDao.selectByPrimaryKey(id), "统计成果配置不存在！");
        // Descendants are worked out from the in-memory rows by following fatherId links, and the
        // node's own id is added so that one batch delete removes everything.
        List<Long> ids = ListUtil.descendantIds(countStatConfigDao.selectAll(), id, CmCountStatConfig::getId, CmCountStatConfig::getFatherId);
        ids.add(id);
        countStatConfigDao.deleteByIds(ids);
    }

    @Override
    public Long addStatIndicator(CountStatIndicatorDTO addDTO) {
        Assert.isTrue(StringUtil.isNotEmpty(addDTO.getDatasetId()), "请设置统计结果数据集！");
        CmCountStatConfig config = new CmCountStatConfig();
        // All matching properties are copied, including fatherId and the field names; id, type and
        // order are then overwritten, so any client values for them are ignored.
        BeanUtils.copyProperties(addDTO, config);
        config.setId(IdUtil.getSnowflakeNextId());
        config.setType(TYPE_INDICATOR);
        insert(config);
        return config.getId();
    }

    @Override
    public void updateStatIndicator(CountStatIndicatorDTO editDTO) {
        CmCountStatConfig config = getConfig(editDTO.getId(), TYPE_INDICATOR);
        // This runs after getConfig, so an unknown id reports "not found" before the missing
        // dataset is reported.
        Assert.isTrue(StringUtil.isNotEmpty(editDTO.getDatasetId()), "请设置统计结果数据集！");
        config.setName(editDTO.getName());
        config.setDes(editDTO.getDes());
        config.setDatasetId(editDTO.getDatasetId());
        config.setTimeField(editDTO.getTimeField());
        config.setDistrictNameField(editDTO.getDistrictNameField());
        config.setDistrictCodeField(editDTO.getDistrictCodeField());
        checkName(config);
        countStatConfigDao.updateByPrimaryKey(config);
    }

    @Override
    public void moveConfigOrder(Long id, Long fatherId, Integer order) {
        // A null fatherId is allowed and means a move to the top level.
        Assert.isTrue(id != null && order != null, "参数错误");
        Assert.isTrue(!id.equals(fatherId), "不允许移动到节点本身下");
        CmCountStatConfig config = countStatConfigDao.selectByPrimaryKey(id);
        Assert.notNull(config, "节点不存在，此次移动无效");
        List<CmCountStatConfig> all = countStatConfigDao.selectAll();
        // Parent checks run only when the parent actually changes; reordering within the same
        // parent skips them.
        if (!Objects.equals(config.getFatherId(), fatherId)) {
            // Refusing a descendant as the new parent keeps the tree free of cycles.
            Assert.isTrue(!ListUtil.descendantIds(all, id, CmCountStatConfig::getId, CmCountStatConfig::getFatherId).contains(fatherId), "不允许移动到子节点下");
            checkFather(fatherId, config.getType());
            config.setFatherId(fatherId);
            checkName(config);
        }
        // The siblings come from rows loaded before the change and leave out the moved node, so it
        // is counted only once when it is put back.
        List<CmCountStatConfig> children = ListUtil.findAll(all, c -> Objects.equals(c.getFatherId(), fatherId) && !c.getId().equals(id));
        ListUtil.insertAfterOrder(children, config, order, CmCountStatConfig::getOrder);
        // Every sibling is renumbered from 1 and saved, which also stores the moved node's new
        // fatherId. For example, orders 1, 5, 9 plus the moved node become 1 to 4. The former
        // siblings keep their orders.
        for (int i = 0; i < children.size(); i++) {
            CmCountStatConfig child = children.get(i);
            child.setOrder(i + 1);
            countStatConfigDao.updateByPrimaryKey(child);
        }
    }

    @Override
    public DataQueryResult queryStatResult(Long id, String time, String districtName, String districtCode) {
        CmCountStatConfig config = getConfig(id, TYPE_INDICATOR);
        // Insertion order fixes the order of the SQL conditions and of their bound arguments: time
        // first, then district name, then district code.
        Map<String, Object> fieldValues = new LinkedHashMap<>();
        putFilter(fieldValues, config.getTimeField(), time);
        putFilter(fieldValues, config.getDistrictNameField(), districtName);
        putFilter(fieldValues, config.getDistrictCodeField(), districtCode);
        // Exact matches only, at most 10000 rows, and no geometry.
        return DatasetSqlQueryUtil.query(geoDatabaseService, config.getDatasetId(), fieldValues, false, 10000, false);
    }

    private void putFilter(Map<String, Object> fieldValues, String field, String value) {
        // An empty value adds no filter. A non-empty value for a field the indicator has not
        // configured fails instead of being ignored.
        if (StringUtil.isNotEmpty(value)) {
            Assert.isTrue(StringUtil.isNotEmpty(field), "统计成果未设置过滤字段！");
            fieldValues.put(field, value);
        }
    }

    private void insert(CmCountStatConfig config) {
        // A name made only of whitespace counts as missing.
        Assert.isTrue(!StringUtil.isEmptyOrWhiteSpace(config.getName()), "请设置名称！");
        checkFather(config.getFatherId(), config.getType());
        checkName(config);
        Integer order = countStatConfigDao.queryMaxOrder(config.getFatherId());
        // If the largest sibling order is 3, the new row gets 4. A null result, when there are no
        // siblings, gives 1.
        config.setOrder(order == null ? 1 : order + 1);
        countStatConfigDao.insert(config);
    }

    /**
     * Entries go under a class; only classes may be at the top level.
     */
    private void checkFather(Long fatherId, Integer type) {
        if (fatherId == null) {
            Assert.isTrue(TYPE_CLASS.equals(type), "统计成果只能存在分类下！");
            return;
        }
        // The same rule covers both types: classes nest under classes, and nothing can be placed
        // under an indicator.
        CmCountStatConfig father = countStatConfigDao.selectByPrimaryKey(fatherId);
        Assert.isTrue(father != null && TYPE_CLASS.equals(father.getType()), "父分类不存在！");
    }

    private void checkName(CmCountStatConfig config) {
        // The lookup is keyed by name, type and father, so uniqueness is judged within one parent.
        List<CmCountStatConfig> same = countStatConfigDao.selectByName(config.getName(), config.getType(), config.getFatherId());
        // Rows with the config's own id are skipped, so an update does not clash with itself. A
        // new config's freshly generated id matches no stored row.
        if (ListUtil.exist(same, c -> !c.getId().equals(config.getId()))) {
            throw new RuntimeException("[" + config.getName() + "]名称已存在！");
        }
    }

    private CmCountStatConfig getConfig(Long id, Integer type) {
        Assert.notNull(id, "请指定标识！");
        CmCountStatConfig config = countStatConfigDao.selectByPrimaryKey(id);
        // The message is chosen by the requested type, not by the stored row's type.
        Assert.isTrue(config != null && type.equals(config.getType()), TYPE_CLASS.equals(type) ? "统计成果分类不存在！" : "统计成果不存在！");
        return config;
    }

    private List<CountStatClassDTO> children(List<CmCountStatConfig> all, Long fatherId, String keyword) {
        List<CountStatClassDTO> result = new ArrayList<>();
        // Only classes recurse. Each level rescans the full list, so the work grows with the
        // number of rows times the number of classes.
        for (CmCountStatConfig config : ListUtil.findAll(all, c -> Objects.equals(fatherId, c.getFatherId()) && TYPE_CLASS.equals(c.getType()))) {
            CountStatClassDTO dto = new CountStatClassDTO();
            BeanUtils.copyProperties(config, dto);
            dto.setChildren(children(all, config.getId(), keyword));
            // A class whose name matches keeps all of its indicators; otherwise only indicators
            // whose own names match are kept.
            boolean classMatch = matches(config, keyword);
            dto.setIndicators(ListUtil.convertAll(ListUtil.findAll(all, c -> config.getId().equals(c.getFatherId())
                    && TYPE_INDICATOR.equals(c.getType()) && (classMatch || matches(c, keyword))), this::toIndicatorDTO));
            // A class survives if it matches or if any child class or indicator survived. For
            // example, with the keyword "road", class "Traffic" holding indicator "Road length" is
            // kept with only that indicator.
            if (classMatch || dto.getChildren().size() > 0 || dto.getIndicators().size() > 0) {
                result.add(dto);
            }
        }
        return result;
    }

    private boolean matches(CmCountStatConfig config, String keyword) {
        // Case-insensitive substring match; an empty or null keyword matches every row.
        return StringUtil.isEmpty(keyword) || config.getName().toLowerCase().contains(keyword.toLowerCase());
    }

    private CountStatIndicatorDTO toIndicatorDTO(CmCountStatConfig config) {
        CountStatIndicatorDTO dto = new CountStatIndicatorDTO();
        BeanUtils.copyProperties(config, dto);
        return dto;
    }
}
