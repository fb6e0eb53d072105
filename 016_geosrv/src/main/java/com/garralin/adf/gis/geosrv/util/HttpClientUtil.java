/*
 * Sends HTTP GET and POST requests through one pooled Apache HttpClient that every static helper
 * here shares. The GET helpers build their request with buildGet, which merges the URL's own query
 * string with the param map and sets timeouts and headers. The POST helpers send a form, JSON or
 * multipart body. Most helpers turn the response into a value, mainly through readResponse, and
 * close it in a finally block through closeResponse. The exception is doGetStream, which leaves
 * the response open for its caller. Failures are logged and rethrown unchecked via @SneakyThrows,
 * except in testGet, which returns false.
 */
package com.garralin.adf.gis.geosrv.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.SneakyThrows;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpClientUtil.class);
    /**
     * Only doGetBytes and doGetStream require exactly this code. readResponse and testGet accept
     * any 2xx, so 204 passes there but fails here.
     */
    private static final int HTTP_OK_STATUS = 200;

    /**
     * Built once in the static block below. Because the connection manager is marked shared,
     * closing this client does not shut the pool down.
     */
    public static final CloseableHttpClient httpclient;
    /**
     * These limits are read only by the static initializer, so changing them after the class has
     * loaded has no effect. They are declared above the static block so their initial values are
     * set before that block reads them.
     */
    public static int maxTotal = 1000;
    public static int maxPerRoute = 200;
    public static int connectRequestTimeout = 10000;

    static {
        // Only the http and https schemes are registered, so a URL with any other scheme fails
        // when the request is executed.
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", SSLConnectionSocketFactory.getSocketFactory())
                .build();

        PoolingHttpClientConnectionManager connManager
                = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        // The pool allows at most 1000 leased connections in total and 200 to any single route.
        connManager.setMaxTotal(maxTotal);
        connManager.setDefaultMaxPerRoute(maxPerRoute);

        // This is how long a request waits to lease a pooled connection, 10000 ms. A request that
        // sets its own RequestConfig replaces this default, which buildGet always does and the
        // POST helpers do when timeout > 0.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(connectRequestTimeout)
                .build();

        //自定义连接池
        httpclient = HttpClients.custom()
                .setConnectionManager(connManager)
                .setConnectionManagerShared(true)
                .setDefaultRequestConfig(requestConfig)
                .build();
    }

    public static boolean testGet(String url) {
        return testGet(url, null);
    }

    public static boolean testGet(String url, Map<String, String> param) {
        return testGet(url, param, null);
    }

    /**
     * Returns true for any status starting with "2" (200 → true, 302 → false) without reading the
     * body. Any exception, including a malformed URL, is logged and yields false.
     */
    public static boolean testGet(String url, Map<String, String> param, Map<String, String> header) {
        CloseableHttpResponse response = null;
        HttpGet httpGet = null;
        try {
            httpGet = buildGet(url, param, header, 10000);
            response = httpclient.execute(httpGet);

            if (String.valueOf(response.getStatusLine().getStatusCode()).startsWith("2")) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            // Logs the request line once the request exists, otherwise the raw url, because
            // buildGet may have failed before assigning httpGet.
            LOGGER.error(httpGet == null ? url : httpGet.toString(), e);
        } finally {
            closeResponse(response);
        }
        // Reached only after an exception has been caught.
        return false;
    }

    public static String doGet(String url) {
        return doGet(url, null);
    }

    @SneakyThrows
    public static String doGet(String url, Map<String, String> param) {
        CloseableHttpResponse response = null;
        HttpGet httpGet = null;
        try {
            // Uses fixed 10000 ms connect and lease timeouts and sets no socket timeout.
            httpGet = buildGet(url, param, null, 10000);
            response = httpclient.execute(httpGet);

            return readResponse(response);
        } catch (Exception ex) {
            // Only the request is logged, not the exception, which propagates to the caller.
            LOGGER.error(httpGet == null ? url : httpGet.toString());
            throw ex;
        } finally {
            closeResponse(response);
        }
    }

    @SneakyThrows
    public static String doGet(String url, Map<String, String> param, Map<String, String> header, int timeout) {
        CloseableHttpResponse response = null;
        HttpGet httpGet = null;
        try {
            httpGet = buildGet(url, param, header, timeout);
            response = httpclient.execute(httpGet);

            return readResponse(response);
        } catch (Exception ex) {
            LOGGER.error(httpGet == null ? url : httpGet.toString());
            throw ex;
        } finally {
            closeResponse(response);
        }
    }

    /**
     * The whole body is read into memory before the finally block closes the response. Any status
     * other than 200 throws, with a message such as "错误码 : 404".
     */
    @SneakyThrows
    public static byte[] doGetBytes(String url, Map<String, String> param) {
        CloseableHttpResponse response = null;
        HttpGet httpGet = null;
        try {
            httpGet = buildGet(url, param, null, 10000);
            response = httpclient.execute(httpGet);

            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HTTP_OK_STATUS){
                throw new RuntimeException(String.format("错误码 : %d", statusCode));
            }

            return EntityUtils.toByteArray(response.getEntity());
        } catch (Exception ex) {
            LOGGER.error(httpGet == null ? url : httpGet.toString());
            throw ex;
        } finally {
            closeResponse(response);
        }
    }

    /**
     * The stream is returned still open, and the pooled connection stays leased until the caller
     * closes it.
     */
    @SneakyThrows
    public static InputStream doGetStream(String url, Map<String, String> param) {
        CloseableHttpResponse response = null;
        HttpGet httpGet = null;
        try {
            httpGet = buildGet(url, param, null, 10000);
            response = httpclient.execute(httpGet);

            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HTTP_OK_STATUS){
                throw new RuntimeException(String.format("错误码 : %d", statusCode));
            }

            InputStream stream = response.getEntity().getContent();
            //由调用方关闭流以释放连接
            response = null;
            return stream;
        } catch (Exception ex) {
            LOGGER.error(httpGet == null ? url : httpGet.toString());
            throw ex;
        } finally {
            closeResponse(response);
        }
    }

    public static String doPost(String url, Map<String, String> param) {
        // A timeout of -1 skips the per-request config, so the client's default lease timeout
        // applies.
        return doPost(url, param, null, -1);
    }

    public static String doPost(String url, Map<String, String> param, int timeout) {
        return doPost(url, param, null, timeout);
    }

    @SneakyThrows
    public static String doPost(String url, Map<String, String> param, Map<String, String> header, int timeout) {
        CloseableHttpResponse response = null;
        try {
            HttpPost httpPost = new HttpPost(url);
            if (param != null) {
                List<NameValuePair> nvps = new ArrayList<>();
                for (String key : param.keySet()) {
                    nvps.add(new BasicNameValuePair(key, param.get(key)));
                }
                httpPost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
            }

            if (header != null) {
                header.forEach(httpPost::setHeader);
            }

            if (timeout > 0) {
                httpPost.setConfig(
                        RequestConfig.custom()
                                .setSocketTimeout(timeout)
                                .setConnectTimeout(timeout)
                                .setConnectionRequestTimeout(timeout).build());
            }

            response = httpclient.execute(httpPost);

            return readResponse(response);
        } catch (Exception ex) {
            // The failure log includes the param map's toString.
            LOGGER.error(url + (param == null ? "" : "\n" + param));
            throw ex;
        } finally {
            closeResponse(response);
        }
    }

    @SneakyThrows
    public static String doPostJson(String url, String json, Map<String, String> header, int timeout) {
        CloseableHttpResponse response = null;
        try {
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));

            if (header != null) {
                header.forEach(httpPost::setHeader);
            }

            if (timeout > 0) {
                httpPost.setConfig(
                        RequestConfig.custom()
                                .setSocketTimeout(timeout)
                                .setConnectTimeout(timeout)
                                .setConnectionRequestTimeout(timeout).build());
            }

            response = httpclient.execute(httpPost);

            return readResponse(response);
        } catch (Exception ex) {
            // The full JSON body is logged on failure.
            LOGGER.error(url + "\n" + json);
            throw ex;
        } finally {
            closeResponse(response);
        }
    }

    @SneakyThrows
    public static String doPostMultiPart(String url, Map<String, String> param) {
        CloseableHttpResponse response = null;
        try {
            HttpPost httpPost = new HttpPost(url);

            MultipartEntityBuilder builder = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            if (param != null) {
                for (String key : param.keySet()) {
                    builder.addTextBody(key, param.get(key), ContentType.create("text/plain", "UTF-8"));
                }

                httpPost.setEntity(builder.build());
            }

            response = httpclient.execute(httpPost);

            return readResponse(response);
        } catch (Exception ex) {
            LOGGER.error(url + (param == null ? "" : "\n" + param));
            throw ex;
        } finally {
            closeResponse(response);
        }
    }

    @SneakyThrows
    public static String doPostMultiPart(String url, Map<String, String> param, String fileParamName, File file, Map<String, String> header, int timeout) {
        CloseableHttpResponse response = null;
        try {
            HttpPost httpPost = new HttpPost(url);

            MultipartEntityBuilder builder = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            if (param != null) {
                for (String key : param.keySet()) {
                    builder.addTextBody(key, param.get(key), ContentType.create("text/plain", "UTF-8"));
                }
            }

            // The part carries the file's own name as its filename and is typed
            // application/octet-stream.
            builder.addPart(fileParamName, new FileBody(file, ContentType.APPLICATION_OCTET_STREAM, file.getName()));
            httpPost.setEntity(builder.build());

            if (header != null) {
                header.forEach(httpPost::setHeader);
            }

            if (timeout > 0) {
                httpPost.setConfig(
                        RequestConfig.custom()
                                .setSocketTimeout(timeout)
                                .setConnectTimeout(timeout)
                                .setConnectionRequestTimeout(timeout).build());
            }

            response = httpclient.execute(httpPost);

            return readResponse(response);
        } catch (Exception ex) {
            LOGGER.error(url + (param == null ? "" : "\n" + param));
            throw ex;
        } finally {
            closeResponse(response);
        }
    }

    private static HttpGet buildGet(String url, Map<String, String> param, Map<String, String> header, int timeout) throws URISyntaxException {
        String querySeparator = "?";
        String query = null;
        if (url.contains(querySeparator)) {
            query = url.substring(url.lastIndexOf(querySeparator) + 1);
            url = url.substring(0, url.lastIndexOf(querySeparator));
        }

        URIBuilder builder = new URIBuilder(url);

        if (param != null) {
            param.forEach(builder::addParameter);
        }

        //将原 url 中的查询参数拆开后重新加入
        if (query != null && query.length() > 0) {
            // Empty pieces, as in "a=1&&b=2", are filtered out here. Pieces without '=' become
            // null in parseParam and are filtered after it.
            Arrays.stream(query.split("&"))
                    .filter(f -> f != null && f.length() > 0)
                    .map(HttpClientUtil::parseParam)
                    .filter(Objects::nonNull)
                    .forEach(map -> map.forEach((k, v) -> builder.addParameter(decode(k), decode(v))));
        }

        URI uri = builder.build();
        HttpGet httpget = new HttpGet(uri);

        // Connect and lease timeouts both use timeout, and this config replaces the client default
        // for every GET.
        httpget.setConfig(RequestConfig.custom()
                .setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout).build());

        if (header != null) {
            header.forEach(httpget::setHeader);
        }

        return httpget;
    }

    /**
     * The pair is split at its first '=', so "a=b=c" gives key "a" and value "b=c". A piece with no
     * '=' is dropped by returning null.
     */
    private static Map<String, String> parseParam(String s) {
        String keyValueSeparator = "=";
        if (!s.contains(keyValueSeparator)) {
            return null;
        }

        // A piece such as "=v" yields an empty key.
        String key = s.substring(0, s.indexOf(keyValueSeparator));
        String value = s.substring(s.indexOf(keyValueSeparator) + 1);

        Map<String, String> map = new HashMap<>(1);
        map.put(key, value);

        return map;
    }

    /**
     * Decodes '+' to a space and %XX escapes as UTF-8. A malformed escape such as "%zz" throws
     * IllegalArgumentException, and the input is then returned unchanged.
     */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * The body is read as UTF-8 before the status is checked, so the entity is consumed in both
     * cases, and a missing entity reads as "". A non-2xx status throws with the body as its
     * message, or "code:500" when the body is empty.
     */
    private static String readResponse(CloseableHttpResponse response) throws IOException {
        int statusCode = response.getStatusLine().getStatusCode();
        String r = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "utf-8");
        if (String.valueOf(statusCode).startsWith("2")) {
            return r;
        } else {
            if (r != null && !r.isEmpty()) {
                throw new RuntimeException(r);
            } else {
                throw new RuntimeException("code:" + statusCode);
            }
        }
    }

    /**
     * Closing is skipped for a null response, and a failure to close is logged rather than thrown,
     * so this finally-block call never replaces an exception already in flight.
     */
    private static void closeResponse(CloseableHttpResponse response) {
        try {
            if (response != null) {
                response.close();
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }
}
