/*
 * Creates and caches Apache Commons Pool pools of logged-in FTPClient connections, one pool per
 * user and server URL, held in a static map for the life of the JVM. The pool calls create to open
 * and log in a client, calls validateObject on every borrow to probe the client with a STAT
 * command, and calls destroyObject to log out and disconnect it.
 */
package com.garralin.adf.gis.fs.ftp;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.DestroyMode;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpClientPoolFactory extends BasePooledObjectFactory<FTPClient> {
    private final Logger logger = LoggerFactory.getLogger(FtpClientPoolFactory.class);

    private String url;
    private String userName;
    private String password;
    private static Map<String, GenericObjectPool<FTPClient>> pools = new ConcurrentHashMap<>();

    public static synchronized GenericObjectPool<FTPClient> getPool(String url, String username, String password) {
        String key = (username == null ? "" : username) + "@" + url;
        if (pools.containsKey(key)) {
            return pools.get(key);
        } else {
            FtpClientPoolFactory poolFactory = new FtpClientPoolFactory(url, username, password);
            GenericObjectPoolConfig<FTPClient> poolConfig = new GenericObjectPoolConfig<>();
            // Each pool holds at most 100 clients, and testOnBorrow makes the pool run
            // validateObject before it hands out each client.
            poolConfig.setMaxTotal(100);
            poolConfig.setTestOnBorrow(true);
            GenericObjectPool<FTPClient> connectionPool = new GenericObjectPool<FTPClient>(poolFactory, poolConfig);
            pools.put(key, connectionPool);
            System.out.println("init ftp pool");
            return connectionPool;
        }
    }

    FtpClientPoolFactory(String ftpUrl, String userName, String password) {
        this.url = ftpUrl;
        this.userName = userName;
        this.password = password;
    }

    @Override
    public FTPClient create() throws Exception {
        return openClient();
    }

    public FTPClient openClient() throws Exception {
        FTPClient ffc = new FTPClient();
        boolean isConnect = false;
        try {
            ffc.setAutodetectUTF8(true);
            ffc.setConnectTimeout(10000);
            String[] hostPort = url.substring("ftp://".length()).split(":");
            if (hostPort.length == 2) {
                ffc.connect(hostPort[0], Integer.parseInt(hostPort[1]));
            }else
                ffc.connect(hostPort[0]);
            ffc.login(this.userName, this.password);
            // Success is judged by the reply code of the login command; any reply outside 2xx
            // raises an IOException.
            int replyCode = ffc.getReplyCode();
            isConnect = FTPReply.isPositiveCompletion(replyCode);
            if (!isConnect) {
                throw new IOException("未连接到FTP，用户名或密码错误");
            }
            // 设置为被动模式
            ffc.enterLocalPassiveMode();
            // 设置为二进制文件类型，流传输模式
            ffc.setFileType(FTP.BINARY_FILE_TYPE);
            ffc.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
        } catch (Exception ex) {
            // On any failure the partly set-up client is logged out and disconnected before the
            // exception is rethrown, so no socket is left open.
            closeClient(ffc);
            throw ex;
        }
        logger.info("初始化ftp文件系统：{}, 用户名：{}", url, userName);
        return ffc;
    }

    @Override
    public PooledObject<FTPClient> wrap(FTPClient fileSystem) {
        return wrapClient(fileSystem);
    }

    public PooledObject<FTPClient> wrapClient(FTPClient fileSystem) {
        return new DefaultPooledObject<>(fileSystem);
    }

    public void destroyObject(PooledObject<FTPClient> p) throws Exception {
        closeClient(p.getObject());
    }

    @SneakyThrows
    public boolean validateObject(PooledObject<FTPClient> p) {
        try {
            // An IOException from the probe is rethrown. The pool treats a validation exception as
            // a failure and destroys that client.
            p.getObject().getStatus();//检查链接是否还有效
        } catch (IOException e) {
            throw e;
        }
        return true;
    }

    @Override
    public void destroyObject(PooledObject<FTPClient> p, DestroyMode destroyMode) throws Exception {
        // The default DestroyMode variant delegates to destroyObject(p), so both paths end in
        // closeClient.
        super.destroyObject(p, destroyMode);
    }

    private void closeClient(FTPClient ftpClient) {
        try {
            if (ftpClient != null && ftpClient.isConnected()) {
                try {
                    // disconnect sits in the finally block so the socket closes even when logout
                    // fails; any error is only logged.
                    ftpClient.logout();
                } finally {
                    ftpClient.disconnect();
                }
            }
        } catch (Exception e) {
            logger.error(url + "关闭异常", e);
        }
    }
}
