/*
 * Checks statistic classes and results built over a table the test creates through JdbcTemplate. A
 * class is added and two results are placed under it. The second result is moved to the front, and
 * rows are read from the first, filtered by year and district code. Deleting the class takes its
 * results with it. A second test covers the refusals for a result without a class, a duplicate
 * name, a result used as a father, a move under the class's own child, and a filter the result has
 * no field for. Neither test logs in.
 */
package com.garralin.adf.dms.catalog;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garralin.adf.dms.catalog.dto.stat.CountStatClassDTO;
import com.garralin.adf.dms.catalog.dto.stat.CountStatIndicatorDTO;
import com.garralin.adf.dms.catalog.dto.stat.edit.CountStatClassEditDTO;
import com.garralin.adf.dms.catalog.service.CountStatConfigService;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Statistic results: classes, results, their order, and the rows of a result filtered by
 * time and district.
 */
class CountStatConfigJobTest extends CatalogTestBase {

    @Resource
    private CountStatConfigService countStatConfigService;
    @Resource
    private JdbcTemplate jdbcTemplate;

    /**
     * A null father makes a top-level class, and the returned id is the class id.
     */
    private Long addClass(String name, Long fatherId) {
        CountStatClassEditDTO editDTO = new CountStatClassEditDTO();
        editDTO.setName(name);
        editDTO.setFatherId(fatherId);
        return countStatConfigService.addStatClass(editDTO);
    }

    /**
     * Every result built here reads its time from column year and its district from column code,
     * matching the table created below.
     */
    private CountStatIndicatorDTO result(String name, Long fatherId, String datasetId) {
        CountStatIndicatorDTO result = new CountStatIndicatorDTO();
        result.setName(name);
        result.setFatherId(fatherId);
        result.setDatasetId(datasetId);
        result.setTimeField("year");
        result.setDistrictCodeField("code");
        return result;
    }

    @Test
    void classesResultsOrderAndRows() {
        // The nanosecond suffix keeps table names from clashing with tables left by earlier runs.
        String table = "count_test_" + System.nanoTime();
        jdbcTemplate.execute("create table " + table + " (year varchar(4), code varchar(12), area double precision)");
        // Two rows share code 320100 in different years and two share year 2024, so the filter
        // below must apply both.
        jdbcTemplate.update("insert into " + table + " values ('2023', '320100', 1.5), ('2024', '320100', 2.5), ('2024', '320200', 3.5)");
        String className = unique("land");
        Long land = addClass(className, null);
        // The dataset id is the table name behind a fixed prefix, and the query below reads that
        // table.
        Long first = countStatConfigService.addStatIndicator(result("first", land, "key:3:" + table));
        Long second = countStatConfigService.addStatIndicator(result("second", land, "key:3:" + table));

        // Order 0 moves second to the front of class land.
        countStatConfigService.moveConfigOrder(second, land, 0);
        CountStatClassDTO listed = countStatConfigService.list(className).get(0);
        // The class is found by its unique name, and its results come back in the new order.
        assertThat(listed.getIndicators()).extracting(CountStatIndicatorDTO::getId).containsExactly(second, first);

        // Year 2024 drops the 2023 row and code 320100 drops the 320200 row, which leaves only
        // area 2.5.
        DataQueryResult rows = countStatConfigService.queryStatResult(first, "2024", null, "320100");
        assertThat(rows.getData()).extracting(r -> r.getAttributes().get("area")).containsExactly(2.5);

        countStatConfigService.deleteStatConfig(land);
        // After the class is deleted, its result is reported missing.
        assertThatThrownBy(() -> countStatConfigService.getDetail(first)).hasMessage("统计成果不存在！");
    }

    @Test
    void resultRules() {
        Long land = addClass(unique("land"), null);
        // Adding succeeds although the table named here does not exist, because nothing is read
        // when a result is added.
        Long result = countStatConfigService.addStatIndicator(result("r", land, "key:3:none"));
        // A result without a father class is refused.
        assertThatThrownBy(() -> countStatConfigService.addStatIndicator(result("x", null, "key:3:none"))).hasMessage("统计成果只能存在分类下！");
        assertThatThrownBy(() -> countStatConfigService.addStatIndicator(result("r", land, "key:3:none"))).hasMessage("[r]名称已存在！");
        // A result id given as father is refused, because only classes can hold results.
        assertThatThrownBy(() -> countStatConfigService.addStatIndicator(result("y", result, "key:3:none"))).hasMessage("父分类不存在！");
        Long sub = addClass("sub", land);
        // Moving land under its own child sub is refused.
        assertThatThrownBy(() -> countStatConfigService.moveConfigOrder(land, sub, 0)).hasMessage("不允许移动到子节点下");
        // The helper sets only time and district fields, so filtering on the third argument is
        // refused.
        assertThatThrownBy(() -> countStatConfigService.queryStatResult(result, null, "Nanjing", null)).hasMessage("统计成果未设置过滤字段！");
    }
}
