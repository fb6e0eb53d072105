/*
 * Describes one entry of a MinIO-backed storage. It keeps the storage it came from and a
 * root-relative path, derives the name, extension and full path from that path once in the
 * constructor, and forwards delete, parent lookup, listing and reading back to the storage. Size
 * and modification time start unset and are filled in through setters. The read and write flags
 * default to true and can be changed only from within this package.
 */
package com.garralin.adf.gis.fs.obstorage;

import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MinIOFileset implements IFileset {
	private String name;
	private String fullPath;
	private String relativePath;
	private Boolean isDirectory;
	private String ext;
	private Date modifyTime;
	private long size;
	private String ownerName=null;
	private boolean readable=true;
	private boolean writable=true;
	
	private MinIOFileStorage fileStorage;
	
	/**
	 * @param relativePath 相对于存储根路径的文件路径
	 */
	public MinIOFileset(MinIOFileStorage fileStorage,String relativePath,boolean isDirectory) {
		this.fileStorage = fileStorage;
		// Joins the storage's pathPrefix and the relative path with a slash, e.g. prefix bkt and
		// a/b.txt give bkt/a/b.txt.
		this.fullPath = fileStorage.pathPrefix+"/"+relativePath;
		this.relativePath = relativePath;
		this.isDirectory = isDirectory;
		// The name is the last path element; the extension keeps its dot, e.g. a/b.tar.gz gives
		// .gz, and stays empty for directories and for names without a dot.
		File file = new File(relativePath);
		this.name = file.getName();
		String pathName = name;
		this.ext = "";
		if(!isDirectory) {
			int index = pathName.lastIndexOf(".");
			if(index>=0) {
				this.ext = pathName.substring(index);
			}
		}
	}
	
	public String getName() {
		return name;
	}

	public String getFullPath() {
		return fullPath;
	}

	public String getRelativePath() {
		return relativePath;
	}

	public boolean getIsDirectory() {
		return isDirectory;
	}

	public String getExt() {
		return ext;
	}

	public Date getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(Date modifyTime) {
		this.modifyTime = modifyTime;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	@Override
	public String getOwnerName() {
		return null;
	}

	@Override
	public boolean canRead() {
		return readable;
	}
	
	void setReadable(boolean readAble){
		this.readable=readAble;
	}

	@Override
	public boolean canWrite() {
		return writable;
	}
	
	void setWritable(boolean writeAble){
		this.writable=writeAble;
	}

	@Override
	public boolean canExecute() {
		return false;
	}

	@Override
	public boolean delete() {
		return fileStorage.deleteFile(relativePath);
	}

	@Override
	public IFileset getParentFile() {
		// The parent is looked up by full path, not by the relative path used by delete and
		// listing.
		return fileStorage.getParentFile(fullPath);
	}

	@Override
	public List<IFileset> listFiles() {
		// Lists one level only; a non-directory gets a new empty list.
		if(isDirectory) {
			return this.fileStorage.listFile(this.relativePath, false);
		}
		return new ArrayList<IFileset>();
	}
	
	@Override
	public IFileStorage getFileStorage() {
		return fileStorage;
	}

	/**
	 * 获取文件内容，使用该方法后必须精确调用InputStream的close方法
	 * @return 文件内容
	 */
	@Override
	public InputStream openFileStream() {
		return this.fileStorage.openFileStream(relativePath);
	}

}
