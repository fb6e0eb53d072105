package com.garralin.adf.dms.datasource.dto;

import lombok.Data;

/**
 * Parts of a dataset id: the data source key, the dataset type value and the dataset name, as
 * "dsKey:type:name". The name may itself hold ":"; the short name is the part after the last ".".
 */
@Data
public class DatasetNameInfo {

    private String dsKey;

    private Integer type;

    private String name;

    public DatasetNameInfo(String datasetId) {
        if (datasetId == null) {
            throw new IllegalArgumentException("数据集标识为空");
        }
        String[] parts = datasetId.split(":", 3);
        if (parts.length < 3) {
            throw new IllegalArgumentException("数据集标识不正确：" + datasetId);
        }
        this.dsKey = parts[0];
        try {
            this.type = Integer.valueOf(parts[1]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("数据集标识不正确：" + datasetId);
        }
        this.name = parts[2];
    }

    /** The name without its schema (the part after the last "."). */
    public String getShortName() {
        return name.substring(name.lastIndexOf('.') + 1);
    }

    public static String buildDatasetId(String dsKey, int type, String name) {
        return dsKey + ":" + type + ":" + name;
    }
}
