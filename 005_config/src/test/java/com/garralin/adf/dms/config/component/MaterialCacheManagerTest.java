/*
 * Tests the material cache against a temporary root. Files are saved under
 * root/material/group/name and served back with a content type; a missing file yields false. A
 * move to another group under a new name leaves nothing at the old location. Files are removed one
 * at a time or by group, and group or file names containing .. must leave nothing outside the
 * root.
 */
package com.garralin.adf.dms.config.component;

import static org.assertj.core.api.Assertions.assertThat;

import com.garralin.adf.dms.config.entity.CmMaterial;
import com.garralin.adf.dms.config.properties.MaterialProperties;

import java.io.InputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.StreamUtils;

/** The local file cache of the material library: saved, served, moved between groups and removed. */
class MaterialCacheManagerTest {

    @TempDir
    Path root;
    private MaterialCacheManager cache;

    @BeforeEach
    void setUp() {
        MaterialProperties properties = new MaterialProperties();
        properties.setFile_path(root.toString());
        cache = new MaterialCacheManager();
        // The manager is built without Spring, so its properties are injected by reflection; the
        // cache then lives under file_path/material, as the assertions below show.
        ReflectionTestUtils.setField(cache, "materialProperties", properties);
    }

    @Test
    void materialsAreCachedPerGroupAndFollowTheirMoves() throws Exception {
        cache.saveMaterial("g1", "icon42.png", new byte[]{7, 8});
        assertThat(root.resolve("material/g1/icon42.png")).hasBinaryContent(new byte[]{7, 8});

        MockHttpServletResponse response = new MockHttpServletResponse();
        assertThat(cache.viewMaterial("g1", "icon42.png", new MockHttpServletRequest(), response)).isTrue();
        assertThat(response.getContentAsByteArray()).containsExactly(7, 8);
        // A .png file is expected to be served as image/png.
        assertThat(response.getContentType()).isEqualTo("image/png");
        // Asking for a file that is not cached returns false instead of throwing.
        assertThat(cache.viewMaterial("g1", "other.png", new MockHttpServletRequest(), new MockHttpServletResponse())).isFalse();

        CmMaterial moved = new CmMaterial();
        moved.setGroupId("g2");
        moved.setSourceName("icon_142.png");
        // The new group and name come from the entity, while the old group and name are passed as
        // arguments.
        cache.move2Group(moved, "g1", "icon42.png");
        // Once the file has moved, the old location yields a null stream.
        assertThat(cache.getMaterialInputStream("g1", "icon42.png")).isNull();
        try (InputStream in = cache.getMaterialInputStream("g2", "icon_142.png")) {
            assertThat(StreamUtils.copyToByteArray(in)).containsExactly(7, 8);
        }

        cache.deleteMaterial(moved);
        assertThat(root.resolve("material/g2/icon_142.png")).doesNotExist();
        cache.saveMaterial("g2", "b.svg", new byte[]{1});
        cache.deleteGroup("g2");
        assertThat(root.resolve("material/g2")).doesNotExist();
    }

    @Test
    void pathsOutsideTheCacheAreNotTouched() {
        // Both a .. group and a .. file name must be ignored, so nothing appears above the
        // material directory.
        cache.saveMaterial("../escape", "a.png", new byte[]{1});
        cache.saveMaterial("g1", "../../a.png", new byte[]{1});
        assertThat(root.resolve("escape")).doesNotExist();
        assertThat(root.resolve("a.png")).doesNotExist();
        assertThat(cache.getMaterialInputStream("..", "x")).isNull();
    }
}
