// Stand-in for the OBS, OSS and MinIO servers' own bucket calls, in front of an S3-compatible server (see below).
package com.garralin.adf.stubs.objectstorage;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the bucket calls that only the vendors' own servers answer, and no S3-compatible
 * server to be had here: Huawei OBS {@code GET /bucket?storageinfo}, Aliyun OSS
 * {@code GET /bucket?bucketInfo}, {@code ?stat} and {@code ?acl} (OSS's own ACL format), and
 * MinIO's admin call {@code GET /minio/admin/v3/datausageinfo}.
 * <p>
 * It is a thin HTTP layer in front of an S3-compatible server: those calls are answered from that
 * server's own bucket list, object listing and ACL; every other request is passed through as it
 * came. Listens on 127.0.0.1 only.
 */
public class VendorBucketGateway implements AutoCloseable {
    private static final Set<String> NOT_FORWARDED = Set.of("host", "connection", "content-length", "expect",
            "upgrade", "transfer-encoding", "keep-alive", "te", "trailer", "proxy-connection");
    private static final String ALL_USERS = "http://acs.amazonaws.com/groups/global/AllUsers";

    private final String backend;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /**
     * @param backend address of the S3-compatible server, e.g. http://127.0.0.1:9090
     * @param port    port to listen on (0: any free one)
     */
    public VendorBucketGateway(String backend, int port) throws IOException {
        this.backend = backend.endsWith("/") ? backend.substring(0, backend.length() - 1) : backend;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            // OSS writes the bucket as "/bucket/", the others as "/bucket"
            String[] parts = (path.length() > 1 && path.endsWith("/") ? path.substring(1, path.length() - 1)
                    : path.substring(1)).split("/", -1);
            boolean bucketCall = "GET".equals(ex.getRequestMethod()) && parts.length == 1 && !parts[0].isEmpty()
                    && query != null;
            // Only the OSS prefix of this header is read; none of the calls answered here checks a
            // signature, whereas the OBS, OSS and MinIO servers turn away a request whose
            // signature does not match, so any client gets these answers.
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            boolean oss = auth != null && auth.startsWith("OSS ");
            boolean vendorCall = bucketCall && (hasParam(query, "storageinfo") || hasParam(query, "acl")
                    || oss && (hasParam(query, "bucketInfo") || hasParam(query, "stat")));
            if (vendorCall && !bucketNames().contains(parts[0])) {
                reply(ex, 404, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchBucket</Code>"
                        + "<Message>The specified bucket does not exist.</Message><BucketName>" + parts[0]
                        + "</BucketName><RequestId>" + Long.toHexString(System.nanoTime()) + "</RequestId><HostId>"
                        + URI.create(backend).getAuthority() + "</HostId></Error>");
            } else if ("GET".equals(ex.getRequestMethod()) && path.equals("/minio/admin/v3/datausageinfo")) {
                reply(ex, 200, "application/json", dataUsage());
            } else if (bucketCall && hasParam(query, "storageinfo")) {
                long[] usage = usage(parts[0]);
                reply(ex, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                        + "<GetBucketStorageInfoResult><Size>" + usage[0] + "</Size><ObjectNumber>" + usage[1]
                        + "</ObjectNumber></GetBucketStorageInfoResult>");
            } else if (oss && bucketCall && hasParam(query, "bucketInfo")) {
                reply(ex, 200, "application/xml", ossBucketInfo(parts[0]));
            } else if (oss && bucketCall && hasParam(query, "stat")) {
                long[] usage = usage(parts[0]);
                // MultipartUploadCount is always 0 here, and only Storage and ObjectCount are
                // filled in, whereas OSS reports the bucket's multipart uploads in progress and
                // further fields besides these.
                reply(ex, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><BucketStat><Storage>"
                        + usage[0] + "</Storage><ObjectCount>" + usage[1]
                        + "</ObjectCount><MultipartUploadCount>0</MultipartUploadCount></BucketStat>");
            } else if (oss && bucketCall && hasParam(query, "acl")) {
                reply(ex, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><AccessControlPolicy>"
                        + ownerXml(owner()) + "<AccessControlList><Grant>" + cannedAcl(parts[0])
                        + "</Grant></AccessControlList></AccessControlPolicy>");
            } else if (bucketCall && hasParam(query, "acl")) {
                reply(ex, 200, "application/xml", s3Acl(parts[0]));
            } else {
                forward(ex);
            }
        } catch (Exception e) {
            reply(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static boolean hasParam(String query, String name) {
        for (String p : query.split("&")) {
            if (p.equals(name) || p.startsWith(name + "=")) {
                return true;
            }
        }
        return false;
    }

    private void forward(HttpExchange ex) throws IOException, InterruptedException {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(backend + ex.getRequestURI().toString()))
                .method(ex.getRequestMethod(), body.length == 0 ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofByteArray(body));
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            if (!NOT_FORWARDED.contains(h.getKey().toLowerCase())) {
                for (String v : h.getValue()) {
                    rb.header(h.getKey(), v);
                }
            }
        }
        HttpResponse<byte[]> res = client.send(rb.build(), HttpResponse.BodyHandlers.ofByteArray());
        Headers out = ex.getResponseHeaders();
        res.headers().map().forEach((k, v) -> {
            if (!NOT_FORWARDED.contains(k.toLowerCase()) && !k.equalsIgnoreCase("date") && !k.startsWith(":")) {
                out.put(k, v);
            }
        });
        boolean noBody = "HEAD".equals(ex.getRequestMethod()) || res.statusCode() == 204 || res.statusCode() == 304;
        if (noBody) {
            // a HEAD answer carries the length of the body that a GET would have
            res.headers().firstValue("Content-Length").ifPresent(v -> out.set("Content-Length", v));
            ex.sendResponseHeaders(res.statusCode(), -1);
        } else {
            ex.sendResponseHeaders(res.statusCode(), res.body().length == 0 ? -1 : res.body().length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(res.body());
            }
        }
    }

    private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        // Every answer built here carries an x-oss-request-id header taken from the clock,
        // including the OBS and MinIO ones, although those servers name their request-id headers
        // otherwise.
        ex.getResponseHeaders().set("x-oss-request-id", Long.toHexString(System.nanoTime()));
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    // ---- what the backend holds

    private Document get(String pathAndQuery) throws IOException, InterruptedException {
        HttpResponse<byte[]> res = client.send(HttpRequest.newBuilder(URI.create(backend + pathAndQuery)).GET().build(),
                HttpResponse.BodyHandlers.ofByteArray());
        if (res.statusCode() != 200) {
            throw new IOException("backend " + pathAndQuery + ": HTTP " + res.statusCode());
        }
        return parse(res.body());
    }

    private static Document parse(byte[] xml) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static String text(Element parent, String name) {
        NodeList nl = parent.getElementsByTagNameNS("*", name);
        return nl.getLength() == 0 ? null : nl.item(0).getTextContent();
    }

    /** Total size in bytes and number of the objects in the bucket. */
    private long[] usage(String bucket) throws IOException, InterruptedException {
        long size = 0, count = 0;
        String token = null;
        do {
            String q = "/" + bucket + "?list-type=2&max-keys=1000"
                    + (token == null ? "" : "&continuation-token=" + URLEncoder.encode(token, StandardCharsets.UTF_8));
            Element root = get(q).getDocumentElement();
            NodeList contents = root.getElementsByTagNameNS("*", "Contents");
            for (int i = 0; i < contents.getLength(); i++) {
                size += Long.parseLong(text((Element) contents.item(i), "Size"));
                count++;
            }
            token = "true".equals(text(root, "IsTruncated")) ? text(root, "NextContinuationToken") : null;
        } while (token != null);
        return new long[]{size, count};
    }

    private List<String> bucketNames() throws IOException, InterruptedException {
        NodeList buckets = get("/").getDocumentElement().getElementsByTagNameNS("*", "Bucket");
        List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < buckets.getLength(); i++) {
            names.add(text((Element) buckets.item(i), "Name"));
        }
        return names;
    }

    /** Owner id and display name of the account, as the backend's bucket list gives them. */
    private String[] owner() throws IOException, InterruptedException {
        return owner(get("/").getDocumentElement());
    }

    /** Owner id and display name from a bucket list already read. */
    private static String[] owner(Element bucketList) {
        return new String[]{text(bucketList, "ID"), text(bucketList, "DisplayName")};
    }

    private static String ownerXml(String[] owner) {
        return "<Owner><ID>" + owner[0] + "</ID><DisplayName>" + owner[1] + "</DisplayName></Owner>";
    }

    /**
     * The bucket's ACL as the backend keeps it; a backend that keeps no ACLs (S3Mock 2 answers
     * {@code ?acl} with a listing) has only the owner's full control.
     */
    private Document acl(String bucket) throws IOException, InterruptedException {
        Document d = get("/" + bucket + "?acl");
        if (!"AccessControlPolicy".equals(d.getDocumentElement().getLocalName())) {
            String[] owner = owner();
            d = parse(("<AccessControlPolicy>" + ownerXml(owner)
                    + "<AccessControlList><Grant><Grantee xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"CanonicalUser\">"
                    + "<ID>" + owner[0] + "</ID><DisplayName>" + owner[1] + "</DisplayName></Grantee>"
                    + "<Permission>FULL_CONTROL</Permission></Grant></AccessControlList></AccessControlPolicy>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        return d;
    }

    private String s3Acl(String bucket) throws IOException, InterruptedException {
        try {
            java.io.StringWriter w = new java.io.StringWriter();
            javax.xml.transform.TransformerFactory.newInstance().newTransformer().transform(
                    new javax.xml.transform.dom.DOMSource(acl(bucket)), new javax.xml.transform.stream.StreamResult(w));
            return w.toString();
        } catch (javax.xml.transform.TransformerException e) {
            throw new IOException(e);
        }
    }

    /** The bucket's S3 grants to everyone, as an OSS canned ACL. */
    private String cannedAcl(String bucket) throws IOException, InterruptedException {
        NodeList grants = acl(bucket).getDocumentElement().getElementsByTagNameNS("*", "Grant");
        boolean read = false, write = false;
        for (int i = 0; i < grants.getLength(); i++) {
            Element g = (Element) grants.item(i);
            if (ALL_USERS.equals(text(g, "URI"))) {
                String p = text(g, "Permission");
                read |= "READ".equals(p) || "FULL_CONTROL".equals(p);
                write |= "WRITE".equals(p) || "FULL_CONTROL".equals(p);
            }
        }
        return write ? "public-read-write" : read ? "public-read" : "private";
    }

    private String ossBucketInfo(String bucket) throws IOException, InterruptedException {
        Element root = get("/").getDocumentElement();
        NodeList buckets = root.getElementsByTagNameNS("*", "Bucket");
        for (int i = 0; i < buckets.getLength(); i++) {
            Element b = (Element) buckets.item(i);
            if (bucket.equals(text(b, "Name"))) {
                String host = URI.create(backend).getAuthority();
                // Location is fixed to local, StorageClass to Standard, and both endpoints to the
                // backend's host and port, whereas OSS gives the bucket's region and separate
                // public and internal endpoint names.
                return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><BucketInfo><Bucket><CreationDate>"
                        + text(b, "CreationDate") + "</CreationDate><ExtranetEndpoint>" + host
                        + "</ExtranetEndpoint><IntranetEndpoint>" + host + "</IntranetEndpoint><Location>local</Location><Name>"
                        + bucket + "</Name>" + ownerXml(owner(root))
                        + "<AccessControlList><Grant>" + cannedAcl(bucket)
                        + "</Grant></AccessControlList><StorageClass>Standard</StorageClass></Bucket></BucketInfo>";
            }
        }
        throw new IOException("no such bucket: " + bucket);
    }

    /** MinIO's data usage: objects and bytes over all buckets, and per bucket. */
    private String dataUsage() throws IOException, InterruptedException {
        List<String> names = bucketNames();
        long size = 0, count = 0;
        StringBuilder per = new StringBuilder();
        for (String name : names) {
            long[] u = usage(name);
            size += u[0];
            count += u[1];
            per.append(per.length() == 0 ? "" : ",").append('"').append(name).append("\":{\"size\":").append(u[0])
                    .append(",\"objectsCount\":").append(u[1]).append('}');
        }
        // lastUpdate is the time of this request, and the counts are taken from fresh listings.
        // MinIO reports the totals of its last background scan, stamped with that scan's time, and
        // includes more fields than these.
        return "{\"lastUpdate\":\"" + java.time.Instant.now() + "\",\"objectsCount\":" + count + ",\"objectsTotalSize\":"
                + size + ",\"bucketsCount\":" + names.size() + ",\"bucketsUsageInfo\":{" + per + "}}";
    }

    /** Runs the gateway on its own: {@code VendorBucketGateway <backend url> <port>}. */
    public static void main(String[] args) throws Exception {
        VendorBucketGateway g = new VendorBucketGateway(args[0], Integer.parseInt(args[1]));
        System.out.println("gateway on " + g.getEndpoint() + " -> " + args[0]);
    }
}
