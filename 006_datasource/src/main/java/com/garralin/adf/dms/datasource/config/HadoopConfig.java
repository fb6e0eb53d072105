/*
 * Binds the project.hadoop list of string maps into a static field. Spring writes that field
 * through the instance setter, and the static lookup then searches it for the HDFS entry that
 * matches a path. Before binding, the lookup returns null.
 */
package com.garralin.adf.dms.datasource.config;

import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "project.hadoop")
public class HadoopConfig {

  @Getter
  private static List<Map<String, String>> list;

  /**
   * 根据hdfs资源路径地址是否配置在配置文件中， 返回对应的配置
   * @param url 路径
   * @return 配置
   */
  public static Map<String, String> getHdfsConfigs(String url) {
    if (list != null) {
      return ListUtil.find(list, c -> {
        if (StringUtil.isEmptyOrWhiteSpace(c.getOrDefault("url", null))) {
          return false;
        }

        // A slash is appended to both sides so matches fall on whole path segments: path /data/a
        // matches entry url /data but not /da.
        return (StringUtil.trimEnd(url, "/") + "/").startsWith(StringUtil.trimEnd(c.getOrDefault("url", null), "/") + "/");
      });
    }

    return null;
  }

  public void setList(List<Map<String, String>> list){
    HadoopConfig.list = list;
  }
}
