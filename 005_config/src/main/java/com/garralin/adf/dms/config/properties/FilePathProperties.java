/*
 * Binds the project prefix to the upload and output directories; each falls back to upload or
 * output when it is not configured.
 */
package com.garralin.adf.dms.config.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 上传与导出目录（project.upload-path、project.output-path），相对路径以工作目录为基准
 */
@Data
@ConfigurationProperties(prefix = "project")
public class FilePathProperties {

    private String uploadPath = "upload";

    private String outputPath = "output";
}
