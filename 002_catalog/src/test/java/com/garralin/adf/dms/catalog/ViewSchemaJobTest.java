/*
 * Integration tests of ViewSchemaService. Schemes are created through a helper that finds the new
 * id by name. They are then listed with type filters, reordered within one extension type, and
 * checked for picture encoding, duplicate names and picture format. Each test logs in as a fresh
 * unique user and uses unique names. The exact list assertions depend on that isolation.
 */
package com.garralin.adf.dms.catalog;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garralin.adf.dms.catalog.dto.view.ViewSchemaCreateDTO;
import com.garralin.adf.dms.catalog.dto.view.ViewSchemaDTO;
import com.garralin.adf.dms.catalog.service.ViewSchemaService;

import java.util.List;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Display schemes: schemes with and without an extension type, their order and picture.
 */
class ViewSchemaJobTest extends CatalogTestBase {

    @Resource
    private ViewSchemaService viewSchemaService;

    /**
     * Saves a model-1 scheme under the catalog "catalog" and returns its id. It gets the id by
     * listing by name and taking the first hit, which the unique names make the new scheme.
     */
    private Long add(String name, String extType) {
        ViewSchemaCreateDTO scheme = new ViewSchemaCreateDTO();
        scheme.setName(name);
        scheme.setCatalogModel((short) 1);
        scheme.setAppCatalogId("catalog");
        scheme.setExtType(extType);
        viewSchemaService.addOrUpdateViewSchema(scheme, false);
        return viewSchemaService.listViewSchema(name, false).get(0).getSchemaId();
    }

    private List<ViewSchemaDTO> ofType(String extType) {
        // A null extType selects schemes that have no extension type. Among the flags, only the
        // third differs from the call on the 99th line below.
        return viewSchemaService.listViewSchema(null, false, false, extType, true);
    }

    @Test
    void schemesByTypeInTheirOrder() {
        login(unique("user"));
        Long plain = add(unique("plain"), null);
        Long first = add(unique("first"), "tour");
        Long second = add(unique("second"), "tour");

        assertThat(ofType(null)).extracting(ViewSchemaDTO::getSchemaId).containsExactly(plain);
        // With the third flag set and no type given, all three schemes come back, the two typed
        // ones included, whereas ofType(null) gave only the plain one.
        assertThat(viewSchemaService.listViewSchema(null, false, true, null, true)).hasSize(3);
        assertThat(ofType("tour")).extracting(ViewSchemaDTO::getSchemaId).containsExactly(first, second);

        // After operation 0, second comes before first. After operation 3, first leads again.
        // Operation 9 is rejected with the unsupported-sort message.
        viewSchemaService.sort(second, 0, "tour");
        assertThat(ofType("tour")).extracting(ViewSchemaDTO::getSchemaId).containsExactly(second, first);
        viewSchemaService.sort(second, 3, "tour");
        assertThat(ofType("tour")).extracting(ViewSchemaDTO::getSchemaId).containsExactly(first, second);
        assertThatThrownBy(() -> viewSchemaService.sort(second, 9, "tour")).hasMessage("不支持的排序操作");
    }

    @Test
    void pictureAndNameRules() {
        login(unique("user"));
        String name = unique("scheme");
        ViewSchemaCreateDTO scheme = new ViewSchemaCreateDTO();
        scheme.setName(name);
        scheme.setCatalogModel((short) 2);
        // The content type is null, yet the expected data URL is image/png, followed by the base64
        // of the three content bytes.
        scheme.setPicture(new MockMultipartFile("picture", "view.png", null, "PNG".getBytes()));
        viewSchemaService.addOrUpdateViewSchema(scheme, false);
        assertThat(viewSchemaService.listViewSchema(name, true).get(0).getPictureBase64()).isEqualTo("data:image/png;base64,UE5H");

        // Saving the same DTO again reuses the name, so the add is refused with the duplicate
        // message, which embeds the name.
        assertThatThrownBy(() -> viewSchemaService.addOrUpdateViewSchema(scheme, false)).hasMessage("显示方案：" + name + "已存在！");
        scheme.setName(unique("scheme"));
        scheme.setPicture(new MockMultipartFile("picture", "view.gif", null, "GIF".getBytes()));
        // A fresh name passes the name check, so the .gif picture is what gets refused. Only png,
        // jpg, jpeg or svg are accepted.
        assertThatThrownBy(() -> viewSchemaService.addOrUpdateViewSchema(scheme, false)).hasMessage("图片格式支持：png、jpg、jpeg或svg");
    }
}
