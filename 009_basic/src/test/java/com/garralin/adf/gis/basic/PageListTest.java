package com.garralin.adf.gis.basic;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Paging a full list: pages count from 0; without page or rows the whole list is one page.
 */
class PageListTest {

    @Test
    void pagesFromZero() {
        List<Integer> all = Arrays.asList(1, 2, 3, 4, 5);
        PageList<Integer> second = new PageList<>(all, 1, 2);
        assertEquals(Arrays.asList(3, 4), second.getList());
        assertEquals(5L, second.getTotal());
        assertEquals(Arrays.asList(5), new PageList<>(all, 2, 2).getList());
        assertTrue(new PageList<>(all, 3, 2).getList().isEmpty());
        assertEquals(all, new PageList<>(all, null, null).getList());
    }
}
