/*
 * Extends the standard list Response with a total count and a per-type count map, built mainly
 * through the static ok factory from a DatasetPageList.
 */
package com.garralin.adf.dms.api.action.datasource;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.dto.DatasetPageList;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Map;

public class ResponseDatasetList<T> extends Response<List<T>> {

    @ApiModelProperty("总数")
    protected Integer total;

    @ApiModelProperty("各类型数量")
    protected Map<Integer, Integer> typeCounts;

    public ResponseDatasetList() {
        // Defaults to code C200, leaving total and typeCounts null.
        super(C200);
    }

    public ResponseDatasetList(int code, String message, List<T> data, Integer total, Map<Integer, Integer> typeCounts) {
        super(code, message, data);
        this.total = total;
        this.typeCounts = typeCounts;
    }

    /**
     * A null pageList gives total 0 with null data and counts, but a page whose total is null
     * keeps a null total; a total of 37 becomes Integer 37.
     */
    public static <T> ResponseDatasetList<T> ok(DatasetPageList pageList){
        if(pageList == null){
            return new ResponseDatasetList<>(C200, null, null, 0, null);
        }
        return new ResponseDatasetList<>(C200, null, pageList.getList(),
                pageList.getTotal() == null ? null : pageList.getTotal().intValue(), pageList.getTypeCounts());
    }
    public Integer getTotal() {
        return total;
    }
    public void setTotal(Integer total) {
        this.total = total;
    }

    public Map<Integer, Integer> getTypeCounts() {

        return typeCounts;
    }

    public void setTypeCounts(Map<Integer, Integer> typeCounts) {
        this.typeCounts = typeCounts;
    }
}
