/*
 * Shares one pooled Apache HttpClient and wraps GET calls that either return the response body or
 * throw. The static block builds the pool once, when the class loads. doGet and doGetBytes each
 * set their own timeouts and read the whole entity. Each turns a non-200 status into a
 * RuntimeException that carries the body, and releases the response through closeResponse in a
 * finally block. VectorTileDataSource also uses the client directly for its tile requests.
 */
package com.garralin.adf.gis.tile.wmts;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import lombok.SneakyThrows;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtil
{
    private final static Logger logger = LoggerFactory.getLogger(HttpUtil.class);

    private static final int HTTP_OK = 200;
    public static final CloseableHttpClient httpclient;
    /**
     * These three values are read only by the static block, which runs right after they are set,
     * so assigning them later neither resizes the pool nor changes the wait time.
     */
    public static int maxTotal = 1000; // 连接池最大并发连接数
    public static int maxPerRoute = 200; // 单路由最大并发数
    public static int connectRequestTimeout = 10000; // 获取链接默认等待时间

    static
    {
        Registry<ConnectionSocketFactory> reg = RegistryBuilder.<ConnectionSocketFactory> create()
                .register(
                        "http",
                        PlainConnectionSocketFactory.getSocketFactory())
                .register(
                        "https",
                        SSLConnectionSocketFactory.getSocketFactory())
                .build();
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(reg);
        cm.setMaxTotal(maxTotal);
        cm.setDefaultMaxPerRoute(maxPerRoute);

        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(connectRequestTimeout)
                .build();
        // Because the manager is marked shared, closing this client leaves the pool open. The
        // default config applies only to requests that carry no config of their own, and doGet and
        // doGetBytes both attach one.
        httpclient = HttpClients.custom()
                .setConnectionManager(cm)
                .setConnectionManagerShared(true)
                .setDefaultRequestConfig(requestConfig)
                .build();
    }

    @SneakyThrows
    public static String doGet(String url,int timeout) {
        try {
            CloseableHttpResponse response = null;
            String result = null;
            try {
                HttpGet httpget = new HttpGet(url);
                httpget.setConfig(RequestConfig
                        .custom()
                        .setConnectTimeout(timeout)
                        .setConnectionRequestTimeout(timeout)
                        .build());
                response = httpclient.execute(httpget);
                int resultCode = response.getStatusLine().getStatusCode();
                result = EntityUtils.toString(response.getEntity(), "utf-8");
                if (HTTP_OK != resultCode) {
                    throw new RuntimeException(result);
                }

            }
            catch (Exception e) {
                // Only the URL is logged; the exception itself goes back to the caller unchanged.
                logger.error(url);
                throw e;
            }
            finally {
                closeResponse(response);
            }
            return result;
        }
        catch (Exception e) {
            throw e;
        }
    }

    /**
     * Same flow as doGet but returns the raw bytes; on a non-200 status the bytes are decoded as
     * UTF-8 only to build the exception message.
     */
    @SneakyThrows
    public static byte[] doGetBytes(String url,int timeout) {
        try {
            CloseableHttpResponse response = null;
            byte[] result = null;
            try {
                HttpGet httpget = new HttpGet(url);
                httpget.setConfig(RequestConfig
                        .custom()
                        .setConnectTimeout(timeout)
                        .setConnectionRequestTimeout(timeout)
                        .build());
                response = httpclient.execute(httpget);
                int resultCode = response.getStatusLine().getStatusCode();
                result = EntityUtils.toByteArray(response.getEntity());
                if (HTTP_OK != resultCode) {
                    throw new RuntimeException(new String(result,"utf-8"));
                }

            }
            catch (Exception e) {
                logger.error(url);
                throw e;
            }
            finally {
                closeResponse(response);
            }
            return result;
        }
        catch (Exception e) {
            throw e;
        }
    }

    /**
     * Encodes a URL path segment as UTF-8, where a space is %20 rather than +.
     */
    public static String encodePathSegment(String segment) {
        // URLEncoder already turns a literal plus into %2B, so only spaces are affected: "a b+c"
        // encodes to "a+b%2Bc" and ends as "a%20b%2Bc".
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Accepts null because a failed execute leaves the response unset, and logs close errors
     * instead of throwing, so a finally block cannot replace the original exception.
     */
    public static void closeResponse(CloseableHttpResponse response) {
        try {
            if (response != null) {
                response.close();
            }
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}
