/*
 * Prepares a dataset's render description for a catalog node. Service addresses are rewritten
 * through the IP map, and when a different style id is requested, a copy is returned whose URLs
 * point at that style. Only feature classes and datum datasets go through this processing; other
 * types return their render unchanged. The application-level entry prefers an application render
 * that has a server key and otherwise passes its style id on to the resource render.
 */
package com.garralin.adf.dms.catalog.util;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.util.IpMapUtil;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

public class DataNodeRenderUtil {
    private static Logger log = LoggerFactory.getLogger(DataNodeRenderUtil.class);

    /**
     * 获取节点渲染
     *
     * @param dataset 资源
     * @param styleId 目录索引设置的样式id，不为空的情况下替换渲染服务
     * @return 要素集渲染
     */
    public static DatasetRenderDTO getDataNodeRender(DatasetDTO dataset, String styleId) {
        DatasetTypeEnum datasetType = DatasetTypeEnum.getByValue(dataset.getType());
        if (datasetType != DatasetTypeEnum.FeatureClass && datasetType != DatasetTypeEnum.DatumDataset) {
            return dataset.getRender();
        }
        DatasetRenderDTO datasetRenderDTO = dataset.getRender();
        return getDataNodeRender(datasetRenderDTO, styleId);
    }

    /**
     * Returns null for a null render; otherwise the returned object may be the argument itself or
     * a new copy, depending on styleId.
     */
    public static DatasetRenderDTO getDataNodeRender(DatasetRenderDTO datasetRenderDTO, String styleId) {

        if (datasetRenderDTO == null) {
            return null;
        }

        //处理ip映射
        Map<String, String> ipMap = IpMapUtil.getIpMap();
        datasetRenderDTO.setUrl(IpMapUtil.getIpAfterMap(ipMap, datasetRenderDTO.getUrl()));
        datasetRenderDTO.setServer(IpMapUtil.getIpAfterMap(ipMap, datasetRenderDTO.getServer()));
        if (StringUtil.isNotEmpty(datasetRenderDTO.getMapServer())) {
            datasetRenderDTO.setMapServer(IpMapUtil.getIpAfterMap(ipMap, datasetRenderDTO.getMapServer()));
            if (datasetRenderDTO.getServiceCapabilities() != null) {
                for (String capability : datasetRenderDTO.getServiceCapabilities().keySet()) {
                    datasetRenderDTO.getServiceCapabilities().put(
                            capability, IpMapUtil.getIpAfterMap(ipMap, datasetRenderDTO.getServiceCapabilities().get(capability)));
                }
            }
        }

        //未指定渲染索引
        if (StringUtil.isEmptyOrWhiteSpace(styleId) || styleId.equals(datasetRenderDTO.getStyleId())) {
            return datasetRenderDTO;
        }

        DatasetRenderDTO nodeRenderDTO = new DatasetRenderDTO();
        //浅拷贝
        BeanUtils.copyProperties(datasetRenderDTO, nodeRenderDTO);
        nodeRenderDTO.setStyleId(styleId);
        try {
            //替换渲染url物理索引
            if (nodeRenderDTO.getUrl() != null) {
                // Example: with old style id 12 and new id 30, "...?styleId=12" becomes
                // "...?styleId=30"; a URL without that text is left as is.
                nodeRenderDTO.setUrl(nodeRenderDTO.getUrl().replace("styleId=" + datasetRenderDTO.getStyleId(), "styleId=" + styleId));
            }
            if (datasetRenderDTO.getServiceCapabilities() != null) {
                //替换服务地址样式索引
                Map<String, String> serviceCapabilities = new HashMap<>();
                for (String key : datasetRenderDTO.getServiceCapabilities().keySet()) {
                    String url = datasetRenderDTO.getServiceCapabilities().get(key);
                    if (!url.contains("styleId=")) {
                        url = url + (url.contains("?") ? "&" : "?") + "styleId=" + styleId;
                    } else {
                        url = url.replace("styleId=" + datasetRenderDTO.getStyleId(), "styleId=" + styleId);
                    }
                    serviceCapabilities.put(key, url);
                }
                nodeRenderDTO.setServiceCapabilities(serviceCapabilities);
            }
        } catch (Exception ex) {
            // Failures are only logged, and the copy is still returned with its new style id and
            // any URLs already replaced.
            log.error("节点渲染索引样式处理异常", ex);
        }
        return nodeRenderDTO;
    }

    /**
     * 获取应用节点渲染
     *
     * @param resNodeRender 资源节点渲染
     * @param appNodeRender 应用节点渲染
     * @return 节点渲染
     */
    public static DatasetRenderDTO getAppDataNodeRender(DatasetRenderDTO resNodeRender, DatasetRenderDTO appNodeRender) {
        // An empty style id means no override. A null app render therefore yields the resource
        // render with only address mapping, and an app render without a server key only
        // contributes its style id.
        String styleId = "";
        if (appNodeRender != null) {
            // 使用应用渲染
            if (StringUtil.isNotEmpty(appNodeRender.getServerKey())) {
                return appNodeRender;
            }
            styleId = appNodeRender.getStyleId();
        }

        return getDataNodeRender(resNodeRender, styleId);
    }
}
