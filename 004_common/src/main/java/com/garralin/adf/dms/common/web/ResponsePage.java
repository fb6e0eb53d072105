/*
 * Paged variant of Response whose data is a list of rows; it adds the total row count, left out of
 * the JSON when null. Its ok factories build it from a list plus count, a PageList or a PageHelper
 * PageInfo, always with code 200 and a null message.
 */
package com.garralin.adf.dms.common.web;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.garralin.adf.gis.basic.PageList;
import com.github.pagehelper.PageInfo;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * 带分页数据响应体
 */
public class ResponsePage<T> extends Response<List<T>> {

    /**
     * 总数
     */
    @ApiModelProperty(value = "总数")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    protected Long total;

    public ResponsePage(int code, String msg, List<T> data, Long total) {

        // Status is derived from the code as in Response, so only 200 and 204 yield ok.
        super(code, msg, data);
        this.total = total;
    }

    public ResponsePage() {
        // Message is empty and total stays null, so total is omitted from the JSON.
        super(C200);
    }

    public static <T> ResponsePage<T> ok(List<T> data, Long total) {
        return new ResponsePage(C200, null, data, total);
    }

    public static <T> ResponsePage<T> ok(PageList<T> pageList) {
        // A null page gives null data and a total of 0 rather than failing.
        if(pageList == null){
            return new ResponsePage(C200, null, null, 0L);
        }
        return new ResponsePage(C200, null,pageList.getList(), pageList.getTotal());
    }

    public static <T> ResponsePage<T> ok(PageInfo<T> pageInfo) {
        // Same null handling as the PageList variant.
        if(pageInfo == null){
            return new ResponsePage(C200, null, null, 0L);
        }
        return new ResponsePage(C200, null,pageInfo.getList(), pageInfo.getTotal());
    }

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }
}
