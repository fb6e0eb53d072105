/*
 * Holds one page of items together with the size of the whole list. The three-argument constructor
 * cuts that page out of a complete in-memory list.
 */
package com.garralin.adf.gis.basic;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a list and the size of the whole list.
 */
@Data
public class PageList<T> {
    /**
     * 当前页数据
     */
    protected List<T> list = new ArrayList<>();

    /**
     * 总数
     */
    protected Long total = 0L;

    public PageList() {
    }

    public PageList(List<T> list, Long total) {
        this.list = list;
        this.total = total;
    }

    /**
     * 从完整列表中取一页；页码从0开始，页码或行数为空时取全部
     */
    public PageList(List<T> data, Integer pageIndex, Integer rows) {
        // The total is taken before slicing, so it counts the whole list; a null data fails here.
        this.total = (long) data.size();
        if (pageIndex == null || rows == null) {
            // Without paging, the caller's own list is kept and not copied.
            this.list = data;
            return;
        }
        // Both bounds are clamped to the size. With 5 items and 2 rows, page 2 gives subList(4,5),
        // which is one item, and page 3 gives subList(5,5), which is empty instead of an error.
        int from = Math.min(pageIndex * rows, data.size());
        int to = Math.min(from + rows, data.size());
        // The copy detaches the page from data, so later changes to one list do not show in the
        // other.
        this.list = new ArrayList<>(data.subList(from, to));
    }
}
