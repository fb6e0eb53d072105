/*
 * Holds a bucket's name, creation date, access level and stored size as filled in by getBucketInfo
 * of the storage classes in this package. The setters are package-private, so only code in this
 * package fills it and other callers can only read it.
 */
package com.garralin.adf.gis.fs.os;

import java.util.Date;

public class BucketInfo {
    private String bucketName;
    private Date creationDate;
    private BucketPolicyEnum bucketPolicy;
    /**
     * Set to 0 by the MinIO storage when its usage report has no size for the bucket.
     */
    private Long storageSize;

    void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    void setBucketPolicy(BucketPolicyEnum bucketPolicy) {
        this.bucketPolicy = bucketPolicy;
    }

    void setStorageSize(Long storageSize) {
        this.storageSize = storageSize;
    }

    public String getBucketName() {
        return bucketName;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public BucketPolicyEnum getBucketPolicy() {
        return bucketPolicy;
    }

    public Long getStorageSize() {
        return storageSize;
    }
}
