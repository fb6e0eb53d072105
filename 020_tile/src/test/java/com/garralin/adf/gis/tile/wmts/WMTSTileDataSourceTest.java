/*
 * Exercises reading a WMTS service over HTTP against an in-process server on a loopback port that
 * answers GetCapabilities and GetTile key-value requests. The capabilities document describes one
 * layer, roads, with a Web Mercator tile matrix set of levels 0 and 1. The source turns it into a
 * read-only dataset whose metadata, schema and GetTile URL are checked before tiles are fetched.
 * Writing a tile and creating a dataset are expected to throw, and a capabilities address the
 * server has no handler for makes connect throw.
 */
package com.garralin.adf.gis.tile.wmts;

import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileMeta;
import com.garralin.adf.gis.tile.TileType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.garralin.adf.gis.tile.TileTestData.png;
import static com.garralin.adf.gis.tile.TileTestData.tile;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Reading layers and tiles of an OGC WMTS over HTTP through WMTSTileDataSource, against a small
 * KVP server of the test's: GetCapabilities and GetTile of one Web Mercator layer, levels 0 and 1.
 */
class WMTSTileDataSourceTest {

    /**
     * %1$s stands for the server's base URL and is filled in per request, so the operation links
     * point back at this test server. The scale denominator halves from level 0 to level 1,
     * matching matrix widths 1 and 2.
     */
    private static final String CAPABILITIES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<Capabilities xmlns=\"http://www.opengis.net/wmts/1.0\" xmlns:ows=\"http://www.opengis.net/ows/1.1\""
            + " xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"1.0.0\">"
            + "<ows:OperationsMetadata>"
            + "<ows:Operation name=\"GetCapabilities\"><ows:DCP><ows:HTTP><ows:Get xlink:href=\"%1$s/wmts?\"/></ows:HTTP></ows:DCP></ows:Operation>"
            + "<ows:Operation name=\"GetTile\"><ows:DCP><ows:HTTP><ows:Get xlink:href=\"%1$s/wmts?\"/></ows:HTTP></ows:DCP></ows:Operation>"
            + "</ows:OperationsMetadata>"
            + "<Contents>"
            + "<Layer><ows:Title>道路</ows:Title><ows:Identifier>roads</ows:Identifier>"
            + "<ows:WGS84BoundingBox><ows:LowerCorner>100 30</ows:LowerCorner><ows:UpperCorner>110 40</ows:UpperCorner></ows:WGS84BoundingBox>"
            + "<Style isDefault=\"true\"><ows:Identifier>default</ows:Identifier></Style>"
            + "<Format>image/png</Format>"
            + "<TileMatrixSetLink><TileMatrixSet>mercator</TileMatrixSet></TileMatrixSetLink>"
            + "</Layer>"
            + "<TileMatrixSet><ows:Identifier>mercator</ows:Identifier><ows:SupportedCRS>urn:ogc:def:crs:EPSG::3857</ows:SupportedCRS>"
            + "<TileMatrix><ows:Identifier>0</ows:Identifier><ScaleDenominator>559082264.0287178</ScaleDenominator>"
            + "<TopLeftCorner>-20037508.3427892 20037508.3427892</TopLeftCorner><TileWidth>256</TileWidth><TileHeight>256</TileHeight>"
            + "<MatrixWidth>1</MatrixWidth><MatrixHeight>1</MatrixHeight></TileMatrix>"
            + "<TileMatrix><ows:Identifier>1</ows:Identifier><ScaleDenominator>279541132.0143589</ScaleDenominator>"
            + "<TopLeftCorner>-20037508.3427892 20037508.3427892</TopLeftCorner><TileWidth>256</TileWidth><TileHeight>256</TileHeight>"
            + "<MatrixWidth>2</MatrixWidth><MatrixHeight>2</MatrixHeight></TileMatrix>"
            + "</TileMatrixSet>"
            + "</Contents></Capabilities>";

    private HttpServer server;
    private String url;

