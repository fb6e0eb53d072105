/*
 * Serializable page result that pairs the rows of one page with the total number of matching rows.
 */
package com.garralin.adf.gbpm.flow.utils;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一页数据及符合条件的总数
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MyPageData<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<T> dataList;

    private Long totalCount;
}
