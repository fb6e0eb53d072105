/*
 * Loads a small GeoJSON file into an HBase-type pool once for the class and reads it back through
 * AtlasDataSourceServiceImpl. The setup points the toolkit store at a temporary directory, starts
 * the load and polls the listing until the dataset appears. The tests then check the listing, the
 * metadata derived from the file, and that other data source types and malformed urls are refused.
 */
package com.garralin.adf.dms.datasource.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.dto.atlas.AtlasFeatureClassDTO;
import com.garralin.adf.dms.datasource.dto.atlas.AtlasSimpleDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.util.AtlasDataSourceUtil;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.field.FieldType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The atlas big-data pool jobs through the toolkit (its stand-in keeps the pool in a local store):
 * a file is loaded into a pool dataset by the data line, then listed and described.
 */
class AtlasDataSourceServiceImplTest {

    @TempDir
    static Path dir;

    /**
     * Created with new, without Spring, and shared by the setup and both tests.
     */
    private static final AtlasDataSourceServiceImpl service = new AtlasDataSourceServiceImpl();

    /**
     * Every test starts from this HBase-type data source and changes its url or type to provoke a
     * refusal.
     */
    private static DataSourceDTO pool(String url) {
        DataSourceDTO dataSource = new DataSourceDTO();
        dataSource.setKey("pool1");
        dataSource.setName("pool");
        dataSource.setDataSourceType(DataSourceTypeEnum.HBase.getValue());
        dataSource.setUrl(url);
        return dataSource;
    }

    @BeforeAll
    static void loadRoads() throws Exception {
        // Set before the load and the first listing, so both use the store under the temporary
        // directory.
        System.setProperty("atlas.toolkit.store", dir.resolve("store").toString());
        // Two LineString features with whole-number lanes values; their x coordinates run from 0
        // to 3, which fixes the extent checked below.
        Files.write(dir.resolve("roads.geojson"), ("{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"properties\":{\"name\":\"a\",\"lanes\":2},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[0,0],[1,1]]}},"
                + "{\"type\":\"Feature\",\"properties\":{\"name\":\"b\",\"lanes\":4},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[1,1],[3,2]]}}]}")
                .getBytes(StandardCharsets.UTF_8));
        // The target url is the pool url followed by the dataset name roads, the name the listing
        // must report.
        AtlasDataSourceUtil.inputData(dir.resolve("roads").toString(), "geojson", "hbase://h1:2181/gis/ds1/roads", "gw-vector", true);
        // inputData may return before the pool shows the dataset, so the setup polls every 100 ms
        // until a 30 s deadline, about 300 listings. Missing the deadline fails the setup and with
        // it both tests.
        long end = System.currentTimeMillis() + 30000;
        while (service.listDatasets(pool("h1:2181/gis/ds1")).isEmpty()) {
            assertTrue(System.currentTimeMillis() < end, "the data line did not load the pool");
            Thread.sleep(100);
        }
    }

    @Test
    void loadedFeatureClassIsListedAndDescribed() {
        List<AtlasSimpleDatasetDTO> datasets = service.listDatasets(pool("h1:2181/gis/ds1"));
        // Exactly one dataset is expected because the store directory is new on each run.
        assertEquals(1, datasets.size());
        assertEquals("roads", datasets.get(0).getName());

        AtlasFeatureClassDTO roads = (AtlasFeatureClassDTO) service.getDatasetDetail(pool("h1:2181/gis/ds1"), "roads");
        // LineString geometries give a Polyline feature class.
        assertEquals(FeatureType.Polyline.getValue(), roads.getFeatureType());
        // The largest x among the coordinates 0, 1, 1 and 3 is 3.0.
        assertEquals(3.0, roads.getExtent().getXmax());
        // 4326 is the srid the test expects, since the file declares no spatial reference of its
        // own.
        assertEquals(4326, roads.getSpatialRef().getSrid());
        FieldDTO lanes = roads.getFields().stream().filter(f -> f.getName().equals("lanes")).findFirst().orElseThrow();
        // The lanes values 2 and 4 are whole numbers, so the field is typed Int.
        assertEquals(FieldType.Int.getValue(), lanes.getFieldType());
        // The shape field named by the detail must be the field typed Shape in the field list.
        assertEquals(roads.getShapeField(), roads.getFields().stream()
                .filter(f -> f.getFieldType() == FieldType.Shape.getValue()).findFirst().orElseThrow().getName());
    }

    @Test
    void onlyHBasePoolsAndWellFormedUrlsAreAccepted() {
        DataSourceDTO notPool = pool("h1:2181/gis/ds1");
        // A well-formed pool url with a PostgreSql type is still refused.
        notPool.setDataSourceType(DataSourceTypeEnum.PostgreSql.getValue());
        assertThrows(RuntimeException.class, () -> service.listDatasets(notPool));
        // A url without path parts cannot name a pool and is refused.
        assertThrows(RuntimeException.class, () -> service.listDatasets(pool("nodataset")));
    }
}
