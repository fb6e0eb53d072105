/*
 * Runs Flyway migrations for the business database on demand instead of at startup, because Spring
 * Boot's Flyway auto-configuration is excluded. migrate must be called with the ApplicationContext
 * so that the target DataSource can be looked up. When enabled, it builds a Flyway instance from
 * the fixed script location, encoding and history table, plus the configured schema and optional
 * DataSource bean name. It then applies pending migrations.
 */
package com.garralin.adf.dms.api.config;

import com.garralin.adf.dms.common.util.StringUtil;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.flyway.FlywayAutoConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableAutoConfiguration(exclude = FlywayAutoConfiguration.class)
@EnableTransactionManagement
public class AdfFlywayConfig {
    private static final Logger log = LoggerFactory.getLogger(AdfFlywayConfig.class);

    private final String BASE_SQL_LOCATION = "adf/db/sql";
    private final String ENCODING = "UTF-8";
    /**
     * With baselineOnMigrate, a non-empty schema that has no t_adf_history table is baselined at
     * this version, so scripts at or below it are not run there.
     */
    private final String baselineVersion = "20230710";

    @Value("${flyway.adf.enabled:true}")
    private Boolean enabled;
    @Value("${flyway.adf.defaultSchema:public}")
    private String defaultSchema;
    /**
     * Defaults to null, which the blank check in migrate treats as "use the single DataSource
     * bean".
     */
    @Value("${flyway.adf.datasource:#{null}}")
    private String datasourceName;

    public void migrate(ApplicationContext applicationContext) {
        try {
            if (enabled) {
                DataSource dataSource;
                // A blank name takes the single DataSource bean. If more than one is defined,
                // getBean throws, and the catch below logs and rethrows it.
                if(StringUtil.isEmptyOrWhiteSpace(datasourceName))
                    dataSource = applicationContext.getBean(DataSource.class);
                else
                    dataSource = applicationContext.getBean(datasourceName,DataSource.class);
                // outOfOrder lets scripts with versions lower than the latest applied one still
                // run. ignoreMissingMigrations keeps validation from failing on applied entries
                // whose scripts are gone, and cleanDisabled blocks Flyway's clean from dropping
                // the schema.
                Flyway flyway = Flyway.configure()
                        .dataSource(dataSource)
                        .locations(
                                BASE_SQL_LOCATION)
                        .encoding(ENCODING)
                        .cleanDisabled(true)
                        .validateOnMigrate(true)
                        .baselineOnMigrate(true)
                        .outOfOrder(true)
                        .ignoreMissingMigrations(true)
                        .baselineVersion(baselineVersion)
                        .defaultSchema(defaultSchema)
                        .table("t_adf_history")
                        .load();
                flyway.migrate();
            }
        } catch (Exception e) {
            // The failure is logged and rethrown, so startup does not continue on an unmigrated schema.
            log.error("业务库更新失败", e);
            throw new IllegalStateException("Flyway migration failed", e);
        }
    }
}
