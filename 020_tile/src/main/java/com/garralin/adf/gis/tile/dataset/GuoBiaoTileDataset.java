/*
 * Stores raster tiles as image files under the directory given by the data source's connection
 * string, laid out as L<level>/R<row>/C<col> with a jpg or png extension. Lookups, existence
 * checks and deletes try the jpg file first and then the png file. Metadata lives only in this
 * object: updateTileMeta replaces it without writing anything back, levels come from the cached
 * list, and count and size are not computed. startWrite and commitWrite do nothing, so each write
 * or delete reaches the disk at once with no rollback.
 */
package com.garralin.adf.gis.tile.dataset;

import com.garralin.adf.gis.tile.ITileDataSource;
import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileData;
import com.garralin.adf.gis.tile.TileMeta;
import com.garralin.adf.gis.tile.TileType;
import com.garralin.adf.gis.tile.guobiao.GuoBiaoTileDataSource;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;

/**
 * 国标数据集实现
 */
public class GuoBiaoTileDataset implements ITileDataset {
    private final GuoBiaoTileDataSource __dataSource;
    private TileMeta __tileMeta;

    public GuoBiaoTileDataset(GuoBiaoTileDataSource dataSource, TileMeta tileMeta) {
        __dataSource = dataSource;
        __tileMeta = tileMeta;
    }

    @Override
    public String getName() {
        return __tileMeta.getName();
    }

    @Override
    public String getAliasName() {
        return __tileMeta.getAliasName();
    }

    @Override
    public TileType getType() {
        return __tileMeta.getTileType();
    }

    @Override
    public ITileDataSource getDataSource() {
        return __dataSource;
    }

    @Override
    public TileMeta getTileMeta() {
        return __tileMeta;
    }

    @Override
    public void startWrite() {

    }

    @Override
    public void commitWrite(boolean success) {

    }

    @Override
    public boolean updateTileMeta(TileMeta tileMeta) {
        TileMeta newTileMeta = new TileMeta();
        newTileMeta.copyFrom(tileMeta);
        // Takes the caller's metadata as given, name included, and always reports success.
        newTileMeta.setUpdateTime(new Date());
        __tileMeta = newTileMeta;
        return true;
    }

    @Override
    public List<Integer> getAllLevels() {
        return __tileMeta.getLevels();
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
    public boolean existTile(int level, int rowIndex, int colIndex) {
        File file = tilePath(level,rowIndex,colIndex,"jpg").toFile();
        // A directory bearing the tile's file name does not count as a tile.
        if (file.isFile() && file.exists()){
            return true;
        }else{
            file = tilePath(level,rowIndex,colIndex,"png").toFile();
            if (file.isFile() && file.exists()){
                return true;
            }
        }

        return false;
    }

    @SneakyThrows
    @Override
    public TileData getTile(int level, int rowIndex, int colIndex) {
        // The catch only rethrows; @SneakyThrows lets the checked IOException from reading the
        // file propagate without a throws clause.
        try {
            // If both files exist, the jpg one wins.
            String format = "jpg";
            File file = tilePath(level,rowIndex,colIndex,"jpg").toFile();
            if (!file.isFile() || !file.exists()) {
                file = tilePath(level,rowIndex,colIndex,"png").toFile();
                if (file.isFile() && file.exists()){
                    format = "png";
                }else{
                    //jpg,png图片都没找到，则返回null
                    return null;
                }
            }

            TileData tile = new TileData();
            // Built as row_col_level, for example row 3, column 7, level 10 gives "3_7_10".
            tile.setKey( rowIndex + "_" + colIndex + "_" + level);
            tile.setLevel(level);
            tile.setRow(rowIndex);
            tile.setCol(colIndex);
            tile.setFormat(format);
            tile.setData(Files.readAllBytes(file.toPath()));

            return tile;
        } catch (IOException e) {
            throw e;
        }
    }

    @Override
    public TileData getTile(String key) {
        // "3_7_10" parses to level 10, row 3, column 7; a wrong part count throws, and non-numeric
        // parts throw NumberFormatException.
        String[] values= key.split("_");
        if(values.length != 3){
            throw new IllegalArgumentException("key值不正确");
        }

        int level = Integer.parseInt(values[2]);
        int row = Integer.parseInt(values[0]);
        int col = Integer.parseInt(values[1]);
        return getTile(level,row,col);
    }

    @Override
    public boolean deleteTile(int level, int rowIndex, int colIndex) {
        // Removes the jpg if present, otherwise the png. Returns false only when a delete fails,
        // and true when neither file exists.
        File file = tilePath(level,rowIndex,colIndex,"jpg").toFile();
        if(file.exists()){
            return file.delete();
        }else{
            file = tilePath(level,rowIndex,colIndex,"png").toFile();
            if (file.exists()){
                return file.delete();
            }
        }

        return true;
    }

    @SneakyThrows
    @Override
    public boolean writeTile(TileData tile, boolean isOver) {
        try {
            // An existing tile counts as success when not overwriting, so nothing is written.
            if(!isOver && this.existTile(tile.getLevel(),tile.getRow(),tile.getCol())){
                return true;
            }
            //先删除国标扫描影像中可能存在的jpg，png后缀的同一瓦片
            this.deleteTile(tile.getLevel(),tile.getRow(),tile.getCol());

            // Any format other than jpg or png is stored under a png name with its bytes
            // unchanged. For example, "JPEG" lowercases to "jpeg", which is not "jpg", so the file
            // ends in .png.
            String format = tile.getFormat().toLowerCase();
            if(!format.equalsIgnoreCase("jpg") && !format.equalsIgnoreCase("png")){
                format = "png";
            }
            Path targetPath = tilePath(tile.getLevel(),tile.getRow(),tile.getCol(),format);
            if(targetPath.toFile().exists() && !isOver){
                return true;
            }

            //创建父目录
            File file = targetPath.getParent().toFile();
            if(!file.exists()){
                mkdirs(file);
            }
            //写入文件
            Files.write(targetPath, tile.getData());
            return true;
        } catch (IOException e) {
            throw e;
        }
    }

    private Path tilePath(int level,int row,int col,String format){
        // For example, root /data, level 5, row 12, column 34 with png resolves to
        // /data/L5/R12/C34.png.
        return Paths.get(
                __dataSource.getConnectionString(),
                "L"+level,
                "R"+row,
                "C"+col+"."+format);
    }

    /**
     * mkdirs also returns false when the directory already exists, for example if it was created
     * meanwhile, so it throws only when the directory is still missing afterwards.
     */
    private void mkdirs(File fileDir){
        if (fileDir.isDirectory() && fileDir.exists()){
            return;
        }

        if (!fileDir.mkdirs()){
            if (!fileDir.exists()){
                throw new RuntimeException(fileDir+" 目录创建失败");
            }
        }
    }
}
