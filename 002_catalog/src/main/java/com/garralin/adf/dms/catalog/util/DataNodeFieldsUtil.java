/*
 * Merges a node's saved field settings, kept as a JSON array string, with the fields a dataset
 * currently has. Saved entries keep their display flag and order but take the dataset's alias and
 * type, new dataset fields are appended as displayed, entries the dataset no longer has are
 * dropped, and the result is sorted by order. getDatasetFields supplies the dataset's field list
 * by choosing the DTO subtype from the dataset's type value.
 */
package com.garralin.adf.dms.catalog.util;

import com.alibaba.fastjson.JSONArray;
import com.garralin.adf.dms.catalog.dto.CatalogDataNodeFieldsDTO;
import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureClassDTO;
import com.garralin.adf.dms.datasource.dto.dataset.MosaicDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.TableDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.TableViewDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumFieldDTO;
import com.garralin.adf.dms.datasource.dto.model.ModelDatasetDTO;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.Data;

/**
 * 资源字段工具类
 */
@Data
public class DataNodeFieldsUtil {

    public static List<CatalogDataNodeFieldsDTO> getDataNodeFields(DatasetDTO dataset, String fieldsString) {
        List<CatalogDataNodeFieldsDTO> fields = new ArrayList<>();
        // An empty or null string starts from an empty list, so every dataset field counts as new.
        if (StringUtil.isNotEmpty(fieldsString)) {
            fields = JSONArray.parseArray(fieldsString, CatalogDataNodeFieldsDTO.class);
        }

        List<FieldDTO> datasetFieldList = getDatasetFields(dataset);
        // With no dataset fields the saved settings come back unchanged, without filtering or
        // sorting.
        if (datasetFieldList == null || datasetFieldList.size() < 1) {
            return fields;
        }

        // New fields are numbered from the count of saved entries. Example: three saved entries
        // and two new fields give the new ones orders 3 and 4.
        int maxOrder = fields.size();

        for (FieldDTO fieldDTO : datasetFieldList) {
            // Matching is by exact name; a matched entry keeps its saved display flag and order.
            CatalogDataNodeFieldsDTO field = ListUtil.find(fields, f -> f.getName().equals(fieldDTO.getName()));

            if (field != null) {
                field.setAliasName(fieldDTO.getAliasName());
                field.setFieldType(fieldDTO.getFieldType());
            } else {
                field = new CatalogDataNodeFieldsDTO();
                field.setName(fieldDTO.getName());
                field.setAliasName(fieldDTO.getAliasName());
                field.setFieldType(fieldDTO.getFieldType());
                field.setDisplay(true);

                // Datum fields also carry the name of the datum they belong to.
                if (fieldDTO instanceof DatumFieldDTO) {
                    field.setDataName(((DatumFieldDTO) fieldDTO).getDatumName());
                }

                field.setOrder(maxOrder);
                maxOrder++;

                fields.add(field);
            }
        }

        //过滤
        List<String> fieldNames = ListUtil.convertAll(datasetFieldList, FieldDTO::getName);
        // Removes saved entries whose name is no longer among the dataset's fields.
        fields = ListUtil.findAll(fields, f -> fieldNames.contains(f.getName()));

        //排序
        fields.sort(Comparator.comparingInt(CatalogDataNodeFieldsDTO::getOrder));

        return fields;
    }

    public static List<FieldDTO> getDatasetFields(DatasetDTO dataset) {
        List<FieldDTO> fieldDTOList = new ArrayList<>();
        // An invalid dataset reports no fields.
        if (!dataset.getValid()) {
            return fieldDTOList;
        }

        DatasetTypeEnum datasetType = DatasetTypeEnum.getByValue(dataset.getType());
        switch (datasetType) {
            case FeatureClass: {
                return ((FeatureClassDTO) dataset).getFields();
            }
            case Table: {
                return ((TableDatasetDTO) dataset).getFields();
            }
            case MosaicDataset: {
                return ((MosaicDatasetDTO) dataset).getFields();
            }
            case DatumDataset: {
                List<DatumFieldDTO> allFields = ((DatumDatasetDTO) dataset).getFields();
                // The identity conversion widens List<DatumFieldDTO> to List<FieldDTO>, which Java
                // generics do not allow by a plain cast.
                return ListUtil.convertAll(allFields, f -> f);
            }
            case ModelDataset: {
                List<DatumFieldDTO> allModelFields = ((ModelDatasetDTO) dataset).getFields();
                return ListUtil.convertAll(allModelFields, f -> f);
            }
            case TableView: {
                return ((TableViewDTO) dataset).getFields();
            }
            // Any other dataset type has no field list here and yields an empty list.
            default:
                return fieldDTOList;
        }
    }
}
