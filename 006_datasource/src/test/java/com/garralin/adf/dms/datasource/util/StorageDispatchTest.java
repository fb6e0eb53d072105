/*
 * Checks how the data source utilities pick a backend from a DataSourceDTO's type. A ShareFolder
 * source with a local directory path opens a DirectoryFileStorage. FileStorageUtil refuses a Neo4j
 * source with UnsupportedOperationException. GeoDatabaseUtil refuses a MySql source with a
 * RuntimeException whose message names the type. Each test builds its DTO through source, so only
 * the type value and URL are set.
 */
package com.garralin.adf.dms.datasource.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.directory.DirectoryFileStorage;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Which storage or geodatabase a data source opens, by its type. */
class StorageDispatchTest {

    /**
     * Stores the enum's getValue result, not the constant itself, as the type; every other DTO
     * field keeps its default.
     */
    private static DataSourceDTO source(DataSourceTypeEnum type, String url) {
        DataSourceDTO dataSource = new DataSourceDTO();
        dataSource.setDataSourceType(type.getValue());
        dataSource.setUrl(url);
        return dataSource;
    }

    @Test
    void shareFolderOpensTheFolder(@TempDir Path dir) {
        IFileStorage storage = FileStorageUtil.openFileStorage(source(DataSourceTypeEnum.ShareFolder, dir.toString()));
        assertTrue(storage instanceof DirectoryFileStorage);
    }

    @Test
    void typesWithoutStorageAreRefused() {
        assertThrows(UnsupportedOperationException.class,
                () -> FileStorageUtil.openFileStorage(source(DataSourceTypeEnum.Neo4j, "bolt://127.0.0.1:7687")));
    }

    @Test
    void geodatabaseTypesWithoutFactoryAreRefused() {
        RuntimeException refusal = assertThrows(RuntimeException.class,
                () -> GeoDatabaseUtil.openGeoDatabase(source(DataSourceTypeEnum.MySql, "127.0.0.1:3306/adf")));
        assertEquals("不支持的数据源类型：MySql", refusal.getMessage());
    }
}
