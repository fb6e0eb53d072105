/*
 * Starts the served test servers that stand for the program's MongoDB tile store and Neo4j graph
 * database, on 127.0.0.1: mongo-java-server (in memory, no credentials: register the MongoDB data
 * source without user and password) and the Neo4j test harness (Bolt only, authentication off:
 * any user and password pass). Nothing is kept after they stop.
 *
 * Start:  mvn -f stubs/loopback-servers/pom.xml compile exec:exec [-Dservers=mongo,neo4j] [-Dmongo.port=27017] [-Dneo4j.port=7687]
 *         then register mongodb://127.0.0.1:27017/<database> (type 21) and bolt://127.0.0.1:7687 (type 61).
 * In a test: MongoServer mongo = LoopbackServers.startMongo(0); Neo4j neo4j = LoopbackServers.startNeo4j(0); ... close()
 */
package com.garralin.adf.stubs.servers;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.configuration.connectors.BoltConnector;
import org.neo4j.configuration.connectors.HttpConnector;
import org.neo4j.configuration.helpers.SocketAddress;
import org.neo4j.harness.Neo4j;
import org.neo4j.harness.Neo4jBuilders;

public final class LoopbackServers {
    private LoopbackServers() {
    }

    /** MongoDB wire protocol on 127.0.0.1:port (0: a free port); {@code server.getLocalAddress()} tells it. */
    public static MongoServer startMongo(int port) {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        return server;
    }

    public static String mongoUrl(MongoServer server) {
        InetSocketAddress address = server.getLocalAddress();
        return "mongodb://127.0.0.1:" + address.getPort();
    }

    /** Neo4j with only its Bolt connector, on 127.0.0.1:port (0: a free port); {@code boltURI()} tells it. */
    public static Neo4j startNeo4j(int port) throws IOException {
        Path dir = Files.createTempDirectory("neo4j-loopback");
        // the harness removes its database folder when closed; this one goes at exit
        dir.toFile().deleteOnExit();
        return Neo4jBuilders.newInProcessBuilder(dir)
                .withDisabledServer()
                .withConfig(HttpConnector.enabled, false)
                .withConfig(BoltConnector.enabled, true)
                .withConfig(BoltConnector.listen_address, new SocketAddress("127.0.0.1", port))
                .withConfig(GraphDatabaseSettings.pagecache_memory, "16m")
                .build();
    }

    public static void main(String[] args) throws Exception {
        try {
            start();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        Thread.currentThread().join();
    }

    private static void start() throws IOException {
        List<String> servers = Arrays.asList(System.getProperty("servers", "mongo,neo4j").split(","));
        if (servers.contains("mongo")) {
            MongoServer mongo = startMongo(Integer.getInteger("mongo.port", 27017));
            System.out.println("MongoDB (mongo-java-server) listening on " + mongoUrl(mongo));
        }
        if (servers.contains("neo4j")) {
            Neo4j neo4j = startNeo4j(Integer.getInteger("neo4j.port", 7687));
            System.out.println("Neo4j listening on " + neo4j.boltURI());
        }
    }
}
