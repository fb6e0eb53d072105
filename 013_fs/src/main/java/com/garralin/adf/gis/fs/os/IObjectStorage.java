package com.garralin.adf.gis.fs.os;

import java.util.List;

/**
 * getBucketInfo always reports on the bucket the implementation was constructed with.
 */
public interface IObjectStorage {
    /**
     * 列示所有的桶名称
     */
    List<String> listBucketNames();

    /**
     * 获取桶信息
     */
    BucketInfo getBucketInfo();
}
