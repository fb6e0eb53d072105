/*
 * Numeric codes for kinds of file data, grouped by range: vector formats 0 to 17, rasters 21 to
 * 27, tile sets 30 to 33 and tables 40 to 45.
 */
package com.garralin.adf.dms.datasource.dto.file;

import com.garralin.adf.gis.basic.IEnum;

public enum FileDataTypeEnum implements IEnum {

    File(0),

    Folder(1),

    GeoPackage(2),

    FileGDB(3),

    MDB(4),

    Shapefile(5),

    FeatureClass(6),

    PointFeatureClass(7),

    LineFeatureClass(8),

    PolygonFeatureClass(9),

    GeoJSON(10),

    GML(11),

    KML(12),

    S57(13),

    SQLite(14),

    MapInfo(15),

    E00(16),

    Dxf(17),

    RasterDataset(21),

    RasterTifFile(22),

    RasterImgFile(23),

    RasterGridFile(24),

    RasterDemFile(25),

    RasterNetCDF(26),

    RasterHDF5(27),

    TileDataset(30),

    MBTiles(31),

    ArcgisTile(32),

    Tiles3d(33),

    Table(40),

    Txt(41),

    Excel(42),

    ExcelSheet(43),

    Csv(44),

    Dbf(45);

    /**
     * The code that getValue returns and getByValue matches against.
     */
    private int value;

    FileDataTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Looks up the type by its value, falling back to File when none matches.
     */
    public static FileDataTypeEnum getByValue(Integer value) {
        // Any value without a constant, such as 20 in the gap between ranges, resolves to File, so
        // this method never returns null.
        return IEnum.getByValue(FileDataTypeEnum.class, value).orElse(File);
    }
}
