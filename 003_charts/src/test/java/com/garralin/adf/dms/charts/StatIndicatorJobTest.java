/*
 * Tests the indicator service and the chart data query service against the shared Spring context
 * and database. The cases cover nested class trees, indicator order, enabling, ownership,
 * validation messages, and reading rows from a result table that the test creates with
 * JdbcTemplate. One helper adds a class through addIndicatorClass. The other builds a table-typed
 * indicator with one field named amount, which tests adjust before adding it. Ownership tests
 * depend on call order: u1 creates, then a second login as u2 acts.
 */
package com.garralin.adf.dms.charts;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garralin.adf.dms.charts.dto.ChartDataQueryParam;
import com.garralin.adf.dms.charts.dto.IndicatorFieldDTO;
import com.garralin.adf.dms.charts.dto.StatDataTypeEnum;
import com.garralin.adf.dms.charts.dto.StatIndicatorClassEditDTO;
import com.garralin.adf.dms.charts.dto.StatIndicatorDTO;
import com.garralin.adf.dms.charts.dto.StatIndicatorSimpleDTO;
import com.garralin.adf.dms.charts.dto.StatScheduleDTO;
import com.garralin.adf.dms.charts.dto.StatTimeUnitEnum;
import com.garralin.adf.dms.charts.service.ChartDataQueryService;
import com.garralin.adf.dms.charts.service.StatIndicatorService;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Statistic indicators and the chart data read from an indicator's result table.
 */
class StatIndicatorJobTest extends ChartsTestBase {

    @Resource
    private StatIndicatorService statIndicatorService;
    @Resource
    private ChartDataQueryService chartDataQueryService;
    @Resource
    private JdbcTemplate jdbcTemplate;

    /**
     * Passing null as fatherId makes a top-level class, which tree lists directly; the returned id
     * serves as the pid of sub classes and indicators.
     */
    private String addClass(String name, String fatherId) {
        StatIndicatorClassEditDTO editDTO = new StatIndicatorClassEditDTO();
        editDTO.setName(name);
        editDTO.setFatherId(fatherId);
        return statIndicatorService.addIndicatorClass(editDTO);
    }

    /**
     * The pid must be a class id, not an indicator id, and the single field is required:
     * indicatorRules shows that null fields are refused.
     */
    private StatIndicatorDTO indicator(String name, String pid) {
        IndicatorFieldDTO field = new IndicatorFieldDTO();
        field.setName("amount");
        StatIndicatorDTO indicator = new StatIndicatorDTO();
        indicator.setName(name);
        indicator.setPid(pid);
        indicator.setDataType(StatDataTypeEnum.Table.getValue());
        indicator.setIndicatorFields(Collections.singletonList(field));
        return indicator;
    }

    @Test
    void classifyOrderEnableAndDeleteIndicators() {
        login("u1");
        String classId = addClass(unique("class"), null);
        String subId = addClass("sub", classId);
        String first = statIndicatorService.addStatIndicator(indicator("first", subId));
        String second = statIndicatorService.addStatIndicator(indicator("second", subId));

        // tree returns the top-level classes; the sub class is root's first child and holds both
        // indicators in the order they were added.
        StatIndicatorSimpleDTO root = statIndicatorService.tree(true, null).stream()
                .filter(c -> c.getId().equals(classId)).findFirst().orElseThrow();
        assertThat(root.getChildren().get(0).getChildren()).extracting(StatIndicatorSimpleDTO::getName).containsExactly("first", "second");
        // Listing by the top class also finds indicators in its sub class, and the text sec
        // matches only second.
        assertThat(statIndicatorService.listIndicator(classId, "sec")).extracting(StatIndicatorDTO::getId).containsExactly(second);

        // second goes first, first is disabled
        statIndicatorService.moveIndicatorOrder(second, subId, 0);
        assertThat(statIndicatorService.listIndicator(classId, null)).extracting(StatIndicatorDTO::getId).containsExactly(second, first);
        statIndicatorService.enableStatConfigIndicator(first, false);
        assertThat(statIndicatorService.getIndicatorDetail(first, false).getEnable()).isFalse();

        // Deleting the top class also removes the indicators of its sub class, so second no longer
        // has a detail record.
        statIndicatorService.deleteStatIndicator(classId);
        assertThat(statIndicatorService.getIndicatorDetail(second)).isNull();
    }

