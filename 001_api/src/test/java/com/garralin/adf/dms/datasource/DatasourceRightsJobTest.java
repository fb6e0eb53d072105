/*
 * Saves and reads back a role's rights on a data source, a dataset and a field through the rights
 * routes, which the licence gate does not block. Saving first depends on the dataSourceEnable
 * switch of the UserRightProperties bean: with it off, the save is refused. The test switches it
 * on in the live bean for the save-and-list steps and sets it back in finally.
 */
package com.garralin.adf.dms.datasource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.garralin.adf.dms.api.JobTestBase;
import com.garralin.adf.dms.config.properties.UserRightProperties;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** Rights of a role on datasources, datasets and fields (no licence check on this way). */
class DatasourceRightsJobTest extends JobTestBase {

    @Test
    void d04SavesAndListsRightsOfARole() throws Exception {
        // The role and key are random, so the data[0] reads below can only match rows written by
        // this run.
        String role = "role-" + UUID.randomUUID();
        String key = "k" + UUID.randomUUID().toString().replace("-", "");
        // The dataset id has the key:type:schema.table shape, and no data source or table behind
        // it is created, so the rights are stored for ids alone.
        String dataset = key + ":2:public.roads";
        String datasourceRights = "{\"roleId\":\"" + role + "\",\"rights\":[{\"dsKey\":\"" + key + "\",\"readable\":true,\"writable\":false}]}";
        // with right.data-source-enable off (the program's setting) rights are not saved
        mvc.perform(post("/datasource/rights/datasources").contentType(MediaType.APPLICATION_JSON).content(datasourceRights))
                .andExpect(jsonPath("$.message").value("请开启数据源权限"));
        // The setting is changed on the live bean, so other tests in the same context would see
        // it; restoring the old value in finally keeps that from lasting.
        UserRightProperties settings = context.getBean(UserRightProperties.class);
        Boolean was = settings.getDataSourceEnable();
        settings.setDataSourceEnable(true);
        try {
            saveAndList(role, key, dataset, datasourceRights);
        } finally {
            settings.setDataSourceEnable(was);
        }
    }

    private void saveAndList(String role, String key, String dataset, String datasourceRights) throws Exception {
        mvc.perform(post("/datasource/rights/datasources").contentType(MediaType.APPLICATION_JSON).content(datasourceRights))
                .andExpect(jsonPath("$.code").value(200));
        mvc.perform(post("/datasource/rights/datasets").contentType(MediaType.APPLICATION_JSON).content(
                "{\"roleId\":\"" + role + "\",\"dsKey\":\"" + key + "\",\"rights\":[{\"datasetId\":\"" + dataset + "\",\"readable\":true}]}"))
                .andExpect(jsonPath("$.code").value(200));
        mvc.perform(post("/datasource/rights/fields").contentType(MediaType.APPLICATION_JSON).content(
                "{\"roleId\":\"" + role + "\",\"dsKey\":\"" + key + "\",\"datasetId\":\"" + dataset
                        + "\",\"rights\":[{\"fieldName\":\"name\",\"canDisplay\":false}]}"))
                .andExpect(jsonPath("$.code").value(200));

        // Because the role is new, only the one saved row can come back, so data[0] is that row,
        // with writable false as saved.
        mvc.perform(get("/datasource/rights/datasources").param("roleId", role))
                .andExpect(jsonPath("$.data[0].dsKey").value(key)).andExpect(jsonPath("$.data[0].writable").value(false));
        mvc.perform(get("/datasource/rights/datasets").param("roleId", role).param("dsKey", key))
                .andExpect(jsonPath("$.data[0].datasetId").value(dataset));
        // The field rights are read as raw JSON text, and the test only checks that it contains
        // the saved name and flag.
        String fields = mvc.perform(get("/datasource/rights/fields").param("roleId", role).param("dsKey", key)
                .param("datasetId", dataset)).andReturn().getResponse().getContentAsString();
        assertThat(fields).contains("\"fieldName\":\"name\"").contains("\"canDisplay\":false");
    }
}
