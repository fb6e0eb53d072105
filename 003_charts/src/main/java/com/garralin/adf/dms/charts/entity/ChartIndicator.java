package com.garralin.adf.dms.charts.entity;

import java.util.Date;

import lombok.Data;

/**
 * A statistic indicator or indicator class (type 0 = class, 1 = indicator). Field lists, business
 * info and API parameters are stored as JSON text.
 */
@Data
public class ChartIndicator {
    private String id;
    private String pid;
    private String name;
    private String des;
    private Integer type;
    private Integer order;
    private String userId;
    private Short isPublic;
    private Integer enable;
    private String creator;
    private Date createTime;
    private String datasetId;
    private String groupFields;
    private String indicatorFields;
    private String timeField;
    private String districtField;
    private String districtNameField;
    private String filterStr;
    private String dsKey;
    private String dataSql;
    private Integer dataType;
    private String apiParams;
    private String businessInfo;
    private Integer statTimeUnit;
    private Date statStartTime;
    private Long statInterval;
    private String statTableName;
}