    @Test
    void indicatorRules() {
        login("u1");
        String classId = addClass(unique("class"), null);
        String indicatorId = statIndicatorService.addStatIndicator(indicator("i", classId));

        StatIndicatorDTO noFields = indicator("n", classId);
        noFields.setIndicatorFields(null);
        assertThatThrownBy(() -> statIndicatorService.addStatIndicator(noFields)).hasMessage("请设置指标字段！");
        assertThatThrownBy(() -> statIndicatorService.addStatIndicator(indicator("x", indicatorId))).hasMessage("只能在分类下添加指标！");
        // Names must be unique within a class; the duplicate name appears in brackets in the
        // message.
        assertThatThrownBy(() -> statIndicatorService.addStatIndicator(indicator("i", classId))).hasMessage("[i]名称已存在！");
        String sub = addClass("sub", classId);
        // A class cannot be moved under its own sub class.
        assertThatThrownBy(() -> statIndicatorService.moveIndicatorOrder(classId, sub, 0)).hasMessage("不允许移动到子节点下");

        login("u2");
        // Now logged in as u2, deleting u1's indicator is refused.
        assertThatThrownBy(() -> statIndicatorService.deleteStatIndicator(indicatorId)).hasMessage("指标不属于当前用户！");
    }

    @Test
    void anotherUserCannotDisableAnIndicator() {
        login("u1");
        String indicatorId = statIndicatorService.addStatIndicator(indicator("i", addClass(unique("class"), null)));

        login("u2");
        assertThatThrownBy(() -> statIndicatorService.enableStatConfigIndicator(indicatorId, false)).hasMessage("指标不属于当前用户！");
        // The refused call leaves the indicator enabled, as read back while still logged in as u2.
        assertThat(statIndicatorService.getIndicatorDetail(indicatorId, false).getEnable()).isTrue();
    }

    @Test
    void scheduledSqlIndicatorReadsItsSourceThroughTheLicenceCheck() {
        login("u1");
        StatIndicatorDTO indicator = indicator("scheduled", addClass(unique("class"), null));
        indicator.setDataType(StatDataTypeEnum.SQLQuery.getValue());
        indicator.setDsKey("source");
        indicator.setDataSql("select 1 as amount");
        StatScheduleDTO schedule = new StatScheduleDTO();
        schedule.setStatTimeUnit(StatTimeUnitEnum.Daily.getValue());
        indicator.setStatSchedule(schedule);
        // With a data source, SQL and daily schedule set, adding fails at the licence check; only
        // the message prefix is asserted.
        assertThatThrownBy(() -> statIndicatorService.addStatIndicator(indicator)).hasMessageStartingWith("License check");
    }

    @Test
    void chartDataOfAResultTableFilteredByYearAndDistrict() {
        login("u1");
        // A new table per run, named with nanoTime, so rows from earlier runs never mix in.
        String table = "stat_test_" + System.nanoTime();
        jdbcTemplate.execute("create table " + table + " (year integer, code varchar(12), amount double precision)");
        // Four rows: district 320100 has years 2020, 2021 and 2022 with amounts 1, 2 and 3; 320200
        // has only 2021 with amount 4.
        jdbcTemplate.update("insert into " + table + " values (2020, '320100', 1), (2021, '320100', 2), (2022, '320100', 3), (2021, '320200', 4)");
        String classId = addClass(unique("class"), null);
        StatIndicatorDTO indicator = indicator("amounts", classId);
        // The dataset id names the new table after a fixed prefix, and the time and district
        // fields name the columns that the year and district filters work on.
        indicator.setDatasetId("key:3:" + table);
        indicator.setTimeField("year");
        indicator.setDistrictField("code");
        String indicatorId = statIndicatorService.addStatIndicator(indicator);

        ChartDataQueryParam param = new ChartDataQueryParam();
        param.setIndicator(indicatorId);
        // 2021 with an open end keeps 2021 and 2022 and drops 2020, as the expected amounts show.
        param.setYearfilter("2021,");
        // 320300 has no rows and 320200 is not listed, so only 320100 remains, giving amounts 2.0
        // and 3.0 in year order.
        param.setXzqhfilter("320100,320300");
        List<Map<String, Object>> rows = chartDataQueryService.queryChartData(param);
        assertThat(rows).extracting(r -> r.get("amount")).containsExactly(2.0, 3.0);
        // the same request again within the cache's life is answered from the cache
        assertThat(chartDataQueryService.queryChartDataUseCache(param)).isEqualTo(rows);
        // isSameAs shows that a repeated cached call returns the very same list object, not merely
        // an equal one.
        assertThat(chartDataQueryService.queryChartDataUseCache(param)).isSameAs(chartDataQueryService.queryChartDataUseCache(param));

        // a disabled indicator gives no data
        statIndicatorService.enableStatConfigIndicator(indicatorId, false);
        // Once disabled, the indicator's data query fails with a message instead of returning
        // rows.
        assertThatThrownBy(() -> chartDataQueryService.queryChartData(param)).hasMessage("统计指标已停用！");
    }
}
