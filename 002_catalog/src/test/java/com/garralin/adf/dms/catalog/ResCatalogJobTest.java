/*
 * Integration tests, run on the CatalogTestBase setup, that check two catalog services. Every
 * resource catalog node call made here fails with the licence-check message. The resource list
 * config can be saved and read back, but its storage calculation and its export both fail with
 * that same message. The container injects the services, and each test builds its own DTOs.
 */
package com.garralin.adf.dms.catalog;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garralin.adf.dms.catalog.dto.res.create.ResCatalogFolderCreateDTO;
import com.garralin.adf.dms.catalog.dto.res.inventory.ResDataInventoryConfigDTO;
import com.garralin.adf.dms.catalog.dto.res.inventory.ResDataInventoryExportDTO;
import com.garralin.adf.dms.catalog.service.ResCatalogNodeService;
import com.garralin.adf.dms.catalog.service.ResDataInventoryService;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The resource catalog stays behind its licence check; the resource list keeps its
 * config and reads the catalog through the same check.
 */
class ResCatalogJobTest extends CatalogTestBase {

    @Resource
    private ResCatalogNodeService resCatalogNodeService;
    @Resource
    private ResDataInventoryService resDataInventoryService;

    @Test
    void resourceCatalogIsRefusedByTheLicenceCheck() {
        ResCatalogFolderCreateDTO folder = new ResCatalogFolderCreateDTO();
        folder.setName("data");
        // The folder only needs a name. The assertion compares the full exception message, so
        // changing its wording or its number breaks all three checks.
        assertThatThrownBy(() -> resCatalogNodeService.addFolderNode(folder)).hasMessage("License check 64001 failed");
        assertThatThrownBy(() -> resCatalogNodeService.getCatalogNodeFunctionConfig("1")).hasMessage("License check 64001 failed");
        assertThatThrownBy(() -> resCatalogNodeService.checkDatasetUsed("key:3:t")).hasMessage("License check 64001 failed");
    }

    @Test
    void resourceListConfigAndItsCatalogReads() {
        ResDataInventoryConfigDTO config = new ResDataInventoryConfigDTO();
        config.setMetaTemplateId(7L);
        config.setDataSizeUnit("GB");
        // isEqualTo relies on the DTO's equals, so both the template id and the size unit must
        // read back exactly as they were saved.
        resDataInventoryService.saveResMetaInventoryConfig(config);
        assertThat(resDataInventoryService.getResMetaInventoryConfig()).isEqualTo(config);

        // The export gets fresh mock request and response objects because the call is expected to
        // throw before it writes anything they would hold.
        assertThatThrownBy(() -> resDataInventoryService.calculateResCatalogStorage(true)).hasMessage("License check 64001 failed");
        assertThatThrownBy(() -> resDataInventoryService.exportResCatalogMetaList(new ResDataInventoryExportDTO(),
                new MockHttpServletRequest(), new MockHttpServletResponse())).hasMessage("License check 64001 failed");
    }
}
