package com.garralin.adf.dms.catalog;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The parts as the program joins them (com.garralin.adf), for the tests of the catalog part.
 */
@SpringBootApplication(scanBasePackages = "com.garralin.adf")
public class CatalogTestApplication {
}
