/*
 * Tests how a scene's uploaded material follows the scene through the services in the Spring
 * context. The first test takes one scene through upload, inline view, zip export, import into the
 * same group, template creation and deletion. At each step it checks that the material URL in the
 * config points at a distinct copy holding the same bytes. The second test checks the messages for
 * uploads, exports and imports that the services refuse. Each test first calls login from the base
 * class, which puts user headers on the current request, then calls the services.
 */
package com.garralin.adf.dms.charts;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garralin.adf.dms.charts.dto.ChartSceneDTO;
import com.garralin.adf.dms.charts.dto.ChartSceneMaterialDTO;
import com.garralin.adf.dms.charts.dto.ChartTypeEnum;
import com.garralin.adf.dms.charts.entity.ChartScene;
import com.garralin.adf.dms.charts.service.ChartSceneMaterialService;
import com.garralin.adf.dms.charts.service.ChartScenePackageService;
import com.garralin.adf.dms.charts.service.ChartSceneService;
import com.garralin.adf.dms.charts.service.ChartSceneTemplateService;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Scene materials, scene packages and templates: a material travels with its
 * scene through export and import, and every copy gets its own material.
 */
class ChartScenePackageJobTest extends ChartsTestBase {
    /**
     * Captures the id segment, word characters only, of a material URL whose file is logo.png, the
     * form the configs in these tests carry.
     */
    private static final Pattern MATERIAL_URL = Pattern.compile("/chart/scene/material/(\\w+)/logo.png");

    @Resource
    private ChartSceneService chartSceneService;
    @Resource
    private ChartSceneMaterialService chartSceneMaterialService;
    @Resource
    private ChartScenePackageService chartScenePackageService;
    @Resource
    private ChartSceneTemplateService chartSceneTemplateService;

    /**
     * Returns the id from the first material URL in a config and fails the test, showing the whole
     * config, when there is none, so callers never get a null id.
     */
    private String materialId(String config) {
        Matcher matcher = MATERIAL_URL.matcher(config);
        assertThat(matcher.find()).as(config).isTrue();
        return matcher.group(1);
    }

    /**
     * Reads every stored byte of a material so it can be compared with the uploaded PNG-BYTES.
     */
    private byte[] content(String materialId) throws Exception {
        return chartSceneMaterialService.openMaterialContent(materialId).readAllBytes();
    }

    @Test
    void sceneWithMaterialThroughPackageAndTemplate() throws Exception {
        login("u1");
        ChartSceneDTO group = new ChartSceneDTO();
        group.setName(unique("group"));
        // A fresh group per run, named with a nanoTime suffix, keeps this test's scene list apart
        // from earlier runs, which the exact name check further down relies on.
        String groupId = chartSceneService.addSceneGroup(group, false);
        ChartScene scene = new ChartScene();
        scene.setName("with logo");
        scene.setPid(groupId);
        scene.setType(ChartTypeEnum.Full.getValue());
        String sceneId = chartSceneService.saveScene(scene);
        // Owner type 1 with a scene id is accepted; the other test shows that a group id or owner
        // type 3 is refused.
        ChartSceneMaterialDTO material = chartSceneMaterialService.upload(1, sceneId,
                new MockMultipartFile("file", "logo.png", "image/png", "PNG-BYTES".getBytes()));
        // The config must carry the material URL, because materialId later finds the imported and
        // template copies by that URL pattern.
        scene.setConfig("{\"background\":\"" + material.getUrl() + "\"}");
        chartSceneService.saveScene(scene);

        // the material is served under its URL
        MockHttpServletResponse view = new MockHttpServletResponse();
        // The view call takes the material id and a file name and must write the uploaded bytes
        // back unchanged.
        chartSceneMaterialService.view(material.getId(), "logo.png", new MockHttpServletRequest(), view);
        assertThat(view.getContentAsByteArray()).isEqualTo("PNG-BYTES".getBytes());

        // export: meta.json and the material file
        MockHttpServletResponse export = new MockHttpServletResponse();
        chartScenePackageService.exportScene(sceneId, null, new MockHttpServletRequest(), export);
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(export.getContentAsByteArray()))) {
            // getNextEntry returns null after the last entry; names are collected in archive order
            // for the exact-order check.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.add(entry.getName());
            }
        }
        // Exactly two entries, in this order: the metadata first, then the material stored under
        // its own id with a .png extension.
        assertThat(entries).containsExactly("meta.json", "scene-materials/" + material.getId() + ".png");

        // import: a new scene whose config points at a new material with the same content
        String importedConfig = chartScenePackageService.importScene(null, groupId, null,
                new MockMultipartFile("file", "with logo.gscene", null, export.getContentAsByteArray()));
        // importScene returns the new scene's config; its material id must differ from the
        // original while the bytes match.
        String importedMaterial = materialId(importedConfig);
        assertThat(importedMaterial).isNotEqualTo(material.getId());
        assertThat(content(importedMaterial)).isEqualTo("PNG-BYTES".getBytes());
        // Importing into the same group under a name that is already taken adds the suffix -(2)
        // instead of repeating the name.
        assertThat(chartSceneService.listScene(groupId, null)).extracting(ChartSceneDTO::getName)
                .containsExactlyInAnyOrder("with logo", "with logo-(2)");

        // a template made from the scene has its own copy too
        String templateId = chartSceneTemplateService.createTemplateFromScene(sceneId, scene.getConfig(), unique("template"));
        String templateMaterial = materialId(chartSceneTemplateService.getTemplateConfig(templateId));
        // The template's material differs from both the original and the imported copy.
        assertThat(templateMaterial).isNotIn(material.getId(), importedMaterial);
        assertThat(content(templateMaterial)).isEqualTo("PNG-BYTES".getBytes());

        // deleting the scene removes its materials
        chartSceneService.deleteScene(sceneId);
        // After the scene is deleted, looking up its original material returns null.
        assertThat(chartSceneMaterialService.getMaterialItem(material.getId())).isNull();
    }

    @Test
    void materialAndPackageRules() {
        login("u1");
        ChartSceneDTO group = new ChartSceneDTO();
        group.setName(unique("group"));
        String groupId = chartSceneService.addSceneGroup(group, false);

        MockMultipartFile png = new MockMultipartFile("file", "a.png", null, "x".getBytes());
        // A group id, an unknown scene id and owner type 3 are each refused with their own
        // message.
        assertThatThrownBy(() -> chartSceneMaterialService.upload(1, groupId, png)).hasMessage("图表场景分组不支持上传素材");
        assertThatThrownBy(() -> chartSceneMaterialService.upload(1, "unknown", png)).hasMessage("图表场景不存在！");
        assertThatThrownBy(() -> chartSceneMaterialService.upload(3, groupId, png)).hasMessage("不支持的素材归属类型");
        // Export is refused for a group id as well.
        assertThatThrownBy(() -> chartScenePackageService.exportScene(groupId, null, new MockHttpServletRequest(), new MockHttpServletResponse()))
                .hasMessage("图表场景分组不支持导出");
        MockMultipartFile notJson = new MockMultipartFile("file", "bad.json", null, "{oops".getBytes(StandardCharsets.UTF_8));
        // Content that is not JSON fails import; only the message prefix is checked, so whatever
        // follows it is left unchecked.
        assertThatThrownBy(() -> chartScenePackageService.importScene(null, groupId, null, notJson)).hasMessageStartingWith("场景配置读取失败");
    }
}
