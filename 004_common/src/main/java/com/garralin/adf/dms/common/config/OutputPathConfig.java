/*
 * Keeps the output directory in a static string shared by the whole process and turns it into an
 * absolute path. The directory is created, if missing, on each read through getOutputPath.
 */
package com.garralin.adf.dms.common.config;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 输出路径管理：支持读取配置、运营修改
 *
 */
public class OutputPathConfig {

    private static final Logger log = LoggerFactory.getLogger(OutputPathConfig.class);


    private static String outputStoragePath = "output";

    public static void setOutputPath(String outputPath){
        outputStoragePath = outputPath;
    }

    public static Path getOutputPath() {
        // A relative setting such as the default "output" resolves against the JVM working
        // directory.
        Path outputPath = Paths.get(outputStoragePath).toAbsolutePath();
        try {
            File file = outputPath.toFile();
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            log.error("导出目录创建失败", e);
        }
        return outputPath;
    }
}
