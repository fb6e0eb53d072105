/*
 * Manages chart reports as one tree, with groups (type 0) as inner nodes and reports beneath them.
 * Every read and move loads all rows with selectAll and walks them in memory by pid. Saves check
 * the parent and name before inserting. Moves renumber the target siblings 1..n. Only groups may
 * sit at the root (null pid). Names must be unique within a parent, and a node may never go below
 * itself. Each public method runs in one transaction that rolls back on any exception.
 */
package com.garralin.adf.dms.charts.service.impl;

import com.garralin.adf.dms.charts.dao.ChartReportDao;
import com.garralin.adf.dms.charts.dto.ChartReportDTO;
import com.garralin.adf.dms.charts.dto.ChartTypeEnum;
import com.garralin.adf.dms.charts.entity.ChartReport;
import com.garralin.adf.dms.charts.service.ChartReportService;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Resource;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Chart reports, kept as a tree of groups (type 0) and reports like the chart scenes.
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class ChartReportServiceImpl implements ChartReportService {
    @Resource
    private ChartReportDao chartReportDao;

    @Override
    public List<ChartReportDTO> tree(Boolean withDataReport, String keyword) {
        // The walk starts from rows whose pid is null, and a null withDataReport counts as false.
        return children(chartReportDao.selectAll(), null, keyword, Boolean.TRUE.equals(withDataReport));
    }

    @Override
    public List<ChartReportDTO> listReport(String pid, String keyword) {
        List<ChartReportDTO> result = new ArrayList<>();
        collectReports(chartReportDao.selectAll(), pid, keyword, result);
        return result;
    }

    @Override
    public ChartReportDTO getDetail(String id) {
        ChartReport report = chartReportDao.selectByPrimaryKey(id);
        // Returns null for an unknown id. Unlike tree nodes, the returned DTO keeps its config.
        return report == null ? null : toDTO(report);
    }

    @Override
    public String saveReport(ChartReport report) {
        Assert.isTrue(!StringUtil.isEmptyOrWhiteSpace(report.getName()), "请设置报表名称！");
        // A blank id and an id with no row both take the insert path. A given id that has no row
        // is kept as the new row's id.
        ChartReport exist = StringUtil.isEmpty(report.getId()) ? null : chartReportDao.selectByPrimaryKey(report.getId());
        if (exist == null) {
            Assert.notNull(report.getType(), "未设置报表类型");
            if (StringUtil.isEmpty(report.getId())) {
                // A random UUID without dashes, which gives 32 hex characters.
                report.setId(UUID.randomUUID().toString().replace("-", ""));
            }
            // A blank pid is stored as null so that the tree walk, which starts at a null pid,
            // finds root groups.
            if (StringUtil.isEmptyOrWhiteSpace(report.getPid())) {
                Assert.isTrue(isGroup(report), "未指定报表分组");
                report.setPid(null);
            } else {
                checkParent(report.getPid());
            }
            checkName(report);
            // New rows go last among their siblings. If the max order there is 4, the new row gets
            // 5; if there are no siblings, it gets 1.
            Integer order = chartReportDao.queryMaxOrder(report.getPid());
            report.setOrder(order == null ? 1 : order + 1);
            report.setCreateTime(new Date());
            chartReportDao.insert(report);
        } else {
            // On update, type and parent come from the stored row, so a save can neither retype
            // nor move a node. Only moveChartReport changes the parent.
            report.setType(exist.getType());
            report.setPid(exist.getPid());
            checkName(report);
            // the mapper writes only name, des and config
            chartReportDao.updateByPrimaryKeySelective(report);
        }
        return report.getId();
    }

    @Override
    public void deleteReport(String id) {
        ChartReport report = chartReportDao.selectByPrimaryKey(id);
        Assert.notNull(report, "报表不存在！");
        // descendantIds follows pid links through all rows. The node's own id is added so that the
        // node and its subtree go in one delete.
        List<String> ids = ListUtil.descendantIds(chartReportDao.selectAll(), id, ChartReport::getId, ChartReport::getPid);
        ids.add(id);
        chartReportDao.deleteByIdList(ids);
    }

    @Override
    public void moveChartReport(String id, String pid, Integer order) {
        if (id == null || order == null) {
            throw new RuntimeException("参数错误");
        }
        // Catches a node moved under itself. Moves into its own descendants are caught further
        // down.
        if (StringUtil.equals(id, pid)) {
            throw new RuntimeException("不允许移动到节点本身下");
        }
        ChartReport report = chartReportDao.selectByPrimaryKey(id);
        Assert.notNull(report, "报表不存在，此次移动无效");
        // Same root rule as on save: only groups may move to the root, and a blank pid becomes
        // null.
        if (StringUtil.isEmptyOrWhiteSpace(pid)) {
            Assert.isTrue(isGroup(report), "不允许移动到根节点下");
            pid = null;
        } else {
            checkParent(pid);
        }
        List<ChartReport> all = chartReportDao.selectAll();
        // The cycle and name checks run only when the parent changes. If pid lay in the node's
        // subtree, the move would form a loop. pid is set before checkName so that the name is
        // checked among the target's children.
        if (!StringUtil.equals(report.getPid(), pid)) {
            if (ListUtil.descendantIds(all, id, ChartReport::getId, ChartReport::getPid).contains(pid)) {
                throw new RuntimeException("不允许移动到子节点下");
            }
            report.setPid(pid);
            checkName(report);
        }
        // pid is reassigned above, so the lambda needs this unchanging copy.
        String parentId = pid;
        // The moved node is left out so it is not counted twice when it is inserted again.
        List<ChartReport> children = ListUtil.findAll(all, r -> StringUtil.equals(r.getPid(), parentId) && !r.getId().equals(id));
        // In the tests, r2 enters an empty group with order 0 and comes first. r1 then enters with
        // order 1 and lands after r2, which had been renumbered to 1.
        ListUtil.insertAfterOrder(children, report, order, ChartReport::getOrder);
        // Every sibling is rewritten with order i+1 and the target pid. That write also moves the
        // node itself and closes any gaps in the old numbering.
        for (int i = 0; i < children.size(); i++) {
            chartReportDao.updateOrderAndPid(children.get(i).getId(), i + 1, pid);
        }
    }

    private void checkParent(String pid) {
        // The parent must exist and be a group, so reports never hold children.
        ChartReport parent = chartReportDao.selectByPrimaryKey(pid);
        Assert.notNull(parent, "父分类不存在！");
        Assert.isTrue(isGroup(parent), "报表只能存在分类下！");
    }

    private void checkName(ChartReport report) {
        // The lookup gets the parent and whether the node is a group. The node's own row is
        // ignored, so re-saving it under its own name does not collide.
        List<ChartReport> exist = chartReportDao.selectByName(report.getName(), isGroup(report), report.getPid());
        if (ListUtil.exist(exist, r -> !r.getId().equals(report.getId()))) {
            throw new RuntimeException("[" + report.getName() + "]名称已存在！");
        }
    }

    private boolean isGroup(ChartReport report) {
        // Objects.equals lets a null type count as not a group instead of throwing.
        return Objects.equals(ChartTypeEnum.Group.getValue(), report.getType());
    }

    private boolean matches(ChartReport report, String keyword) {
        // An empty keyword matches everything. Otherwise a node matches on an exact id or on a
        // case-insensitive substring of its name, so "SAL" matches "sales".
        return StringUtil.isEmpty(keyword) || report.getId().equals(keyword)
                || report.getName().toLowerCase().contains(keyword.toLowerCase());
    }

    private List<ChartReportDTO> children(List<ChartReport> all, String pid, String keyword, boolean withDataReport) {
        List<ChartReportDTO> result = new ArrayList<>();
        for (ChartReport report : ListUtil.findAll(all, r -> StringUtil.equals(pid, r.getPid()))) {
            // Without data reports, reports are skipped before recursing, so the tree holds groups
            // only.
            if (!withDataReport && !isGroup(report)) {
                continue;
            }
            List<ChartReportDTO> children = children(all, report.getId(), keyword, withDataReport);
            // A node is kept if it matches or still has a kept child. A keyword therefore keeps
            // the path from the root down to each hit.
            if (matches(report, keyword) || children.size() > 0) {
                ChartReportDTO dto = toDTO(report);
                // Tree nodes carry no config; getDetail is the way to read it.
                dto.setConfig(null);
                dto.setChildren(children);
                result.add(dto);
            }
        }
        return result;
    }

    private void collectReports(List<ChartReport> all, String pid, String keyword, List<ChartReportDTO> result) {
        for (ChartReport report : ListUtil.findAll(all, r -> StringUtil.equals(pid, r.getPid()))) {
            // Groups are descended but never added. A group matching the keyword does not bring
            // its reports along.
            if (isGroup(report)) {
                collectReports(all, report.getId(), keyword, result);
            } else if (matches(report, keyword)) {
                result.add(toDTO(report));
            }
        }
    }

    private ChartReportDTO toDTO(ChartReport report) {
        ChartReportDTO dto = new ChartReportDTO();
        // Copies the properties that share a name, which leaves children null.
        BeanUtils.copyProperties(report, dto);
        return dto;
    }
}
