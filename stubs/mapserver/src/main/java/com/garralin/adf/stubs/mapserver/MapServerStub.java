/*
 * Stand-in for the vendor's map servers (IME, vector-tile and analysis servers, and the combined
 * server whose settings the program reads at rest/setting/sysInfo), which can't be had here.
 * One small HTTP server on loopback answers the REST calls that the geosrv clients make, with
 * the JSON shapes their parsing code reads, and keeps what is published in memory. It renders
 * and cuts no tiles.
 *
 * Start:  mvn -f stubs/mapserver/pom.xml exec:java [-Dmapserver.port=8090]
 *         (or -Dexec.args="--port=8090"; the environment variable MAPSERVER_PORT works too).
 * In a test: MapServerStub server = MapServerStub.start(0); ... server.getBaseUrl() ...; server.stop();
 */
package com.garralin.adf.stubs.mapserver;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class MapServerStub {
    public static final int DEFAULT_PORT = 8090;

    private final HttpServer server;
    private final AtomicLong ids = new AtomicLong();
    private final ImeServerApi ime;
    private final VTileServerApi vtile;
    private final AnalyseServerApi analyse;

    private MapServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ime = new ImeServerApi(this);
        vtile = new VTileServerApi(this);
        analyse = new AnalyseServerApi(this);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    /**
     * Starts the server on 127.0.0.1; port 0 picks a free port.
     */
    public static MapServerStub start(int port) throws IOException {
        return new MapServerStub(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The URL to register the map server under in the program
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    String nextId() {
        return String.valueOf(ids.incrementAndGet());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange);
            String path = request.path;
            Object result;
            if (path.equals("/rest/setting/sysInfo")) {
                // the combined server names its vector-tile server; here it is this same server
                result = ok("result", new JSONObject().fluentPut("vtile", getBaseUrl()));
            } else if (path.equals("/rest/ping") || path.startsWith("/rest/manage/")) {
                result = analyse.handle(request);
            } else if (path.startsWith("/rest/")) {
                result = ime.handle(request);
            } else {
                result = vtile.handle(request);
            }
            if (result == null) {
                send(exchange, 404, "{\"status\":\"ERROR\",\"message\":\"not found: " + path + "\"}");
            } else {
                send(exchange, 200, result.toString());
            }
        } catch (Exception e) {
            send(exchange, 500, error(String.valueOf(e)).toJSONString());
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * {"status":"OK", key: value}, the answer shape of the IME and vector-tile servers
     */
    static JSONObject ok(String key, Object value) {
        JSONObject res = new JSONObject().fluentPut("status", "OK").fluentPut("message", "");
        if (key != null) {
            res.put(key, value);
        }
        return res;
    }

    static JSONObject error(String message) {
        return new JSONObject().fluentPut("status", "ERROR").fluentPut("message", message);
    }

    public static void main(String[] args) throws IOException {
        String port = System.getProperty("mapserver.port", System.getenv().getOrDefault("MAPSERVER_PORT", String.valueOf(DEFAULT_PORT)));
        for (String arg : args) {
            if (arg.startsWith("--port=")) {
                port = arg.substring("--port=".length());
            }
        }
        MapServerStub stub = start(Integer.parseInt(port));
        System.out.println("map server stand-in listening on " + stub.getBaseUrl());
    }
}