    @BeforeEach
    void startServer() throws IOException {
        // Binding to port 0 on the loopback address picks a free port, which is read back to build
        // the base URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/wmts", this::answer);
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    /**
     * Answers each request by its query parameters: the capabilities for GetCapabilities, and tile
     * bytes for a GetTile of layer roads in set mercator when row and column are in range. Every
     * other request gets a 404 with no body.
     */
    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : exchange.getRequestURI().getQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            // Parameter names are lower-cased so lookups don't depend on the client's casing.
            // Values stay as sent, and a pair without = gets an empty value.
            params.put(kv[0].toLowerCase(), kv.length > 1 ? kv[1] : "");
        }
        byte[] body = null;
        if ("GetCapabilities".equalsIgnoreCase(params.get("request"))) {
            body = String.format(CAPABILITIES, url).getBytes(StandardCharsets.UTF_8);
        } else if ("GetTile".equalsIgnoreCase(params.get("request")) && "roads".equals(params.get("layer"))
                && "mercator".equals(params.get("tilematrixset"))) {
            int level = Integer.parseInt(params.get("tilematrix"));
            int row = Integer.parseInt(params.get("tilerow"));
            int col = Integer.parseInt(params.get("tilecol"));
            // A level has 2^level tiles per side, so level 1 accepts only rows and columns 0 and
            // 1.
            if (row < (1 << level) && col < (1 << level)) {
                // Each tile's bytes come from a distinct number; for example, level 1, row 1,
                // column 1 gives png(10 + 2 + 1) = png(13).
                body = png(level * 10 + row * 2 + col);
            }
        }
        // A length of -1 sends the headers with no body, which the 404 case relies on.
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    @Test
    void layersAndTiles() {
        WMTSTileDataSource source = new WMTSTileDataSource(url + "/wmts");
        assertTrue(source.connect());
        assertEquals(1, source.getDatasets().size());

        // The layer is found by its identifier regardless of case, and the dataset name keeps the
        // service's lower-case spelling.
        ITileDataset dataset = source.getDataset("ROADS");
        assertEquals("roads", dataset.getName());
        TileMeta meta = dataset.getTileMeta();
        assertEquals("道路", meta.getAliasName());
        assertEquals(TileType.RasterTile, dataset.getType());
        assertEquals("image/png", meta.getDataFormat());
        assertEquals(100d, meta.getXmin());
        assertEquals(40d, meta.getYmax());
        assertEquals(Arrays.asList(0, 1), meta.getLevels());
        assertEquals(Arrays.asList(0, 1), dataset.getAllLevels());
        assertEquals(3857, meta.getTileSchema().getSpatialReference().getWkid());
        assertEquals(-20037508.3427892, meta.getTileSchema().getOriginX(), 1e-6);
        assertEquals(20037508.3427892, meta.getTileSchema().getOriginY(), 1e-6);
        // The level 0 resolution follows from its scale denominator times the standard 0.28 mm
        // pixel size: 559082264.03 × 0.00028 ≈ 156543.03 m per pixel.
        assertEquals(156543.0339, meta.getTileSchema().getLodInfos().get(0).getResolution(), 1e-4);
        // The GetTile URL is taken from the href in the capabilities, with the test server's base
        // URL filled in.
        assertEquals(url + "/wmts?", ((WMTSTileMeta) meta).getGetTileUrl());

        // Level 1, row 1, column 1 is fetched from the server and matches the bytes the handler
        // derives for it.
        assertArrayEquals(png(10 + 2 + 1), dataset.getTile(1, 1, 1).getData());
        // Key 1_0_1 is row 1, column 0, level 1.
        assertEquals("png", dataset.getTile("1_0_1").getFormat());
        // Row 2 is outside level 1's 2 by 2 matrix, so the handler answers 404 and getTile returns
        // null.
        assertNull(dataset.getTile(1, 2, 0), "the server has no such tile");
        assertNull(source.getDataset("rivers"));
        // The service is read-only: writing a tile and creating a dataset both throw
        // UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> dataset.writeTile(tile(0, 0, 0, png(1)), true));
        assertThrows(UnsupportedOperationException.class, () -> source.createDataset(meta));
    }

    @Test
    void capabilitiesNotFound() {
        // Only the /wmts path has a handler, so the server answers /none with 404, which connect
        // turns into an exception.
        WMTSTileDataSource source = new WMTSTileDataSource(url + "/none?map=x&");
        assertThrows(RuntimeException.class, source::connect);
    }
}
