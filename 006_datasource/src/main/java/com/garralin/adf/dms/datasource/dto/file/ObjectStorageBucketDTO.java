/*
 * Describes an object storage bucket by its name, creation date, access policy and storage size,
 * with the size kept as text.
 */
package com.garralin.adf.dms.datasource.dto.file;

import com.garralin.adf.gis.fs.os.BucketPolicyEnum;
import lombok.Data;

import java.util.Date;

/**
 * @Description 对象存储bucket对象
 */
@Data
public class ObjectStorageBucketDTO {
    private String bucketName;
    private Date creationDate;
    private BucketPolicyEnum bucketPolicy;
    private String storageSize;
}
