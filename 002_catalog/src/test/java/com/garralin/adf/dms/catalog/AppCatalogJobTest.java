/*
 * Exercises application catalogs as users u1 and u2: creation, moving one to the front, a per-user
 * default, the start position and deletion. A second test covers the errors for a duplicate name,
 * an over-long name and a missing catalog. Catalogs are made through one helper, and their order
 * is read back through another that lists ids in the order the service returns them.
 */
package com.garralin.adf.dms.catalog;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garralin.adf.dms.catalog.dto.StartLocationEditDTO;
import com.garralin.adf.dms.catalog.dto.app.AppCatalogDTO;
import com.garralin.adf.dms.catalog.dto.app.edit.AppCatalogMoveDTO;
import com.garralin.adf.dms.catalog.service.AppCatalogService;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;

/**
 * Application catalogs: add, order, default catalog of a user, start position and delete.
 */
class AppCatalogJobTest extends CatalogTestBase {

    @Resource
    private AppCatalogService appCatalogService;

    /**
     * Sends a DTO carrying only a name, so a new catalog is made, and returns the id the service
     * gives it.
     */
    private String add(String name) {
        AppCatalogDTO catalog = new AppCatalogDTO();
        catalog.setName(name);
        return appCatalogService.addOrUpdateAppCatalog(catalog);
    }

    /**
     * Lists ids in service order. The same call with true as second argument is expected further
     * down to put -10000 first.
     */
    private List<String> ids() {
        return appCatalogService.getAppCatalogList(null, false).stream().map(AppCatalogDTO::getId).collect(Collectors.toList());
    }

    @Test
    void addOrderDefaultAndDeleteCatalogs() {
        login("u1");
        String first = add(unique("first"));
        String second = add(unique("second"));
        // The database keeps catalogs from earlier runs, so only the relative order of the two new
        // ones is checked.
        assertThat(ids()).containsSubsequence(first, second);

        AppCatalogMoveDTO move = new AppCatalogMoveDTO();
        move.setId(second);
        // order 0 puts it first; any other order puts it after the catalog at that place
        move.setOrder(0);
        appCatalogService.moveCatalog(move);
        assertThat(ids().get(0)).isEqualTo(second);

        // the user's default catalog, and the data catalog put first when asked for
        appCatalogService.setDefaultCatalog(true, first);
        assertThat(appCatalogService.getAppCatalogDetail(first).getIsDefault()).isTrue();
        assertThat(appCatalogService.getAppCatalogList(null, true).get(0).getId()).isEqualTo("-10000");
        // As u2 the same catalog is not default, which shows that the default is kept per user.
        login("u2");
        assertThat(appCatalogService.getAppCatalogDetail(first).getIsDefault()).isFalse();

        StartLocationEditDTO start = new StartLocationEditDTO();
        start.setId(first);
        start.setUseStartLocation(true);
        start.setStartCenterX(118.8);
        start.setStartCenterY(32.1);
        start.setStartScale(5000.0);
        appCatalogService.editStartPosition(start);
        // The scale is read back from the start location held in the catalog's detail.
        assertThat(appCatalogService.getAppCatalogDetail(first).getStartLocation().getStartScale()).isEqualTo(5000.0);

        appCatalogService.deleteAppCatalog(first);
        // Once deleted, the detail lookup gives null rather than an error.
        assertThat(appCatalogService.getAppCatalogDetail(first)).isNull();
    }

    @Test
    void catalogRules() {
        login("u1");
        String name = unique("catalog");
        add(name);
        assertThatThrownBy(() -> add(name)).hasMessage(name + "已存在");
        // 501 characters is one past the limit of 500 named in the message.
        assertThatThrownBy(() -> add("x".repeat(501))).hasMessageContaining("长度超过限制500");
        assertThatThrownBy(() -> appCatalogService.deleteAppCatalog("missing")).hasMessage("目录不存在！");
    }
}
