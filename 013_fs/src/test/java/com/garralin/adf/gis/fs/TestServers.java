package com.garralin.adf.gis.fs;

import com.adobe.testing.s3mock.S3MockApplication;
import com.garralin.adf.stubs.objectstorage.VendorBucketGateway;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ServerConnector;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.context.annotation.ImportCandidates;
import org.springframework.boot.web.embedded.jetty.JettyServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.core.Ordered;
import org.springframework.core.io.support.SpringFactoriesLoader;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The servers the storage tests start themselves, once per test run, on loopback: HDFS
 * (MiniDFSCluster) and S3 (S3Mock, behind the stand-in for the vendors' bucket calls). FTP (vsftpd)
 * and the SMB share (Samba) are started by scripts/fs-servers.sh.
 */
public final class TestServers {
    public static final String[] BUCKETS = {"bucket-s3", "bucket-minio", "bucket-obs", "bucket-oss"};

    private static MiniDFSCluster hdfs;
    private static VendorBucketGateway s3;

    private TestServers() {
    }

    /** host:port of the HDFS name node, with permissions off so that any user may write. */
    public static synchronized String hdfs() throws Exception {
        if (hdfs == null) {
            Configuration conf = new Configuration();
            conf.setBoolean("dfs.permissions.enabled", false);
            conf.set("dfs.namenode.rpc-bind-host", "127.0.0.1");
            conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, Files.createTempDirectory("hdfs").toString());
            hdfs = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
            hdfs.waitActive();
            MiniDFSCluster c = hdfs;
            Runtime.getRuntime().addShutdownHook(new Thread(c::shutdown));
        }
        return "127.0.0.1:" + hdfs.getNameNodePort();
    }

    /** Endpoint of S3Mock behind the stand-in for the OBS, OSS and MinIO bucket calls. */
    public static synchronized String s3() throws Exception {
        if (s3 == null) {
            Map<String, Object> p = new HashMap<>();
            p.put(S3MockApplication.PROP_HTTP_PORT, 0);
            p.put(S3MockApplication.PROP_HTTPS_PORT, 0);
            p.put(S3MockApplication.PROP_INITIAL_BUCKETS, String.join(",", BUCKETS));
            p.put(S3MockApplication.PROP_ROOT_DIRECTORY, Files.createTempDirectory("s3").toString());
            p.put("server.address", "127.0.0.1");
            p.put("spring.main.sources", Loopback.class.getName());
            // S3Mock starts in the test JVM: where the tests run beside the program (001_api), its database,
            // workflow and MyBatis auto-configurations and its application.yml stay out of S3Mock's context.
            ClassLoader loader = TestServers.class.getClassLoader();
            List<String> autoConfigurations = new ArrayList<>(SpringFactoriesLoader.loadFactoryNames(EnableAutoConfiguration.class, loader));
            ImportCandidates.load(AutoConfiguration.class, loader).forEach(autoConfigurations::add);
            String exclude = "--spring.autoconfigure.exclude=" + autoConfigurations.stream()
                    .filter(c -> !c.startsWith("org.springframework.boot.") || c.matches(".*\\.(jdbc|flyway|sql|orm|jooq|r2dbc|mongo|neo4j|data|liquibase)\\..*"))
                    .collect(Collectors.joining(","));
            S3MockApplication app = S3MockApplication.start(p, exclude, "--spring.config.name=s3mock");
            s3 = new VendorBucketGateway("http://127.0.0.1:" + app.getHttpPort(), 0);
            Runtime.getRuntime().addShutdownHook(new Thread(app::stop));
        }
        return s3.getEndpoint();
    }

    /** Keeps S3Mock's plain HTTP connector, which it binds to every address, on loopback. */
    static class Loopback implements WebServerFactoryCustomizer<JettyServletWebServerFactory>, Ordered {
        @Override
        public void customize(JettyServletWebServerFactory factory) {
            factory.addServerCustomizers(server -> {
                for (Connector c : server.getConnectors()) {
                    ((ServerConnector) c).setHost("127.0.0.1");
                }
            });
        }

        @Override
        public int getOrder() {
            return Ordered.LOWEST_PRECEDENCE;
        }
    }
}
