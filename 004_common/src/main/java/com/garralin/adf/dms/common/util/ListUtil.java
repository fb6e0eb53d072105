package com.garralin.adf.dms.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * 列表的转换与查找；列表为 null 时按空列表处理
 */
public class ListUtil {

    /**
     * 逐项转换，顺序不变
     */
    public static <T, R> List<R> convertAll(Collection<T> list, Function<? super T, ? extends R> converter) {
        List<R> result = new ArrayList<>();
        if (list != null) {
            for (T item : list) {
                result.add(converter.apply(item));
            }
        }
        return result;
    }

    public static <T, R> List<R> convertAll(T[] array, Function<? super T, ? extends R> converter) {
        List<R> result = new ArrayList<>();
        if (array != null) {
            for (T item : array) {
                result.add(converter.apply(item));
            }
        }
        return result;
    }

    /**
     * 第一个符合条件的项，没有时为 null
     */
    public static <T> T find(Collection<T> list, Predicate<? super T> predicate) {
        if (list != null) {
            for (T item : list) {
                if (predicate.test(item)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * 全部符合条件的项（新列表）
     */
    public static <T> List<T> findAll(Collection<T> list, Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        if (list != null) {
            for (T item : list) {
                if (predicate.test(item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    public static <T> boolean exist(Collection<T> list, Predicate<? super T> predicate) {
        if (list != null) {
            for (T item : list) {
                if (predicate.test(item)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Puts an item among its ordered siblings: after the sibling whose order is the given one, or,
     * when none has it, at that position (0 puts it first, past the end puts it last).
     */
    public static <T> void insertAfterOrder(List<T> siblings, T item, Integer order, Function<? super T, Integer> orderOf) {
        int index = 0;
        for (int i = 0; i < siblings.size(); i++) {
            if (order.equals(orderOf.apply(siblings.get(i)))) {
                index = i + 1;
                break;
            }
        }
        if (index == 0 && order > 0) {
            index = Math.min(order, siblings.size());
        }
        siblings.add(index, item);
    }

    /**
     * The ids of all descendants of id in a flat tree list, each child followed by its own descendants.
     */
    public static <T, K> List<K> descendantIds(Collection<T> all, K id, Function<? super T, K> idOf, Function<? super T, K> parentOf) {
        List<K> result = new ArrayList<>();
        for (T child : findAll(all, t -> id.equals(parentOf.apply(t)))) {
            result.add(idOf.apply(child));
            result.addAll(descendantIds(all, idOf.apply(child), idOf, parentOf));
        }
        return result;
    }
}
