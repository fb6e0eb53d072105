/*
 * Access levels that getBucketInfo derives from a bucket's policy or ACL.
 */
package com.garralin.adf.gis.fs.os;

public enum BucketPolicyEnum {
    Private,
    PublicRead,
    PublicReadWrite
}
