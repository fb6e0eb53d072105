/*
 * Guards licensed modules: check asks LicenseCheck whether a module number is valid and throws a
 * RuntimeException if not. With useCache on, each number that passes is remembered, so later calls
 * for it return at once without logging or asking again. Failed numbers are never cached, so they
 * are queried on every call.
 */
package com.garralin.adf.gis.basic;

import com.garralin.atlas.license.authorize.LicenseCheck;

import java.util.HashMap;

public class LicChecker {
    public enum EnumModule{
        modCore(64001),
        modGIS(64100),
        modMIS(64600),
        modMapStore(65044);

        public final int value;
        EnumModule(int val){
            value=val;
        }
    }
    public static final int modeIdCore=64001;
    public static final int modeIdGIS=64100;
    public static final int modeIdMIS=64600;
    public static final int modeIdMapStore=65044;
    //是否启用缓存校验
    public static boolean useCache=true;
    private static HashMap<Integer,Boolean> cache =new HashMap<>();

    public static void check(int modNo) {
        if(useCache&&cache.containsKey(modNo))
            return;
        System.out.println("License check "+modNo);
        // The validity query and the cache write both run under a lock on the LicenseCheck class,
        // so concurrent callers query one at a time.
        synchronized (LicenseCheck.class)
        {
            if (!LicenseCheck.isValid(modNo)){
                throw new RuntimeException("License check "+modNo+" failed");
            }
            if(useCache)
                cache.put(modNo,true);
        }
    }
}
