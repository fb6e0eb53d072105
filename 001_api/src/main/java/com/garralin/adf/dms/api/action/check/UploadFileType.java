/*
 * Names the file categories whose extension lists the upload configuration supplies, keyed by
 * constant name.
 */
package com.garralin.adf.dms.api.action.check;

/**
 * 上传的文件类型
 */
public enum UploadFileType {
    VectorFile,
    RasterFile,
    TileFile,
    ThreeModelFile,
    MediaFile,
    CustomFile
}
