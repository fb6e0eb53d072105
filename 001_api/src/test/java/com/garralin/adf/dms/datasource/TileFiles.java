package com.garralin.adf.dms.datasource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

/**
 * Input of the tile jobs: a small MBTiles file (raster tiles, levels 0-2) in a new folder; it holds the
 * metadata table only, the program adds its tile tables when it first opens the file.
 */
final class TileFiles {
    private TileFiles() {
    }

    static String mbtiles() throws Exception {
        Path file = Files.createTempDirectory("adf-tiles").resolve("t.mbtiles");
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file);
             Statement statement = connection.createStatement()) {
            statement.execute("create table metadata (name text, value text)");
            String[][] meta = {{"name", "t"}, {"format", "png"}, {"bounds", "100,20,120,40"}, {"minzoom", "0"},
                    {"maxzoom", "2"}, {"tiletype", "栅格"}};
            try (PreparedStatement insert = connection.prepareStatement("insert into metadata values (?, ?)")) {
                for (String[] row : meta) {
                    insert.setString(1, row[0]);
                    insert.setString(2, row[1]);
                    insert.executeUpdate();
                }
            }
        }
        return file.toString();
    }
}
