package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.geodb.postgresql.KingbaseWorkspaceFactory;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * The Kingbase workspace with the Kingbase driver against PostgreSQL, as far as that driver goes
 * there: it logs in and runs plain SQL, but statements with bound parameters fail on type ids
 * (Kingbase's are PostgreSQL's plus 0x20000000), so datasets are listed but not opened.
 */
class KingbaseWorkspaceTest {
    static String db;

    @BeforeAll
    static void createDb() throws Exception {
        db = TestDb.create("geodb_kb");
    }

    @AfterAll
    static void dropDb() throws Exception {
        TestDb.drop(db);
    }

    @Test
    void openRunSqlAndList() {
        IFeatureWorkspace ws = ((KingbaseWorkspaceFactory) new KingbaseWorkspaceFactory().setUseMetaTable(false))
                .openWorkspace(TestDb.HOST + "/" + db, TestDb.USER, TestDb.PASSWORD, null);
        assertNotNull(ws);
        try {
            ws.excuteSql("create table parcels(id serial primary key, name varchar(20), shape geometry(Point,4326))");
            assertEquals(2, ws.excuteSql("insert into parcels(name, shape) values ('a', st_geomfromtext('POINT(1 1)',4326)),"
                    + "('b', st_geomfromtext('POINT(2 2)',4326))"));
            assertEquals(2L, ((Number) ws.queryScalar("select count(*) from parcels")).longValue());
            List<String> names = ws.getDatasets().stream().map(IGeoDataset::getName).collect(Collectors.toList());
            assertEquals(List.of("parcels"), names);
        } finally {
            ws.close();
        }
    }
}
