/*
 * Reads and writes the tiles of a file cache that keeps one image file per tile under the data
 * source's _alllayers folder, and exposes the cache's metadata as an ArcGISTileMeta. Every tile
 * operation builds its location through tilePath. Reads try the known extensions in order. Writes
 * first check whether the tile exists, then clear the files for every extension before writing a
 * single file. updateTileMeta saves metadata through the data source and replaces the held meta
 * only when that save succeeds. Counts and sizes are not computed, and the write-session hooks do
 * nothing.
 */
package com.garralin.adf.gis.tile.dataset;

import com.garralin.adf.gis.tile.ITileDataSource;
import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileData;
import com.garralin.adf.gis.tile.TileMeta;
import com.garralin.adf.gis.tile.TileType;
import com.garralin.adf.gis.tile.arcgis.ArcGISTileDataSource;
import com.garralin.adf.gis.tile.arcgis.ArcGISTileMeta;
import com.garralin.adf.gis.tile.arcgis.ArcGISTileStorageFormat;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ArcGIS瓦片缓存的瓦片读写，本类按松散型（每个瓦片一个文件）存取：
 * _alllayers/L{级别}/R{行号8位十六进制}/C{列号8位十六进制}.{扩展名}
 */
public class TileAccessBase implements ITileDataset {
    private static final Logger log = LoggerFactory.getLogger(TileAccessBase.class);

    /**
     * 读取时依次尝试的扩展名
     */
    private static final String[] TILE_EXTENSIONS = {"png", "jpg", "jpeg", "webp"};

    /**
     * Protected so that subclasses share the cache root and the current meta. tileMeta is replaced
     * by updateTileMeta.
     */
    protected ArcGISTileDataSource tileDataSource;
    protected ArcGISTileMeta tileMeta;

    public TileAccessBase(ArcGISTileDataSource tileDataSource, ArcGISTileMeta tileMeta) {
        this.tileDataSource = tileDataSource;
        this.tileMeta = tileMeta;
    }

    @Override
    public String getName() {
        return tileMeta.getName();
    }

    @Override
    public String getAliasName() {
        return tileMeta.getAliasName();
    }

    @Override
    public TileType getType() {
        return tileMeta.getTileType();
    }

    @Override
    public ITileDataSource getDataSource() {
        return tileDataSource;
    }

    @Override
    public TileMeta getTileMeta() {
        return tileMeta;
    }

    @Override
    public boolean updateTileMeta(TileMeta tileMeta) {
        // A fresh copy is saved rather than the argument. It is stamped with the current time and
        // forced to Exploded.
        ArcGISTileMeta arcGISTileMeta = new ArcGISTileMeta();
        arcGISTileMeta.copyFrom(tileMeta);
        arcGISTileMeta.setUpdateTime(new Date());
        arcGISTileMeta.setStorageFormat(ArcGISTileStorageFormat.Exploded);
        if (this.tileDataSource.updateTileMeta(arcGISTileMeta)) {
            // Swapped in only after the source has saved it, so a failed save leaves the old meta
            // in use.
            this.tileMeta = arcGISTileMeta;
            return true;
        }
        return false;
    }

    /**
     * _alllayers下的级别目录（L00、L01……），升序
     */
    @Override
    public List<Integer> getAllLevels() {
        List<Integer> levels = new ArrayList<>();
        // listFiles returns null when the folder is missing or unreadable, and that case yields an
        // empty list.
        File[] levelDirs = layersDir().toFile().listFiles(File::isDirectory);
        if (levelDirs != null) {
            for (File levelDir : levelDirs) {
                String name = levelDir.getName();
                // Accepts L or l followed by a number. A name such as Lxx fails parsing and is
                // skipped. L02 and L2 both give 2, so the list can hold the same level twice.
                if (name.length() > 1 && (name.charAt(0) == 'L' || name.charAt(0) == 'l')) {
                    try {
                        levels.add(Integer.parseInt(name.substring(1)));
                    } catch (NumberFormatException ex) {
                        log.debug("非级别目录：{}", name);
                    }
                }
            }
        }
        // The order of directories from the file system is unspecified, hence the sort: folders
        // L11 and L02 give [2, 11].
        levels.sort(Integer::compareTo);
        return levels;
    }

    @Override
    public Long getDataCount() {
        return null;
    }

    @Override
    public Long getDataSize() {
        return null;
    }

    @Override
    public boolean existTile(int level, int row, int col) {
        // Reads the whole file just to test existence. A read error also reports the tile as
        // absent.
        return getTile(level, row, col) != null;
    }

