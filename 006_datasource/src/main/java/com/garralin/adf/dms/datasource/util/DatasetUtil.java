/*
 * Builds and reads dataset identifiers through DatasetNameInfo, and pulls the extent out of a
 * dataset DTO by choosing its concrete DTO class from the dataset's type value.
 */
package com.garralin.adf.dms.datasource.util;

import com.garralin.adf.dms.common.dto.ExtentDTO;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureClassDTO;
import com.garralin.adf.dms.datasource.dto.dataset.MosaicDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.RasterDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.TileDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datum.GeoDatumDatasetDTO;
import com.garralin.adf.dms.datasource.dto.model.ModelDatasetDTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatasetUtil {

    private static final Logger log = LoggerFactory.getLogger(DatasetUtil.class);

    public static DatasetNameInfo getDatasetNameInfo(String id) {
        // Each call wraps the whole id string in a new DatasetNameInfo.
        return new DatasetNameInfo(id);
    }

    public static String getDatasetId(String dsKey, DatasetTypeEnum datasetTypeEnum, String datasetName) {
        // Passes the enum's stored value, not the enum itself, to buildDatasetId together with the
        // data source key and the name.
        return DatasetNameInfo.buildDatasetId(dsKey, datasetTypeEnum.getValue(), datasetName);
    }

    public static ExtentDTO getDatasetExtent(DatasetDTO dataset) {
        // Missing or invalid datasets have no extent, so null is returned before the type is
        // examined.
        if (dataset==null || !dataset.getValid()) {
            return null;
        }
        DatasetTypeEnum datasetType = DatasetTypeEnum.getByValue(dataset.getType());
        ExtentDTO extent = null;
        // Datum and model datasets are checked with instanceof and yield null when the object is
        // of another class; the other four types are cast directly, and types without a case leave
        // extent null.
        switch (datasetType) {
            case DatumDataset:
                if (dataset instanceof GeoDatumDatasetDTO) {
                    extent =  ((GeoDatumDatasetDTO) dataset).getExtent();
                }
                break;
            case ModelDataset:
                if (dataset instanceof ModelDatasetDTO) {
                    extent = ((ModelDatasetDTO) dataset).getExtent();
                }
                break;
            case FeatureClass:
                extent = ((FeatureClassDTO) dataset).getExtent();
                break;
            case MosaicDataset:
                extent = ((MosaicDatasetDTO) dataset).getExtent();
                break;
            case RasterDataset:
                extent = ((RasterDatasetDTO) dataset).getExtent();
                break;
            case TileDataset:
                extent = ((TileDatasetDTO) dataset).getExtent();
                break;
        }

        return extent;
    }
}
