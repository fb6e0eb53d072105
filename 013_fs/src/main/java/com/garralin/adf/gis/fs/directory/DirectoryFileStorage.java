/*
 * Exposes a local or network directory as a file storage rooted at one path. The constructor fixes
 * the root. Operations that take a path run it through resolvePath, either directly or via
 * getFile; combinePaths is the exception. resolvePath maps relative paths under the root and
 * returns null for anything that normalizes outside it, which callers turn into null, false, an
 * empty list or an exception. connect checks that the root exists, and on Windows with a UNC root
 * and credentials it first tries to map the share with net use. Entries come back as
 * DirectoryFileset objects that carry the root-relative path computed by getFileRelativePath.
 */
package com.garralin.adf.gis.fs.directory;

import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryFileStorage implements IFileStorage {
	// 日志对象
	private static final Logger logger = LoggerFactory.getLogger(DirectoryFileStorage.class);
	/**
	 * 存储地址
	 */
	private String storageUrl;
	/**
	 * 用户名
	 */
	private String userName;
	/**
	 * 密码
	 */
	private String password;
	/**
	 * True when the os.name property contains "windows"; it enables drive-root handling in
	 * resolvePath and normalizePath and the share mapping in connect.
	 */
	private boolean isWindows;

	/**
	 * Taken from the raw constructor argument starting with two backslashes; it gates the net use
	 * step and the trimming of a trailing separator.
	 */
	private boolean isUncPath; // 是否是UNC路径

	/**
	 * resolvePath accepts a path only if its normalized form starts with this root.
	 */
	private Path rootPath; // path的路径

	/**
	 * 构造函数
	 * @param path 存储地址
	 * @param username 用户名
	 * @param password 密码
	 */
	public DirectoryFileStorage(String path, String username, String password) {
		this.userName = username;
		this.password = password;
		this.isWindows = System.getProperty("os.name").toLowerCase().contains("windows");
		// isWindows and isUncPath must be set before normalizePath runs, because it reads both.
		this.isUncPath = path.trim().startsWith("\\\\");
		this.storageUrl = normalizePath(path);
		// Derived from the already normalized storageUrl, so paths resolved against it share the
		// prefix that getFileRelativePath strips by length.
		this.rootPath = Paths.get(storageUrl).normalize();
	}

	@Override
	public String getStorageUrl() {
		return storageUrl;
	}

	@Override
	public String getUserName() {
		return userName;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public String getType() {
		return "standard";
	}

	@Override
	public String getSeparator() {
		return File.separator;
	}

	/**
	 * 连接文件系统
	 * @return 是否连接成功
	 */
	@Override
	@SneakyThrows
	public boolean connect() {
		File file = new File(storageUrl);
		// The share is mapped only when both credentials are non-empty, the OS is Windows and the
		// root is UNC; otherwise control goes straight to the final existence check.
		if (userName != null && userName.length() > 0 && password != null && password.length() > 0 && this.isWindows && this.isUncPath) {
			String uncPath = "smb:" + storageUrl.replace("\\", "/");
			NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null, userName, password);
			SmbFile smbFile = new SmbFile(uncPath, auth);
			if (!smbFile.exists()) {
				throw new RuntimeException("路径不存在：" + storageUrl);
			}
			// A directory already reachable through the normal file API needs no mapping.
			if (file.exists() && file.isDirectory())
				return true;
			// 通过 net use 建立共享目录连接
			try {
				// Any existing mapping for the path is removed first, waiting for it to finish, so
				// the following net use starts with no mapping for that path.
				String cmd = "net use " + storageUrl + " /del";
				Runtime.getRuntime().exec(cmd).waitFor();
				cmd = "net use " + storageUrl;
				if (userName != null && userName.length() > 0) {
					cmd += " \"" + password + "\" ";
					cmd += " /user:\"" + userName;
				}
                logger.debug("执行共享目录连接命令："+cmd.replace(password, "******"));
				Process proc = Runtime.getRuntime().exec(cmd);
				InputStream in = proc.getInputStream();
				// Standard output is drained fully before waitFor so the process cannot stall on a
				// full pipe; the error stream is read only when standard output was empty.
				final BufferedReader brs = new BufferedReader(new InputStreamReader(in, "GBK"));
				String line;
				final StringBuilder builder = new StringBuilder();
				while ((line = brs.readLine()) != null) {
					builder.append(line).append("\n");
				}
				in.close();
				String msg = builder.toString();
				if(msg.length()==0) {
					in = proc.getErrorStream();
					final BufferedReader brerr = new BufferedReader(new InputStreamReader(in, "GBK"));
					final StringBuilder errBuilder = new StringBuilder();
					String errmsg;
					while ((errmsg = brerr.readLine()) != null) {
						errBuilder.append(errmsg).append("\n");
					}
					in.close();
					errmsg = errBuilder.toString();
					if(errmsg.length()>0) {
						logger.error(errmsg);
					}
				}else {
					logger.debug(msg);
				}
				proc.waitFor();
			} catch (Exception e) {
	            // Mapping failures are only logged; the check below decides the outcome.
	            logger.error("连接异常", e);
			}
		}
		// connect never returns false: it returns true for an existing root directory and throws
		// otherwise.
		if (!file.exists() || !file.isDirectory()) {
            throw new RuntimeException("路径不存在：" + storageUrl);
        } else {
            return true;
        }
	}

	@Override
	public void close() {
	}

	@Override
	@SneakyThrows
	public List<IFileset> listFile(String path, boolean recursive) {
		// A null or blank path lists the root; a path outside the root gives an empty list rather
		// than an error.
		path = this.resolvePath(path);
		List<IFileset> files = new ArrayList<>();
		if(path == null) {
			return files;
		}

		// Each entry is wrapped with its root-relative path, and when recursive a directory's
		// children follow it depth-first. Listing a plain file or a missing path is caught and
		// yields an empty result for that level.
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(path))) {
            for (Path entry: stream) {
				String fullpath = entry.toString();
				DirectoryFileset fileset = new DirectoryFileset(this, entry.toFile(), getFileRelativePath(fullpath));
				files.add(fileset);
				if (recursive && fileset.getIsDirectory()) {
					files.addAll(listFile(fullpath, recursive));
				}
            }
        } catch (NotDirectoryException x) {
            // 跳过
        } catch (NoSuchFileException x) {
			// 路径不存在
        } catch (IOException e) {
            // Other I/O errors propagate unchecked through SneakyThrows.
            throw e;
        }

		return files;
	}

	@Override
	public boolean fileExist(String path) {
		// Paths outside the root report false even if they exist on disk.
		path = this.resolvePath(path);
		if(path == null) {
			return false;
		}
		File file = new File(path);
		return file.exists();
	}

	@Override
	public IFileset getFile(String relativePath) {
		// The resolved absolute path is turned back into a relative one, e.g. with root /data the
		// input a/b.txt becomes /data/a/b.txt and is stored as a/b.txt.
		relativePath = this.resolvePath(relativePath);
		if(relativePath == null) {
			return null;
		}
		File file = new File(relativePath);
		if(file.exists()) {
			return new DirectoryFileset(this, file, getFileRelativePath(relativePath));
		}else {
			return null;
		}
	}

	@Override
	public IFileset getParentFile(String relativePath) {
		// The parent is taken from the given string with no resolution, so a bare name like x.txt
		// has no parent and gives null; otherwise getFile applies the root check to the parent.
		File file = new File(relativePath);
		String ppath = file.getParent();
		if(ppath==null || ppath.isEmpty()) {
			return null;
		}else {
			return getFile(ppath);
		}
	}

	@Override
	public boolean deleteFile(String relativePath) {
		relativePath = this.resolvePath(relativePath);
		if(relativePath == null) {
			return false;
		}
		File file = new File(relativePath);
		// File.delete removes only files or empty directories and reports failure as false.
		return file.delete();
	}

	@Override
	public IFileset createDirectory(String relativePath, String dirName) {
		relativePath = this.resolvePath(relativePath);
		if(relativePath == null) {
			return null;
		}
		File file = new File(relativePath,dirName);
		// The combined path is checked again because a dirName such as ../x could leave the root
		// even when the parent resolves inside it.
		if(resolvePath(file.getPath()) == null) {
			return null;
		}
		// mkdirs returns false when the directory already exists, so an existing directory also
		// gives null.
		if(!file.mkdirs()) {
			return null;
		}
        return getFile(relativePath + "/" + dirName);
	}
	
	@Override
	public String combinePaths(String firstFilePath, String ... moreFilePath) {
		// Joins and normalizes without the root check, e.g. ("a", "b", "../c") gives a/c with the
		// platform separator.
		Path path = Paths.get(firstFilePath, moreFilePath);
		path = path.normalize();
		return path.toString();
	}

	/**
	 * 上传文件到目录
	 * @param localFile 本地文件路径
	 * @param remoteFile 存储文件路径
	 * @param cover 是否覆盖存储文件
	 * @return 存储文件对象
	 */
	@Override
	public IFileset upload(String localFile, String remoteFile, boolean cover) {
		// A target outside the root throws; the local source path is used as given.
		String newPath = resolvePath(remoteFile); 
		if(newPath == null) {
			throw new RuntimeException(remoteFile + " 没有权限");
		}
		File target = new File(newPath);
		File src = new File(localFile);
		// Files or whole folders are copied, with cover applied to each file; the result is
		// whatever now exists at remoteFile.
		copyRecursively(src, target, cover);
		return getFile(remoteFile);
	}

	/**
	 * 上传文件到目录
	 * @param localInputStream 上传的文件流
	 * @param remoteFile 存储文件路径
	 * @param cover 是否覆盖存储文件
	 * @return 存储文件对象
	 */
	@Override
	@SneakyThrows
	public IFileset upload(InputStream localInputStream, String remoteFile, boolean cover) {
		String newPath = resolvePath(remoteFile);
		if(newPath == null) {
			throw new RuntimeException(remoteFile + " 没有权限");
		}
		File target = new File(newPath);
		// Missing parent directories are created before the cover check, so they remain even when
		// the upload is skipped.
		File parent = target.getParentFile();
		if (!parent.exists()) {
			//创建目录
			parent.mkdirs();
		}

		// An existing target file is kept when cover is false (null is returned), else truncated
		// and replaced.
		if (!cover && target.exists()) {
			return null;
		}
		// Copies in 2048-byte chunks; the input stream is not closed here, so closing it stays
		// with the caller.
		try (FileOutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[2048];
			int bytesRead = 0;
			while((bytesRead = localInputStream.read(buffer)) != -1) {
				//将缓冲区的数据写到outputStream对象中
				out.write(buffer, 0, bytesRead);
			}
		} catch (IOException e) {
			throw e;
		}
		return getFile(remoteFile);
	}

	/**
	 * 获取文件内容，使用该方法后必须精确调用InputStream的close方法
	 * @param filePath 文件路径
	 * @return 文件内容
	 */
	@Override
	@SneakyThrows
	public InputStream openFileStream(String filePath) {
		String newPath = resolvePath(filePath);
		if (newPath == null) {
			throw new RuntimeException(filePath + " 没有权限");
		}
		File file = new File(newPath);
		// Directories and missing paths are both rejected; a path outside the root has already
		// thrown above.
		if (!file.isFile() || !file.exists()) {
			throw new RuntimeException(filePath + "文件不存在");
		}
		try {
			return Files.newInputStream(file.toPath());
		}catch(IOException ex){
		    throw ex;
		}
	}

	/**
	 * 递归复制文件(夹)
	 * @param srcFile 源文件路径
	 * @param targetFile 目标文件路径
	 * @param cover 是否覆盖
	 */
	private static void copyRecursively(File srcFile, File targetFile, boolean cover) {
		if(!srcFile.exists()) {
			throw new RuntimeException(srcFile.getAbsolutePath()+"不存在");
		}
		
		// For a single file, cover false leaves an existing target untouched and cover true
		// overwrites it; either way, missing parent directories are created first.
		if(srcFile.isFile()) {
			//源文件为文件时，目标文件不覆盖状态下若目标文件已存在则不操作
			if(!cover) {
    			if(!targetFile.exists()) {
    				File parent = targetFile.getParentFile();
    				if(!parent.exists()) {
    					parent.mkdirs();
    				}
    				copyFile(srcFile,targetFile);
    			}
			}else {
    			File parent = targetFile.getParentFile();
    			if(!parent.exists()) {
    				parent.mkdirs();
    			}
    			copyFile(srcFile,targetFile);
			}
			return;
		}
		
		//创建目标文件夹
        if (!targetFile.exists()) {
        	// A missing target folder is created with its parents, and failure aborts the copy
        	// with an exception.
        	if(targetFile.isFile() || !targetFile.mkdirs()) {
        		throw new RuntimeException(targetFile.getAbsolutePath()+" 文件夹创建失败");
        	}
        }
        
        File[] srcFiles = srcFile.listFiles();
        // listFiles gives null when the folder cannot be read, which ends this branch without
        // error.
        if(srcFiles == null) {
        	return;
        }
        //递归复制子文件到目标文件夹
        for(File srcSubFile:srcFiles) {
        	// Each child keeps its name under the target folder, so the source tree shape is
        	// reproduced.
        	File targetSubFile = new File(targetFile,srcSubFile.getName());
        	copyRecursively(srcSubFile,targetSubFile,cover);
        }
	}
	
	/**
	 * 复制文件
	 * @param srcFile 源文件
	 * @param targetPath 目标文件
	 */
	private static void copyFile(File srcFile, File targetPath) {
		// A vanished source is skipped here, whereas copyRecursively throws for a missing source.
		if(!srcFile.exists()) {
			return;
		}

		// Opening the output stream creates or truncates the target; any failure is logged with
		// both paths and rethrown unchecked with its cause.
		try(FileInputStream inputStream = new FileInputStream(srcFile);
				FileOutputStream outputStream = new FileOutputStream(targetPath)) {
			byte[] buf = new byte[2048];  
			int len;//记录读取的字节数
			while ((len = inputStream.read(buf)) != -1) {  //读取文件数据
				outputStream.write(buf, 0, len);   //写入文件数据到目标文件中
			}  
            inputStream.close();
            outputStream.close();
        } catch (Exception ex) {            
			logger.error("源文件："+srcFile.getAbsolutePath());
			logger.error("目标文件："+targetPath.getAbsolutePath());
            throw new RuntimeException("复制文件异常:" + ex.getMessage(), ex);
        }
	}

	// 将路径解析为存储根路径下的完整路径，超出根路径时返回null
	private String resolvePath(String path) {
		// A null or blank path stands for the root itself.
		if (path == null || path.trim().isEmpty()) {
			return storageUrl;
		}

		// A drive designator such as D: is accepted only when, with a separator appended, it
		// equals the root, that is, when the root is that drive's top directory.
		if(isWindows && isDriveRoot(path)) {
			Path checkPath = Paths.get(path.trim() + File.separator).normalize();
			if (rootPath.equals(checkPath)) {
				return checkPath.toString();
			} else {
				return null;
			}
		}

		Path checkPath = Paths.get(path);
		// Absolute paths are normalized as given and relative ones are joined onto rootPath first;
		// e.g. with root /data, x/../../etc normalizes to /etc, fails the prefix check and gives
		// null.
		if (checkPath.isAbsolute()) {
			checkPath = checkPath.normalize();
		} else {
			checkPath = rootPath.resolve(checkPath).normalize();
		}
		// Path.startsWith compares whole name elements, so /data2 does not count as inside /data.
		if(!checkPath.startsWith(rootPath)) {
			return null;
		}
		
		String rc = checkPath.toString();
		// On a UNC root a trailing separator is dropped so results line up with storageUrl.
		if (isUncPath && rc.endsWith(File.separator)) {
			rc = rc.substring(0, rc.length() - 1);
		}
		return rc;
	}

	public String getFileRelativePath(String fileFullPath) {
		// Expects fileFullPath to begin with storageUrl; an input of equal length is the root and
		// maps to the empty string, and otherwise one leading separator is removed from the
		// remainder.
		if(fileFullPath.length() == storageUrl.length()) {
			return "";
		}
		String path = fileFullPath.substring(storageUrl.length());
		if(path.startsWith(getSeparator())) {
			return path.substring(1);
		}
		return path;
	}

	private String normalizePath(String path) {
		if(isWindows) {
			// A separator is appended to a drive root before normalizing, because a bare C:
			// denotes the current directory on that drive rather than its root.
			if(isDriveRoot(path)) {
				return Paths.get(path + File.separator).normalize().toString();
			}

			// Relative arguments are made absolute against the working directory at construction
			// time.
			String rc = Paths.get(path).toAbsolutePath().normalize().toString();
			if (isUncPath && rc.endsWith(File.separator)) {
				rc = rc.substring(0, rc.length() - 1);
			}
			return rc;
		}

		return Paths.get(path).toAbsolutePath().normalize().toString();
	}

	private static boolean isDriveRoot(String path) {
		// Matches strings ending in a colon, optionally followed by spaces; e.g. "D:" and "D: "
		// match, "D:\" does not.
		return path.endsWith(":") || (path.endsWith(" ") && path.trim().endsWith(":"));
    }
}
