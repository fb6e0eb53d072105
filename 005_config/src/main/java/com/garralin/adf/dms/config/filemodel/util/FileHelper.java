/*
 * Static helpers that walk an IFileset tree breadth-first with a queue to collect matching files
 * or folders, plus a helper that strips an extension from a file name. Traversal errors are logged
 * rather than thrown, and the results gathered up to that point are returned.
 */
package com.garralin.adf.dms.config.filemodel.util;

import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.gis.fs.IFileset;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileHelper {
    private static final Logger log = LoggerFactory.getLogger(FileHelper.class);

    /**
     * 搜索匹配结果,广度遍历
     * @param parentFolder 搜索的父文件夹
     * @param pattern 文件的匹配规则
     * @param topDirectoryOnly 是否不需要遍历子文件夹
     * @return 搜索到的文件
     */
    public static List<IFileset> searchFileData(IFileset parentFolder, Predicate<IFileset> pattern, boolean topDirectoryOnly)
    {
        // A limit of -1 means no cap on the number of results.
        return searchFileData(parentFolder, pattern, topDirectoryOnly, -1);
    }
    public static List<IFileset> searchFileData(IFileset parentFolder, Predicate<IFileset> pattern, boolean topDirectoryOnly, int limitCount)
    {
        // The same list is returned on every path, so a failure partway through the walk still
        // yields the files found so far.
        List<IFileset> fileResults = new ArrayList<>();
        if (parentFolder == null) return fileResults;
        try
        {
            Deque<IFileset> queue = new ArrayDeque<>();
            queue.offer(parentFolder);
            while (!queue.isEmpty()) {
                // Breadth-first order: every file at one level is collected before any file in a
                // deeper folder.
                IFileset current = queue.poll();
                List<IFileset> subFiles = current.listFiles();
                if (subFiles == null || subFiles.isEmpty()) {
                    continue;
                }
                for (IFileset file : subFiles) {
                    // The pattern tests only files; folders are never filtered, and unless
                    // topDirectoryOnly is set, every folder is queued and searched.
                    if (!file.getIsDirectory()){
                        //满足匹配规则，加入文件列表
                        if(pattern != null && !pattern.test(file)){
                            continue;
                        }
                        fileResults.add(file);
                        //不大于0则未设置限制
                        if(limitCount > 0 && fileResults.size() >= limitCount)
                        {
                            return fileResults;
                        }
                    } else if (!topDirectoryOnly) {
                        //非仅搜索顶级，将文件夹继续放入队列
                        queue.offer(file);
                    }
                }
            }
            return fileResults;
        }
        catch (Exception ex)
        {
            log.error(parentFolder.getFullPath() + " 搜索文件异常", ex);
        }
        return fileResults;
    }

    /**
     * 搜索匹配结果,广度遍历,获取全部子文件夹，不包含文件
     * @param parentFolder 搜索的父文件夹
     * @param pattern 文件夹的匹配规则
     * @param topDirectoryOnly 是否不需要遍历子文件夹
     * @return 搜索到的文件夹
     */
    public static List<IFileset> getWholeDirectories(IFileset parentFolder, Predicate<IFileset> pattern, boolean topDirectoryOnly){
        // A null parentFolder makes ArrayDeque.offer throw NullPointerException, which the catch
        // below logs with an empty path, so an empty list comes back.
        List<IFileset> dirResults = new ArrayList<>();
        try
        {
            Deque<IFileset> queue = new ArrayDeque<>();
            //将父文件夹放入队列
            queue.offer(parentFolder);
            while (!queue.isEmpty()) {
                IFileset current = queue.poll();
                List<IFileset> subFiles = current.listFiles();
                if (subFiles == null || subFiles.isEmpty()) {
                    continue;
                }
                if(pattern != null && topDirectoryOnly){
                    // With the top level only, the pattern may filter the listing at once. Otherwise
                    // every folder is descended into and the pattern only decides what is returned.
                    subFiles = ListUtil.findAll(subFiles, pattern);
                }
                for (IFileset file : subFiles) {
                    // Files in the listing are skipped; only folders are tested and collected, in
                    // breadth-first order.
                    if (file.getIsDirectory()) {
                        if(pattern == null || pattern.test(file)){
                            dirResults.add(file);
                        }
                        if (!topDirectoryOnly) {
                            //非仅搜索顶级，将文件夹继续放入队列
                            queue.offer(file);
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            String msg = parentFolder == null ? "" : parentFolder.getFullPath();
            log.error(msg + " 文件夹遍历异常", ex);
        }
        return dirResults;
    }

    /**
     * 获取名称（无后缀）
     * @param fileName 文件对象
     * @param ext 后缀名
     * @return 获取到的文件名
     */
    public static String getNameWithoutExt(IFileset fileName, String ext)
    {
        // A null, empty or blank ext falls back to FileUtil's own extension removal.
        if(StringUtil.isEmptyOrWhiteSpace(ext))
        {
            return FileUtil.getFileNameWithoutExtension(fileName.getName());
        }
        else
        {
            return removeTrailingExtension(fileName.getName(), ext);
        }
    }

    /**
     * Strips the extension from the end of the name, ignoring case; a name that does not end with
     * it is returned as it is.
     */
    static String removeTrailingExtension(String name, String extension) {
        // Case is ignored, so "A.TIF" with ".tif" gives "A". If the extension is longer than the
        // name, the start offset is negative, regionMatches returns false, and the name comes back
        // unchanged.
        if (name.regionMatches(true, name.length() - extension.length(), extension, 0, extension.length())) {
            return name.substring(0, name.length() - extension.length());
        }
        return name;
    }
}
