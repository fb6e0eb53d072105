/*
 * Spring configuration that binds FilePathProperties and, while being constructed, copies its
 * upload and output paths into the static holders UploadPathConfig and OutputPathConfig.
 */
package com.garralin.adf.dms.config.properties;

import com.garralin.adf.dms.common.config.OutputPathConfig;
import com.garralin.adf.dms.common.config.UploadPathConfig;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties({FilePathProperties.class})
public class FilePathConfig {

    public FilePathConfig(
            FilePathProperties filePathProperties
    ) {
        UploadPathConfig.setUploadPath(filePathProperties.getUploadPath());
        OutputPathConfig.setOutputPath(filePathProperties.getOutputPath());
    }

}
