/*
 * Reads tiles from ArcGIS compact bundle files, each covering a 128 by 128 block of tiles. getTile
 * finds the tile's 8-byte little-endian index entry after the 64-byte header, splits it into size
 * and offset, and wraps the bytes found there in TileData. updateTileMeta stores a CompactV2 copy
 * of the metadata through the data source. deleteTile and writeTile return fixed results without
 * touching any file.
 */
package com.garralin.adf.gis.tile.dataset;

import com.garralin.adf.gis.tile.TileData;
import com.garralin.adf.gis.tile.TileMeta;
import com.garralin.adf.gis.tile.arcgis.ArcGISTileDataSource;
import com.garralin.adf.gis.tile.arcgis.ArcGISTileMeta;
import com.garralin.adf.gis.tile.arcgis.ArcGISTileStorageFormat;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundleTileStorage extends TileAccessBase {
    private static final Logger log = LoggerFactory.getLogger(BundleTileStorage.class);
    private static final int BUNDLE_DIM = 128;
    private static final int HEADER_SIZE = 64;
    private static final int INDEX_ENTRY_SIZE = 8;
    /**
     * Forty one-bits, which keep the low 40 bits of an index entry: the tile's byte offset in the
     * bundle.
     */
    private static final long OFFSET_MASK = 0xFF_FFFF_FFFFL;

    public BundleTileStorage(ArcGISTileDataSource tileDataSource, ArcGISTileMeta tileMeta) {
        super(tileDataSource, tileMeta);
    }

    @Override
    public boolean updateTileMeta(TileMeta tileMeta) {
        ArcGISTileMeta arcGISTileMeta = new ArcGISTileMeta();
        arcGISTileMeta.copyFrom(tileMeta);
        arcGISTileMeta.setUpdateTime(new Date());
        arcGISTileMeta.setStorageFormat(ArcGISTileStorageFormat.CompactV2);
        // The stored metadata is replaced only when the data source accepts the update, so a
        // failed update leaves the previous metadata in place.
        if(this.tileDataSource.updateTileMeta(arcGISTileMeta)){
            this.tileMeta = arcGISTileMeta;
            return true;
        }
        else{
            return false;
        }
    }

    @Override
    public boolean deleteTile(int level, int tileRow, int tileCol) {
        return true;
    }

    @Override
    public boolean writeTile(TileData tile, boolean bOverwrite) {
        return false;
    }

    @Override
    public TileData getTile(int level, int row, int col) {
        int bundleCol = BUNDLE_DIM * (col/BUNDLE_DIM);
        int bundleRow = BUNDLE_DIM * (row/BUNDLE_DIM);
        int rowInBundleFile = (row - bundleRow) * BUNDLE_DIM + col - bundleCol;
        File bundle = tilePath(level,row,col,"bundle").toFile();

        try (RandomAccessFile raf = new RandomAccessFile(bundle, "r")) {
            int localRow = row % BUNDLE_DIM;
            int localCol = col % BUNDLE_DIM;
            // For row 300 and col 130, localRow is 44 and localCol is 2, so the entry sits at 64 +
            // (44*128 + 2)*8 = 45136.
            long indexOffset = HEADER_SIZE + ((long) localRow * BUNDLE_DIM + (long)localCol) * INDEX_ENTRY_SIZE;
            raf.seek(indexOffset);
            // index entry: high 24 bits hold the tile size, low 40 bits the tile offset
            long entry = readLittleEndianLong(raf);
            // The unsigned shift keeps the 24-bit size non-negative, with a maximum of 16777215,
            // so it fits in an int.
            int size = (int) (entry >>> 40);
            long recordOffset = entry & OFFSET_MASK;
            // A zero size marks a position with no stored tile, so nothing further is read.
            if (size == 0) {
                return null;
            }
            raf.seek(recordOffset);
            byte[] bytes = new byte[size];
            raf.readFully(bytes);

            TileData tileData = new TileData();
            // The key reads row_col_level, for example "300_130_5".
            tileData.setKey(row+"_"+col+"_"+level);
            tileData.setLevel(level);
            tileData.setRow(row);
            tileData.setCol(col);
            tileData.setFormat(detectTileFormat(bytes));
            tileData.setData(bytes);
            return tileData;
        } catch (Exception e) {
            log.error(String.format("读取瓦片失败【%d,%d,%d】",level,row,col),e);
            return null;
        }
    }

    /**
     * Bytes are assembled least significant first, so a stored sequence 0x10 followed by seven
     * zero bytes yields 16.
     */
    private static long readLittleEndianLong(RandomAccessFile raf) throws IOException {
        return ((long) readUnsignedByteChecked(raf))
                | ((long) readUnsignedByteChecked(raf) << 8)
                | ((long) readUnsignedByteChecked(raf) << 16)
                | ((long) readUnsignedByteChecked(raf) << 24)
                | ((long) readUnsignedByteChecked(raf) << 32)
                | ((long) readUnsignedByteChecked(raf) << 40)
                | ((long) readUnsignedByteChecked(raf) << 48)
                | ((long) readUnsignedByteChecked(raf) << 56);
    }

    private static int readUnsignedByteChecked(RandomAccessFile raf) throws IOException {
        int value = raf.read();
        // read returns -1 at end of file. Cast to long, -1 would set all 64 bits of the entry, so
        // it is turned into an EOFException instead.
        if (value < 0) {
            throw new EOFException("读取 bundle 时遇到文件结尾");
        }
        return value;
    }
}
