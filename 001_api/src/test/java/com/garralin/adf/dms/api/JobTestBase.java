package com.garralin.adf.dms.api;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The program's own context (AdfApplication on its PostgreSQL database, web server on a random port),
 * shared by the job tests and the start tests: same configuration, so one cached context.
 */
@SpringBootTest(classes = AdfApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class JobTestBase {

    @Autowired
    protected WebApplicationContext context;
    @Autowired
    protected TestRestTemplate rest;
    /** The program's routes, with its servlet filters. */
    protected MockMvc mvc;

    @BeforeEach
    void buildMockMvc() {
        mvc = MockMvcBuilders.webAppContextSetup(context)
                .addFilters(context.getBeansOfType(javax.servlet.Filter.class).values().toArray(new javax.servlet.Filter[0]))
                .build();
    }

    /** The program's own database. */
    protected JdbcTemplate jdbc() {
        return new JdbcTemplate(context.getBean(javax.sql.DataSource.class));
    }
}
