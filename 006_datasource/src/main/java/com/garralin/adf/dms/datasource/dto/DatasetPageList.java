/*
 * Page of query results that extends PageList with a map of counts keyed by integer type.
 */
package com.garralin.adf.dms.datasource.dto;

import com.garralin.adf.gis.basic.PageList;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;
import java.util.Map;

@Data
@EqualsAndHashCode(callSuper = true)
public class DatasetPageList<T> extends PageList<T> {

    @ApiModelProperty("各类型数量")
    protected Map<Integer, Integer> typeCounts;

    public DatasetPageList(){
    }

    /**
     * typeCounts stays null until set separately.
     */
    public DatasetPageList(List<T> data, Integer pageIndex, Integer rows){
        super(data, pageIndex, rows);
    }
}
