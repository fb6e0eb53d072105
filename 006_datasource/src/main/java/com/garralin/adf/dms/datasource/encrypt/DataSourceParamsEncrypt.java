/*
 * This Spring component chooses an IEncryptor once, at construction, from the
 * datasource-params-encrypt properties. It then encodes or decodes the user name, password and URL
 * of a DsDataStore and returns a new copy. When the type is neither "SwxaJCE" nor "Base64", both
 * methods hand back the same object they were given. Values must be decoded with the same type
 * that encoded them, or the results will not match.
 */
package com.garralin.adf.dms.datasource.encrypt;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.entity.DsDataStore;

import lombok.Data;

import org.springframework.beans.BeanUtils;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 数据源连接池参数加密解密
 */
@EnableConfigurationProperties({DataSourceParamsEncrypt.DataSourceParamsEncryptProperties.class})
@Component
public class DataSourceParamsEncrypt {
    // Left null when the configured type matches neither supported value; both public methods
    // check this before doing anything.
    private IEncryptor encryptor = null;

    public DataSourceParamsEncrypt(DataSourceParamsEncryptProperties dataSourceParamsEncryptProperties) {
        // The string comparison is exact and case-sensitive, so "base64" or a missing type leaves
        // encryption off. The SwxaJCE branch throws if the ini file cannot be loaded, which stops
        // this bean from being created.
        if ("SwxaJCE".equals(dataSourceParamsEncryptProperties.getType())) {
            this.encryptor = new SwxaJCEEncryptor(dataSourceParamsEncryptProperties.getIniPath());
        } else if ("Base64".equals(dataSourceParamsEncryptProperties.getType())) {
            this.encryptor = new Base64Encryptor();
        }
    }

    /**
     * 数据源连接池参数加密
     *
     * @param dsDataStore
     * @return
     */
    public DsDataStore encryptDataSource(DsDataStore dsDataStore) {
        if (encryptor == null) {
            return dsDataStore;
        }
        // The method works on a copy, so the caller's object keeps its original values. BeanUtils
        // copies every matching property first, and then only the three fields below are
        // overwritten.
        DsDataStore encDataSource = new DsDataStore();
        BeanUtils.copyProperties(dsDataStore, encDataSource);
        // A field that fails the isNotEmpty check keeps its copied value instead of being encoded.
        if (StringUtil.isNotEmpty(dsDataStore.getUserName())) {
            encDataSource.setUserName(encryptor.encode(dsDataStore.getUserName()));
        }
        if (StringUtil.isNotEmpty(dsDataStore.getPassword())) {
            encDataSource.setPassword(encryptor.encode(dsDataStore.getPassword()));
        }
        if (StringUtil.isNotEmpty(dsDataStore.getUrl())) {
            encDataSource.setUrl(encryptor.encode(dsDataStore.getUrl()));
        }
        return encDataSource;
    }

    /**
     * 数据源连接池参数解密
     *
     * @param dsDataStore
     * @return
     */
    public DsDataStore decryptDataSource(DsDataStore dsDataStore) {
        if (encryptor == null) {
            return dsDataStore;
        }
        // This mirrors encryptDataSource. Input encoded with a different type either comes back as
        // wrong text or makes decode throw.
        DsDataStore decDataSource = new DsDataStore();
        BeanUtils.copyProperties(dsDataStore, decDataSource);
        if (StringUtil.isNotEmpty(dsDataStore.getUserName())) {
            decDataSource.setUserName(encryptor.decode(dsDataStore.getUserName()));
        }
        if (StringUtil.isNotEmpty(dsDataStore.getPassword())) {
            decDataSource.setPassword(encryptor.decode(dsDataStore.getPassword()));
        }
        if (StringUtil.isNotEmpty(dsDataStore.getUrl())) {
            decDataSource.setUrl(encryptor.decode(dsDataStore.getUrl()));
        }
        return decDataSource;
    }


    // These values are bound from properties under the datasource-params-encrypt prefix. type
    // selects the encryptor, and iniPath is read only when type is SwxaJCE.
    @Data
    @ConfigurationProperties(prefix = "datasource-params-encrypt")
    public static class DataSourceParamsEncryptProperties {
        private String type;
        private String iniPath;
    }
}
