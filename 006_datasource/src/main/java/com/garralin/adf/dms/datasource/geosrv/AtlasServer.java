/*
 * Serves one geo server through two back ends. The first is an IMEServer built from the base URL
 * and credentials. The second is a VTileServer whose address comes from the sysInfo reply, which
 * is fetched over HTTP while the object is being built. Calls for vector tiles, chosen by service
 * type or by VTileServicePublishParams, go to the tile back end, and all other calls go to IME.
 * Listings merge both back ends, with tile services placed ahead of IME services. When the sysInfo
 * status is not OK, the tile back end is null, and getServices and getService then use IME alone.
 */
package com.garralin.adf.dms.datasource.geosrv;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.gis.basic.PageList;
import com.garralin.adf.gis.geosrv.IGeoServer;
import com.garralin.adf.gis.geosrv.IGeoService;
import com.garralin.adf.gis.geosrv.ServiceType;
import com.garralin.adf.gis.geosrv.ime.IMEServer;
import com.garralin.adf.gis.geosrv.publish.IServicePublishParams;
import com.garralin.adf.gis.geosrv.util.HttpClientUtil;
import com.garralin.adf.gis.geosrv.vtile.VTileServer;
import com.garralin.adf.gis.geosrv.vtile.VTileServicePublishParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtlasServer implements IGeoServer {
  private static final Logger logger = LoggerFactory.getLogger(AtlasServer.class);

  /**
   * The trimmed base URL, read only by createVTileServer. getUrl reports IME's URL instead.
   */
  private final String url;
  private final String userName;
  private final String password;
  /**
   * Null whenever the caller gave no headers or an empty map.
   */
  private final Map<String, String> headers;
  private final IMEServer imeServer;
  private final VTileServer vTileServer;

  public AtlasServer(String url, String userName, String password) {
    // Removes one trailing slash, so "/rest/setting/sysInfo" appended later yields a single slash.
    // A URL ending in two slashes still keeps one.
    if (url.endsWith("/")) {
      url = url.substring(0, url.length() - 1);
    }

    this.url = url;
    this.userName = userName;
    this.password = password;
    this.headers = null;

    this.imeServer = new IMEServer(url, userName, password);
    // Must come after all four fields are assigned, because createVTileServer reads url, userName,
    // password and headers.
    this.vTileServer = createVTileServer();
  }

  public AtlasServer(String url, String userName, String password, Map<String, String> headers) {
    if (url.endsWith("/")) {
      url = url.substring(0, url.length() - 1);
    }

    this.url = url;
    this.userName = userName;
    this.password = password;
    // An empty map is treated like null, so IMEServer, VTileServer and doGet see the same value as
    // in the three-argument constructor.
    if (headers == null || headers.isEmpty()) {
      this.headers = null;
    } else {
      this.headers = headers;
    }

    this.imeServer = new IMEServer(url, userName, password, this.headers);
    this.vTileServer = createVTileServer();
  }

  /**
   * 获取矢量瓦片配置信息
   *
   * @return
   */
  private VTileServer createVTileServer() {
    // The tile back end is built only when the reply's "status" equals OK, ignoring case. Its
    // address is the "vtile" entry inside "result".
    String sysInfoStr = HttpClientUtil.doGet(String.format("%s/rest/setting/sysInfo", url), null, headers, 10000);
    JSONObject sysInfoJson = JSONObject.parseObject(sysInfoStr);

    if ("OK".equalsIgnoreCase(sysInfoJson.getString("status"))) {
      // "result" is turned into text and parsed again, so it works whether it arrives as a nested
      // object or as a JSON string.
      String resultStr = sysInfoJson.get("result") == null ? "" : sysInfoJson.get("result").toString();
      JSONObject resultJson = JSONObject.parseObject(resultStr);

      return new VTileServer(resultJson.getString("vtile"), userName, password, headers);
    }

    logger.error("获取矢量瓦片配置失败!" + sysInfoJson.getString("message"));
    // A null return leaves vTileServer null.
    return null;
  }

  public IMEServer getImeServer() {
    return imeServer;
  }

  public VTileServer getVTileServer() {
    return vTileServer;
  }

  @Override
  public boolean testConnect() {
    return imeServer.testConnect();
  }

  @Override
  public String getUrl() {
    return imeServer.getUrl();
  }

  @Override
  public List<IGeoService> getServices() {
    // Tile services come first and IME services are appended to that same list. Without a tile
    // back end, a new empty list is used.
    List<IGeoService> serviceList = vTileServer == null ? new ArrayList<>() : vTileServer.getServices();
    serviceList.addAll(imeServer.getServices());

    return serviceList;
  }

  @Override
  public PageList<IGeoService> getServices(List<ServiceType> serviceTypes, String keyword, int pageIndex, int rows) {
    PageList<IGeoService> serviceList = new PageList<>();

    /*
     * 如果只要求矢量瓦片，无需再读取全部服务列表
     */
    boolean addImeService = true;
    // IME is skipped only when the list holds exactly VectorTileService. With [VectorTileService,
    // another type], both back ends are queried.
    if (serviceTypes != null && serviceTypes.size() == 1 && serviceTypes.contains(ServiceType.VectorTileService)) {
      addImeService = false;
    }

    // A null type list means every type, so tiles are queried too.
    if (serviceTypes == null || serviceTypes.contains(ServiceType.VectorTileService)) {
      if (vTileServer != null) {
        serviceList = vTileServer.getServices(serviceTypes, keyword, pageIndex, rows);
      }
      if (serviceTypes != null) {
        // Removes VectorTileService from the caller's own list, so IME is asked only for the
        // remaining types. The caller's list is therefore changed after the call.
        serviceTypes.remove(ServiceType.VectorTileService);
      }
    }

    // Shift the IME page by the number of vector-tile items ahead of it. With pageIndex 2, rows 10
    // and 15 tiles: count = 5, index = 0 and skip = 5, so the page holds IME items 5 to 14, read
    // from IME pages 0 and 1. A negative count also gives 0.
    int index = pageIndex;
    int skip = 0;
    if (serviceList.getTotal() > 0L) {
      int count = pageIndex * rows - serviceList.getTotal().intValue();
      index = count / rows;
      skip = count % rows;
      if (count < 0) {
        index = 0;
        skip = 0;
      }
    }

    if (addImeService) {
      PageList<IGeoService> imeServiceList = imeServer.getServices(serviceTypes, keyword, index, rows);
      List<IGeoService> imeServices = new ArrayList<>(imeServiceList.getList());
      // A nonzero skip means the page spans two IME pages, so the next IME page is fetched as
      // well.
      if (skip > 0) {
        imeServices.addAll(imeServer.getServices(serviceTypes, keyword, index + 1, rows).getList());
      }
      // IME items fill only the room the tile page left. With pageIndex 0, rows 10 and 4 tiles,
      // count is -4, so index and skip are 0 and six IME items follow the four tiles. Capping the
      // subList start stops a short IME page from throwing.
      if (serviceList.getList().size() < rows) {
        for (IGeoService geoService : imeServices.subList(Math.min(skip, imeServices.size()), imeServices.size())) {
          serviceList.getList().add(geoService);
          if (serviceList.getList().size() == rows) {
            break;
          }
        }
      }

      // The total adds the tile total to the total from the first IME request only.
      serviceList.setTotal(serviceList.getTotal() + imeServiceList.getTotal());
    }

    return serviceList;
  }

  @Override
  public void deleteService(ServiceType type, String serviceName) {
    if (type == ServiceType.VectorTileService) {
      vTileServer.deleteService(type, serviceName);
    } else {
      imeServer.deleteService(type, serviceName);
    }
  }

  /**
   * 读取服务
   *
   * @param serviceName
   * @param type 类型
   * @return
   */
  @Override
  public IGeoService getService(ServiceType type, String serviceName) {
    IGeoService geoService = null;

    if (type == ServiceType.VectorTileService) {
      geoService = vTileServer.getService(type, serviceName);
    } else {
      geoService = imeServer.getService(type, serviceName);
    }

    /*
     * 只有服务类型为未知时，才同时读取矢量瓦片服务
     */
    if (type == ServiceType.Unknown && geoService == null && vTileServer != null) {
      // The fallback asks explicitly for VectorTileService rather than Unknown.
      geoService = vTileServer.getService(ServiceType.VectorTileService, serviceName);
    }

    return geoService;
  }

  /**
   * 发布服务
   * @param publishParams
   * @return
   */
  @Override
  public IGeoService publishService(IServicePublishParams publishParams) {
    // The back end is chosen by the class of the parameters, not by a service type.
    if (publishParams instanceof VTileServicePublishParams) {
      return vTileServer.publishService(publishParams);
    }

    return imeServer.publishService(publishParams);
  }

  @Override
  public void reCreateCache(IGeoService service) {
    // The back end is chosen by the service's own type.
    if (service.getServiceType() == ServiceType.VectorTileService) {
      vTileServer.reCreateCache(service);
    } else {
      imeServer.reCreateCache(service);
    }
  }

  @Override
  public IGeoService publishTempService(IServicePublishParams publishParams) {
    if (publishParams instanceof VTileServicePublishParams) {
      return vTileServer.publishTempService(publishParams);
    }

    return imeServer.publishTempService(publishParams);
  }
}
