package com.garralin.adf.gis.fs;

import java.io.InputStream;
import java.util.List;

/**
 * 文件存储接口
 * 定义了基本的文件存储的操作接口:文件的获取,删除和创建等操作。
 */
public interface IFileStorage {
    /**
     * 获取存储根路径。
     */
    String getStorageUrl();

    /**
     * 获取用户名
     */
    String getUserName();

    /**
     * 获取用户密码
     */
    String getPassword();

    /**
     * 获取文件存储的类型,如Directory,FTP等
     */
    String getType();

    /**
     * 获得当前的文件路径分隔符
     */
    String getSeparator();

    /**
     * 建立到文件存储的外部联接
     */
    boolean connect();

    /**
     * 关闭文件存储的连接
     */
    void close();

    /**
     * 获取指定目录下的文件列表
     *
     * @param folderPath 目录路径
     * @return 该路径下的文件集合
     */
    List<IFileset> listFile(String folderPath, boolean recursion);

    /**
     * 判定指定文件路径对应的文件是否存在。
     *
     * @param filePath 文件路径
     * @return true存在，否则不存在。
     */
    boolean fileExist(String filePath);

    /**
     * 获得对应路径的文件(或目录)
     *
     * @param filePath 文件路径
     * @return 如果filePath不存在，返回null。
     */
    IFileset getFile(String filePath);

    /**
     * 获得当前路径的父目录。
     *
     * @param curPath 文件路径
     * @return 如果curPath不存在或者路径本身是根路径，那么返回null。
     */
    IFileset getParentFile(String curPath);

    /**
     * 删除掉指定路径的文件或者目录(包括其下的所有内容),
     * 注意，如果显式删除指定目录(filePath指向目录)，也会连同其下的文件目录一并删除
     *
     * @param filePath 文件路径
     * @return 是否删除成功，如果不存在，那么也返回true。
     */
    boolean deleteFile(String filePath);

    /**
     * 在父目录fileParentPath下建立子目录，如果父目录不存在,那么返回null.
     * 如果建立子目录失败，那么返回null
     *
     * @param fileParentPath 文件路径
     * @param childPath      如名称为：root/a/b/c 的文件路径
     * @return 返回最后的“c”目录
     */
    IFileset createDirectory(String fileParentPath, String childPath);

    /**
     * 联合路径中的元素组成一个完整的路径。
     *
     * @param basePath    已有的基本路径，如：“C:/a”
     * @param optionPaths 可选路径的元素，如[“b”,"c"]三个路径，最后返回结果为：C:/a/b/c
     * @return 联合后的路径
     */
    String combinePaths(String basePath, String... optionPaths);

    /**
     * Description: 上传文件
     *
     * @param filePath   文件路径 默认本地
     * @param targetPath 目标新文件路径
     * @param overwrite  是否覆盖新文件路径... true:覆盖 false:不覆盖--> 返回 oi文件路径为空
     * @return 返回文件集 新文件路径    null -->上传失败
     */
    IFileset upload(String filePath, String targetPath, boolean overwrite);


    /**
     * 保存指定数据流的文件
     *
     * @param srcInputStream 待保存的数据流
     * @param targetPath 目标新文件路径
     * @param overwrite  是否覆盖新文件路径... true:覆盖 false:不覆盖--> 返回 oi文件路径为空
     * @return 如果存储时路径已经存在，那么返回null
     */
    IFileset upload(InputStream srcInputStream, String targetPath, boolean overwrite);

    /**
     * Description: 以流的形式打开文件。
     *
     * @param filePath 文件路径
     * @return 如果文件不存在，或者对应路径的文件是一个目录(不存在流对象，那么返回null)
     */
    InputStream openFileStream(String filePath);
}
