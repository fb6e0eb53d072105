/*
 * One file or directory entry of a storage backend, exposing its name, paths, type, size, time and
 * permissions plus navigation, deletion and reading, which the implementations mostly delegate
 * back to their owning IFileStorage.
 */
package com.garralin.adf.gis.fs;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

/**
 * 文件对象接口
 */
public interface IFileset {
    String getName();

    String getFullPath();

    String getRelativePath();

    boolean getIsDirectory();

    String getExt();

    Date getModifyTime();

    long getSize();

    boolean canRead();

    boolean canWrite();

    boolean canExecute();

    String getOwnerName();

    // 文件删除功能
    boolean delete();

    // 返回父目录
    IFileset getParentFile();

    // 返回当前所有文件集合
    List<IFileset> listFiles();

    // 返回文件存储对象
    IFileStorage getFileStorage();

    //打开IO的数据流
    InputStream openFileStream();
}