    @Override
    public TileData getTile(int level, int row, int col) {
        for (String ext : TILE_EXTENSIONS) {
            Path path = tilePath(level, row, col, ext);
            // isRegularFile is false for folders and missing paths, so the loop moves on to the
            // next extension.
            if (Files.isRegularFile(path)) {
                try {
                    byte[] bytes = Files.readAllBytes(path);
                    TileData tileData = new TileData();
                    // The key is row_col_level, the same order getTile(String) parses back. For
                    // example, row 1, col 3, level 2 gives 1_3_2.
                    tileData.setKey(row + "_" + col + "_" + level);
                    tileData.setLevel(level);
                    tileData.setRow(row);
                    tileData.setCol(col);
                    tileData.setFormat(ext);
                    tileData.setData(bytes);
                    return tileData;
                } catch (Exception e) {
                    log.error(String.format("读取瓦片失败【%d,%d,%d】", level, row, col), e);
                    // A read failure returns null at once, without trying the remaining
                    // extensions.
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * 键为"行_列_级别"
     */
    @Override
    public TileData getTile(String key) {
        // For 700_1500_11 the sections are 700, 1500 and 11, passed on as level 11, row 700, col
        // 1500. A non-numeric section throws NumberFormatException, and a null key throws
        // NullPointerException.
        String[] keySections = key.split("_");
        if (keySections.length != 3) {
            throw new IllegalArgumentException("key值不正确");
        }
        return getTile(Integer.parseInt(keySections[2]), Integer.parseInt(keySections[0]), Integer.parseInt(keySections[1]));
    }

    @Override
    public boolean deleteTile(int level, int row, int col) {
        try {
            for (String ext : TILE_EXTENSIONS) {
                // deleteIfExists treats a missing file as success, so true does not mean that a
                // file was removed.
                Files.deleteIfExists(tilePath(level, row, col, ext));
            }
            return true;
        } catch (Exception e) {
            log.error(String.format("删除瓦片失败【%d,%d,%d】", level, row, col), e);
            return false;
        }
    }

    @Override
    public boolean writeTile(TileData tile, boolean bOverwrite) {
        int level = tile.getLevel();
        int row = tile.getRow();
        int col = tile.getCol();
        try {
            // With overwrite, the old files under every extension are removed first. This way,
            // replacing a png with a jpg leaves no png that getTile would find ahead of the new
            // file.
            if (existTile(level, row, col)) {
                if (!bOverwrite) {
                    return false;
                }
                deleteTile(level, row, col);
            }
            // An explicit format wins; otherwise the header bytes decide. An unknown header gives
            // null, which toExtension turns into png.
            String format = tile.getFormat() != null ? tile.getFormat() : detectTileFormat(tile.getData());
            Path path = tilePath(level, row, col, toExtension(format));
            // Creates the level and row folders on the first write into that row.
            Files.createDirectories(path.getParent());
            Files.write(path, tile.getData());
            return true;
        } catch (Exception e) {
            log.error(String.format("写入瓦片失败【%d,%d,%d】", level, row, col), e);
            return false;
        }
    }

    /**
     * Files are written immediately by writeTile, so there is no batch to open or commit.
     */
    @Override
    public void startWrite() {
    }

    @Override
    public void commitWrite(boolean save) {
    }

    /**
     * 瓦片文件路径。扩展名为bundle时是紧凑型缓存中包含该瓦片的数据包（每包128×128个瓦片，
     * 以包内首行首列的4位十六进制命名），否则是松散型缓存的瓦片文件
     */
    protected Path tilePath(int level, int row, int col, String ext) {
        // The level is zero-padded to two digits: level 2 gives L02, level 11 gives L11.
        Path levelDir = layersDir().resolve(String.format("L%02d", level));
        if ("bundle".equals(ext)) {
            // Row and column are rounded down to a multiple of 128: row 130, col 133 gives
            // R0080C0080.bundle.
            return levelDir.resolve(String.format("R%04xC%04x.bundle", 128 * (row / 128), 128 * (col / 128)));
        }
        // Uses eight lowercase hex digits: row 700, col 1500 with png gives
        // R000002bc/C000005dc.png.
        return levelDir.resolve(String.format("R%08x", row)).resolve(String.format("C%08x.%s", col, ext));
    }

    /**
     * 按文件头识别图片格式，无法识别时为null
     */
    protected String detectTileFormat(byte[] bytes) {
        // Fewer than four bytes cannot hold any of the checked signatures.
        if (bytes == null || bytes.length < 4) {
            return null;
        }
        // Masking with 0xFF compares the byte as unsigned, because Java bytes above 0x7F are
        // negative.
        if ((bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
            return "png";
        }
        if ((bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8) {
            return "jpg";
        }
        // WebP needs twelve bytes: RIFF at offset 0 and WEBP at offset 8. The size field between
        // them is not checked.
        if (bytes.length >= 12 && bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == 'F'
                && bytes[8] == 'W' && bytes[9] == 'E' && bytes[10] == 'B' && bytes[11] == 'P') {
            return "webp";
        }
        return null;
    }

    private Path layersDir() {
        // Rebuilt from the data source's connection string on every call.
        return new File(tileDataSource.getConnectionString(), "_alllayers").toPath();
    }

    /**
     * 格式名转为文件扩展名，如 image/png、PNG8 为 png，JPEG 为 jpg；未知时为 png
     */
    private static String toExtension(String format) {
        // The root locale keeps lowercasing independent of the machine's default locale.
        String ext = format == null ? "png" : format.toLowerCase(Locale.ROOT);
        if (ext.contains("png")) {
            return "png";
        }
        // The png test runs first, so a name containing both png and jpg maps to png.
        if (ext.contains("jpg") || ext.contains("jpeg")) {
            return "jpg";
        }
        if (ext.contains("webp")) {
            return "webp";
        }
        return "png";
    }
}
