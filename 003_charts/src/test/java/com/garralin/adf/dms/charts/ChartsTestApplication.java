package com.garralin.adf.dms.charts;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The parts as the program joins them (com.garralin.adf), for the tests of the charts part.
 */
@SpringBootApplication(scanBasePackages = "com.garralin.adf")
public class ChartsTestApplication {
}
