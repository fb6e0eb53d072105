/*
 * Carries the bucket name, creation date, access policy and size gathered by getBucketInfo; the
 * package-private setters let only code in this package fill it, and callers read it through the
 * public getters.
 */
package com.garralin.adf.gis.fs.obstorage;

import com.garralin.adf.gis.fs.os.BucketPolicyEnum;

import java.util.Date;

public class BucketInfo extends com.garralin.adf.gis.fs.os.BucketInfo {
	
	private String bucketName;
	
	private Date creationDate;
	
	private BucketPolicyEnum bucketPolicy;
	
	/**
	 * Stays null when filled by getBucketInfo, which does not query size.
	 */
	private Long storageSize;
	
	void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}
	
	void setCreationDate(Date time) {
		this.creationDate = time;
	}
	
	void setBucketPolicy(BucketPolicyEnum policy) {
		this.bucketPolicy = policy;
	}
	
	void setStorageSize(Long size) {
		this.storageSize = size;
	}
		
	public String getBucketName() {
		return this.bucketName;
	}
	
	public Date getCreationDate() {
		return this.creationDate;
	}
	
	public BucketPolicyEnum getBucketPolicy() {
		return this.bucketPolicy;
	}
	
	public Long getStorageSize() {
		return this.storageSize;
	}
	
}
