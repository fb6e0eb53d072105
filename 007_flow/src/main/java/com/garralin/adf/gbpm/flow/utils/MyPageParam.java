/*
 * Serializable paging request. The no-argument constructor starts at page 1 with 10 rows; the
 * all-arguments constructor takes both values as given.
 */
package com.garralin.adf.gbpm.flow.utils;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 分页参数，页码从 1 开始
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MyPageParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer pageNum = 1;

    private Integer pageSize = 10;
}
