/*
 * Reads the key/value pairs of the system parameter group "IPMap" into a map, then uses that map
 * to rewrite URLs between two addresses. getIpAfterMap swaps a key found in the URL for its value,
 * and getIpBeforMap swaps a value back for its key. Callers normally pass the result of getIpMap
 * to either method.
 */
package com.garralin.adf.dms.config.util;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.SpringContextUtil;
import com.garralin.adf.dms.config.dto.sysparam.SysParamDTO;
import com.garralin.adf.dms.config.dto.sysparam.SysParamGroupDTO;
import com.garralin.adf.dms.config.service.SysParamsService;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IP映射工具
 */
public class IpMapUtil {

  private final static Logger log = LoggerFactory.getLogger(IpMapUtil.class);

  public static final String DIC_IPMap="IPMap";

  /**
   * Looked up once, when the class is first initialized, and shared by every later call.
   */
  private static final SysParamsService sysParamsService =  SpringContextUtil.getBean(SysParamsService.class);

  /**
   * 获取IP映射配置
   */
  public static Map<String, String> getIpMap() {
    Map<String, String> ipMap = new HashMap<>(0);
    try {
      SysParamGroupDTO sysParams = sysParamsService.getGroupDetail(DIC_IPMap);
      if (sysParams != null && sysParams.getParams() != null) {
        for (SysParamDTO param : sysParams.getParams()) {
          ipMap.put(param.getKey(), param.getValue());
        }
      }
    } catch (Exception e) {
      // Any failure is logged only at debug level, and the caller gets whatever map was built so
      // far, possibly empty.
      log.debug("IP映射配置读取失败",e);
    }
    return ipMap;
  }

  /**
   * 获取在当前ip环境下的访问地址 url
   */
  public static String getIpAfterMap(Map<String, String> ipMap, String url) {
    if(StringUtil.isEmptyOrWhiteSpace(url)){
      return url;
    }
    for (String ipBeforeMap : ipMap.keySet()) {
      String ipAfterMap = ipMap.get(ipBeforeMap);
      if (url.contains(ipBeforeMap)) {
        url = url.replace(ipBeforeMap, ipAfterMap);
        break;
      }
    }
    return url;
  }

  /**
   * 获取在标准环境ip下的访问地址
   */
  public static String getIpBeforMap(Map<String, String> ipMap, String url) {
    if(StringUtil.isEmptyOrWhiteSpace(url)){
      return url;
    }
    for (String ipBeforeMap : ipMap.keySet()) {
      String ipAfterMap = ipMap.get(ipBeforeMap);
      // Mirrors getIpAfterMap, but it matches on the mapped value and restores the key.
      if (url.contains(ipAfterMap)) {
        url = url.replace(ipAfterMap, ipBeforeMap);
        break;
      }
    }
    return url;
  }
}
