package com.garralin.adf.dms.api;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Start of the program: one Spring Boot application over all parts (com.garralin.adf).
 */
@SpringBootApplication(scanBasePackages = "com.garralin.adf")
public class AdfApplication {

    public static void main(String[] args) {
        SpringApplication.run(AdfApplication.class, args);
    }
}
