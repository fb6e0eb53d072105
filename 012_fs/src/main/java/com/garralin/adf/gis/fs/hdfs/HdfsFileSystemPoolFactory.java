/*
 * Builds and caches Apache Commons Pool pools of Hadoop FileSystem clients, one per user and HDFS
 * URL, in a static map that lives as long as the JVM. createFileSystem sets the process-wide
 * HADOOP_USER_NAME property and builds a Configuration from fixed timeouts, the caller's options
 * and any XML files in a config directory. It then optionally logs in with Kerberos and opens an
 * uncached FileSystem. Borrowed instances are probed with getStatus, and destroyed instances are
 * closed.
 */
package com.garralin.adf.gis.fs.hdfs;


import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;
import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.DestroyMode;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HdfsFileSystemPoolFactory extends BasePooledObjectFactory<FileSystem> {
    private final Logger logger = LoggerFactory.getLogger(HDFSFileStorage.class);
    private static final String DEFAULT_USER = "hadoop";
    private String url;
    private String userName;
    private String password;
    /**
     * A raw map of extra settings that may be null; its keys are read with toString.
     */
    private Map options;

    private static Map<String, GenericObjectPool<FileSystem>> pools = new ConcurrentHashMap<>();

    public static synchronized GenericObjectPool<FileSystem> getPool(String url,
                                                                     String userName,
                                                                     String password,
                                                                     Map options) {
        // The key is "user@url", with a null user taken as "". The password and options are not
        // part of the key, so a later call with the same user and URL returns the first pool
        // unchanged.
        String key = (userName == null ? "" : userName) + "@" + url;
        if (pools.containsKey(key)) {
            return pools.get(key);
        } else {
            HdfsFileSystemPoolFactory poolFactory = new HdfsFileSystemPoolFactory(url, userName, password, options);
            //文件系统连接池
            GenericObjectPoolConfig<FileSystem> poolConfig = new GenericObjectPoolConfig<>();
            // Each pool holds at most 100 instances, and each instance is validated with
            // validateObject before it is lent out.
            poolConfig.setMaxTotal(100);
            poolConfig.setTestOnBorrow(true);
            GenericObjectPool<FileSystem> connectionPool = new GenericObjectPool<FileSystem>(poolFactory, poolConfig);
            pools.put(key, connectionPool);
            System.out.println("init HDFS pool");
            return connectionPool;
        }
    }

    HdfsFileSystemPoolFactory(String url, String userName, String password, Map options) {
        this.url = url;
        this.userName = userName;
        this.password = password;
        this.options = options;
    }

    @Override
    public FileSystem create() throws Exception {
        return createFileSystem();
    }

    public FileSystem createFileSystem() throws Exception {
        // HADOOP_USER_NAME is a JVM-wide system property, so the most recently created instance
        // sets it for every thread. An empty or null user falls back to "hadoop" here, though
        // FileSystem.get below still receives userName as given.
        if (userName != null && userName.length() > 0) {
            System.setProperty("HADOOP_USER_NAME", userName);
        } else {
            System.setProperty("HADOOP_USER_NAME", DEFAULT_USER);
        }
        String redirectHdfsUrl = url;
        if (!redirectHdfsUrl.startsWith("hdfs://")) {
            redirectHdfsUrl = "hdfs://" + redirectHdfsUrl;
        }
        Configuration configuration = new Configuration();
        //设置默认文件系统
        configuration.set("fs.defaultFS", redirectHdfsUrl);

        //设置连接超时时间
        configuration.setInt("ipc.client.connect.timeout", 1000 * 10);
        //设置超时重连次数
        configuration.setInt("ipc.client.connect.max.retries.on.timeouts", 3);
        // Lets the client fall back to simple authentication when the server does not require
        // Kerberos.
        configuration.setBoolean("ipc.client.fallback-to-simple-auth-allowed", true);

        // Binds the hdfs and file schemes to their classes explicitly, so scheme lookup does not
        // depend on service files found on the classpath.
        configuration.set("fs.hdfs.impl", DistributedFileSystem.class.getName());
        configuration.set("fs.file.impl", LocalFileSystem.class.getName());
        //禁用hdfs client缓存，每次需要连接时都重新创建新连接
        configuration.setBoolean("fs.hdfs.impl.disable.cache", true);

        String principal = null, keytab = null;
        if (options != null) {
            // Entries are applied in the map's order. "config.path", "principal" and "keytab" are
            // handled specially, and every other key with a value is copied into the configuration
            // as a string.
            for (Object key : options.keySet()) {
                //加载配置目录下的所有配置文件
                if ("config.path".equals(key.toString())) {
                    // Every .xml file of the directory is added as a resource.
                    // A missing or non-directory path is skipped.
                    File configPath = new File(options.get(key).toString());
                    // Only files whose names end in ".xml" are added, in the order listFiles
                    // returns them; for the same key, later resources override earlier ones.
                    if (configPath.exists() && configPath.isDirectory()) {
                        File[] xmlFiles = configPath.listFiles();
                        if (xmlFiles != null) {
                            for (File file : xmlFiles) {
                                if (file.getName().endsWith(".xml"))
                                    configuration.addResource(new Path(file.getAbsolutePath()));
                            }
                        }
                    }
                } else if ("principal".equals(key.toString())) {
                    //kerberos认证
                    principal = options.get(key).toString();
                } else if ("keytab".equals(key.toString())) {
                    keytab = options.get(key).toString();
                } else if (options.get(key) != null)
                    configuration.set(key.toString(), options.get(key).toString());
            }
        }

        // Kerberos login runs only when both principal and keytab were given. UserGroupInformation
        // holds the login user process-wide, so the login applies to all later Hadoop calls in the
        // JVM.
        if (principal != null && keytab != null) {
            UserGroupInformation.setConfiguration(configuration);
            UserGroupInformation.loginUserFromKeytab(principal, keytab);
        }

        // Because the cache is disabled, FileSystem.get returns a new instance here, so closing
        // one pooled instance in destroyObject does not close the others.
        FileSystem fileSystem = FileSystem.get(new URI(redirectHdfsUrl), configuration, userName);
        logger.info("初始化HDFS文件系统：{}, 用户名：{}", redirectHdfsUrl, userName);
        return fileSystem;
    }

    @Override
    public PooledObject<FileSystem> wrap(FileSystem fileSystem) {
        return wrapFileSystem(fileSystem);
    }

    public PooledObject<FileSystem> wrapFileSystem(FileSystem fileSystem) {
        return new DefaultPooledObject<>(fileSystem);
    }

    @Override
    public void destroyObject(PooledObject<FileSystem> p) throws Exception {
        closeFileSystem(p.getObject());
    }

    @Override
    @SneakyThrows
    public boolean validateObject(PooledObject<FileSystem> p) {
        try {
            // getStatus asks the file system for its capacity figures. An IOException is rethrown,
            // and the pool treats it as a failed validation and destroys the instance.
            p.getObject().getStatus();//检查链接是否还有效
        } catch (IOException e) {
            throw e;
        }
        return true;
    }


    @Override
    public void destroyObject(PooledObject<FileSystem> p, DestroyMode destroyMode) throws Exception {
        // The default DestroyMode variant delegates to destroyObject(p), which closes the file
        // system.
        super.destroyObject(p, destroyMode);
    }

    private void closeFileSystem(FileSystem fileSystem) {
        try {
            // Close errors are only logged, so destroying a broken instance never fails.
            if (fileSystem != null)
                fileSystem.close();
        } catch (Exception e) {
            logger.error(url + "关闭异常", e);
        }
    }
}
