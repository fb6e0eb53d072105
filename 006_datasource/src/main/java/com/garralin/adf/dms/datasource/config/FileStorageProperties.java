/*
 * Holds file storage settings bound under the project prefix: whether to show local disk, the
 * shared media password, and the direct-download size limit, which defaults to 1024.
 */
package com.garralin.adf.dms.datasource.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "project")
public class FileStorageProperties {

  // 本机磁盘文件
  private Boolean showLocalDisk = false;

  // 文件介质共享密码
  private String filePassword;

  // 直接下载文件大小限制
  private Integer fileDownloadSizeLimit = 1024;
}
