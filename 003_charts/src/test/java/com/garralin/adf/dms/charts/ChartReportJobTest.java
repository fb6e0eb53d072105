/*
 * Integration tests of ChartReportService on the ChartsTestBase setup. A save helper builds a
 * unique root group with two sub groups and two reports. The tests then check the tree, the
 * flattened report list, moves and the cascading delete, followed by the validation messages for
 * root placement, names, parents and cycles. Only the root needs a unique name, since names are
 * checked within their parent.
 */
package com.garralin.adf.dms.charts;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garralin.adf.dms.charts.dto.ChartReportDTO;
import com.garralin.adf.dms.charts.dto.ChartTypeEnum;
import com.garralin.adf.dms.charts.entity.ChartReport;
import com.garralin.adf.dms.charts.service.ChartReportService;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;

/**
 * Chart reports: a tree of groups and reports, moves between groups and deletes.
 */
class ChartReportJobTest extends ChartsTestBase {

    @Resource
    private ChartReportService chartReportService;

    /**
     * Saves a new node with an empty JSON config and returns the generated id.
     */
    private String save(String name, String pid, ChartTypeEnum type) {
        ChartReport report = new ChartReport();
        report.setName(name);
        report.setPid(pid);
        report.setType(type.getValue());
        report.setConfig("{}");
        return chartReportService.saveReport(report);
    }

    @Test
    void reportsInGroups() {
        String root = save(unique("reports"), null, ChartTypeEnum.Group);
        String a = save("A", root, ChartTypeEnum.Group);
        String b = save("B", root, ChartTypeEnum.Group);
        String r1 = save("r1", a, ChartTypeEnum.Vertical);
        String r2 = save("r2", a, ChartTypeEnum.Vertical);

        // tree(false) leaves reports out, so A shows no children although it holds r1 and r2.
        // listReport still reaches both through A.
        ChartReportDTO rootNode = chartReportService.tree(false, null).stream().filter(n -> n.getId().equals(root)).findFirst().orElseThrow();
        assertThat(rootNode.getChildren()).extracting(ChartReportDTO::getName).containsExactly("A", "B");
        assertThat(rootNode.getChildren().get(0).getChildren()).isEmpty();
        assertThat(chartReportService.listReport(root, null)).extracting(ChartReportDTO::getId).containsExactly(r1, r2);

        // r2 moves first into B, then r1 after it
        chartReportService.moveChartReport(r2, b, 0);
        // r2 was renumbered to 1 by the first move, so order 1 places r1 right after it.
        chartReportService.moveChartReport(r1, b, 1);
        assertThat(chartReportService.listReport(b, null)).extracting(ChartReportDTO::getId).containsExactly(r2, r1);

        // Deleting the root removes its whole subtree, so r1 is gone as well.
        chartReportService.deleteReport(root);
        assertThat(chartReportService.getDetail(r1)).isNull();
    }

    @Test
    void reportRules() {
        String root = save(unique("reports"), null, ChartTypeEnum.Group);
        String report = save("r", root, ChartTypeEnum.Vertical);
        String child = save("child", root, ChartTypeEnum.Group);

        // A report without a parent is refused, because only groups may be roots.
        assertThatThrownBy(() -> save("loose", null, ChartTypeEnum.Vertical)).hasMessage("未指定报表分组");
        // A report named r already sits in root.
        assertThatThrownBy(() -> save("r", root, ChartTypeEnum.Vertical)).hasMessage("[r]名称已存在！");
        // A report id given as the parent fails the group check.
        assertThatThrownBy(() -> save("x", report, ChartTypeEnum.Vertical)).hasMessage("报表只能存在分类下！");
        // child lies below root, so moving root into child would form a loop.
        assertThatThrownBy(() -> chartReportService.moveChartReport(root, child, 0)).hasMessage("不允许移动到子节点下");
    }
}
