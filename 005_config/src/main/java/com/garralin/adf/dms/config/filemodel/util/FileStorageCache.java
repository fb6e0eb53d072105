/*
 * Routes file lookups for a storage through an optional per-storage cache of IFileset objects
 * keyed by full path, held in a static map that all callers share. While initCache has registered
 * a storage, getFile, listFiles and getParentFile read and fill that cache. Before initCache or
 * after clearCache, they go straight to the storage or the fileset.
 */
package com.garralin.adf.dms.config.filemodel.util;

import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 文件存储缓存
 */
public class FileStorageCache {

    private static final Map<IFileStorage, FilesetCache> cacheMap = new ConcurrentHashMap<>();


    public static void initCache(IFileStorage storage){
        // A repeat call for the same storage keeps the existing cache and its entries.
        cacheMap.computeIfAbsent(storage, FilesetCache::new);
    }

    public static void clearCache(IFileStorage storage){
        FilesetCache cache = cacheMap.get(storage);
        if(cache!=null){
            cache.clear();
            // Once the cache is removed, later calls for this storage fall back to uncached
            // access.
            cacheMap.remove(storage);
        }
    }

    public static IFileset getFile(IFileStorage storage, String path){
        FileStorageCache.FilesetCache cache = cacheMap.get(storage);
        if(cache!=null){
            return cache.getFile(path);
        }
        return storage.getFile(path);
    }

    public static List<IFileset> listFiles(IFileset fileset){
        FilesetCache cache = cacheMap.get(fileset.getFileStorage());
        if(cache!=null){
            // The listing comes from the cached instance for that path, not from the fileset
            // passed in.
            return cache.listFiles(fileset.getFullPath());
        }
        return fileset.listFiles();
    }
    public static IFileset getParentFile(IFileset fileset){
        FilesetCache cache = cacheMap.get(fileset.getFileStorage());
        if(cache!=null){
            return cache.getParentFile(fileset.getFullPath());
        }
        return fileset.getParentFile();
    }

    static class FilesetCache{
        private final IFileStorage storage;
        private static final int MAX_CACHE_SIZE = 1_000_000;
        private final Map<String, IFileset> cache = Collections.synchronizedMap(
                new LinkedHashMap<String, IFileset>(16, 0.75f, false) {
                    @Override
                    protected boolean removeEldestEntry(Map.Entry<String, IFileset> eldest) {
                        return size() > MAX_CACHE_SIZE;
                    }
                }
        );

        public FilesetCache(IFileStorage storage){
            this.storage = storage;
        }
        public IFileset getFile(String path){
           // When the storage returns null, computeIfAbsent stores nothing, so a missing path is
           // asked of the storage again on every call.
           return cache.computeIfAbsent(path, p->storage.getFile(p));
        }
        public IFileset getParentFile(String path){
            IFileset fileset =  getFile(path);
            if(fileset==null){
                return null;
            }
            IFileset parentFile = fileset.getParentFile();
            if(parentFile!=null){
                // If the parent's path is already cached, the cached instance is returned instead
                // of the one just obtained.
                return cache.computeIfAbsent(parentFile.getFullPath(), p->parentFile);
            }

            return parentFile;

        }
        public List<IFileset> listFiles(String path){
            IFileset fileset =  getFile(path);
            if(fileset==null){
                return null;
            }
            // The list itself is not cached and is fetched anew on each call; its entries are
            // added only for new paths, so later getFile calls on the children hit the cache.
            List<IFileset> files = fileset.listFiles();
            if(files != null) {
                for (IFileset f : files) {
                    cache.putIfAbsent(f.getFullPath(), f);
                }
            }
            return files;

        }
        public void clear(){
            cache.clear();
        }
    }
}
