package com.garralin.adf.gis.fs;

import java.util.List;

/**
 * Store abstraction. Methods take full paths, not paths relative to the store root; deleting a
 * non-empty directory is not allowed.
 */
public interface IFileStorage {
    /**
     * 连接
     * @return
     */
    boolean connect();

    /**
     * 列出某路径的文件集合
     * @param fullPath
     * @param recursion
     * @return
     */
    List<IFileset> listFile(String fullPath, boolean recursion);

    /**
     * 获取对应文件信息
     * @param fullPath
     * @return
     */
    IFileset getFile(String fullPath);

    /**
     * 删除文件
     * (目录下有文件的时候不允许删除)
     * @param fullPath
     * @return
     */
    boolean deleteFile(String fullPath);

    /**
     * 创建文件夹
     * @param path
     * @param name
     * @return
     */
    IFileset createDirectory(String path, String name);
}
