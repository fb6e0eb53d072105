/*
 * Static helpers that create objects and fill them from the same-named bean properties of a
 * source, through Spring's BeanUtils. copyCollectionTo calls copyTo once per element, so the
 * result keeps the source order and size.
 */
package com.garralin.adf.gbpm.flow.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.BeanUtils;

/**
 * 按同名属性复制对象
 */
public final class MyObjectUtil {

    private MyObjectUtil() {
    }

    /**
     * 新建 clazz 的实例并复制 source 的同名属性；source 为 null 时返回 null
     */
    public static <T> T copyTo(Object source, Class<T> clazz) {
        if (source == null) {
            return null;
        }
        // instantiateClass needs a usable no-argument constructor in clazz, or it throws
        // BeanInstantiationException.
        T target = BeanUtils.instantiateClass(clazz);
        BeanUtils.copyProperties(source, target);
        return target;
    }

    /**
     * 逐个复制为 clazz 的实例；sources 为 null 时返回空列表
     */
    public static <T> List<T> copyCollectionTo(Collection<?> sources, Class<T> clazz) {
        List<T> targets = new ArrayList<>();
        if (sources != null) {
            for (Object source : sources) {
                // A null element becomes a null entry; it is not skipped.
                targets.add(copyTo(source, clazz));
            }
        }
        return targets;
    }
}
