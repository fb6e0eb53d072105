/*
 * Checks catalog and node rights of a role, with catalog rights switched on through a test
 * property. A user logged in with a fresh role creates two catalogs. The role's rights are then
 * set to one catalog and one node, and the test checks what the helper and the catalog list
 * report. Validity periods are written for the catalog right and read back alongside an entry for
 * the node. A blank role id is refused.
 */
package com.garralin.adf.dms.catalog;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garralin.adf.dms.catalog.component.AppCatalogRightHelper;
import com.garralin.adf.dms.catalog.dto.app.AppCatalogDTO;
import com.garralin.adf.dms.catalog.dto.right.AppCatalogRightValidDTO;
import com.garralin.adf.dms.catalog.service.AppCatalogService;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

/**
 * Role rights on catalogs and nodes, with catalog rights switched on: what a role may see,
 * and the validity period kept with each right.
 */
@TestPropertySource(properties = "right.catalog-enable=true")
class AppCatalogRightJobTest extends CatalogTestBase {

    @Resource
    private AppCatalogRightHelper rightHelper;
    @Resource
    private AppCatalogService appCatalogService;

    @Test
    void grantCheckAndKeepValidity() {
        String role = unique("role");
        // The fresh role goes in the role header, so the rights set below apply to this login.
        login("u1", role);
        AppCatalogDTO catalog = new AppCatalogDTO();
        catalog.setName(unique("catalog"));
        String granted = appCatalogService.addOrUpdateAppCatalog(catalog);
        catalog.setName(unique("catalog"));
        // The DTO is reused, so its id is cleared to keep the second call from carrying any id
        // left by the first.
        catalog.setId(null);
        String other = appCatalogService.addOrUpdateAppCatalog(catalog);

        // the new catalogs went to the creator's role; the role is then set to one catalog and a node
        rightHelper.setRight(role, granted, "node-1");
        assertThat(rightHelper.getCatalogRight(role).getCatalogIds()).containsExactly(granted);
        assertThat(rightHelper.hasCatalogRight(role, "node-1", true)).isTrue();
        // node-1 passes the check with the third argument true and fails with false.
        assertThat(rightHelper.hasCatalogRight(role, "node-1", false)).isFalse();
        // The list follows the role's rights: granted is shown and other is hidden.
        assertThat(appCatalogService.getAppCatalogList(null, false)).extracting(AppCatalogDTO::getId).contains(granted).doesNotContain(other);

        AppCatalogRightValidDTO valid = new AppCatalogRightValidDTO();
        valid.setRoleId(role);
        valid.setCatalogId(granted);
        valid.setIsNode(false);
        valid.setValidEndTime(new Date(4102444800000L));
        // Only the catalog's validity is written here, with the node flag false.
        rightHelper.setCatalogRightValidList(Collections.singletonList(valid));
        List<AppCatalogRightValidDTO> validList = rightHelper.getCatalogRightValidList(role);
        // The granted catalog's entry keeps the end time that was set.
        assertThat(validList).filteredOn(v -> v.getCatalogId().equals(granted)).singleElement()
                .satisfies(v -> assertThat(v.getValidEndTime()).isEqualTo(new Date(4102444800000L)));
        // node-1 also comes back, flagged as a node, although no validity was written for it.
        assertThat(validList).filteredOn(v -> v.getCatalogId().equals("node-1")).singleElement()
                .satisfies(v -> assertThat(v.getIsNode()).isTrue());

        // A role id of only a space is refused like a missing one.
        assertThatThrownBy(() -> rightHelper.getCatalogRight(" ")).hasMessage("请设置roleId");
    }
}
