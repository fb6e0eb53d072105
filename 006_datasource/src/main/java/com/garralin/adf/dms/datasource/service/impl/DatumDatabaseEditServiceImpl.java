/*
 * Routes edits aimed at a file dataset to its linked geo dataset through GeoDatabaseEditService.
 * Each method loads the DsDatum by the incoming dataset id and stops via Assert if it is missing.
 * It then overwrites the DTO's dataset id with the geo dataset id and delegates, so the caller's
 * DTO is changed. The two update paths also read the dataset's field list to keep system fields
 * from being written.
 */
package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.datasource.dao.DsDatumDao;
import com.garralin.adf.dms.datasource.dao.DsDatumFieldsDao;
import com.garralin.adf.dms.datasource.dto.edit.DataBatchDeleteDTO;
import com.garralin.adf.dms.datasource.dto.edit.DataBatchUpdateDTO;
import com.garralin.adf.dms.datasource.dto.edit.GeoDataEditDTO;
import com.garralin.adf.dms.datasource.entity.DsDatum;
import com.garralin.adf.dms.datasource.entity.DsDatumField;
import com.garralin.adf.dms.datasource.service.DatumDatabaseEditService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseEditService;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class DatumDatabaseEditServiceImpl implements DatumDatabaseEditService {

    @Resource
    private DsDatumFieldsDao datumFieldsDao;

    @Resource
    private DsDatumDao datumDao;

    @Resource
    private GeoDatabaseEditService geoDatabaseEditService;

    @Override
    public boolean updateData(GeoDataEditDTO geoDataEditDTO) {

        // The map is filtered in place, so the caller's data map loses any system-field keys. Keys
        // that match no field are left as they are and passed on.
        Map<String, Object> data = geoDataEditDTO.getData();
        Assert.notNull(data, "更新数据为空！");

        DsDatum dsDatum = datumDao.selectByPrimaryKey(geoDataEditDTO.getDatasetId());

        Assert.notNull(dsDatum, "文件数据集不存在！");

        // Fields are looked up by the file dataset's own id, so this must run before the DTO's id
        // is replaced further down.
        List<DsDatumField> dsDatumFieldList = datumFieldsDao.selectByDatasetId(dsDatum.getDatasetId());

        for (DsDatumField dsDatumField : dsDatumFieldList) {

            String updateFld = null;

            // Matching is case-insensitive and the first matching key wins here; for system fields
            // every key that matches ignoring case is dropped below.
            for (String key : data.keySet()) {
                if (key.equalsIgnoreCase(dsDatumField.getName())){
                    updateFld = key;
                    break;
                }
            }
            // system fields are dropped from the update data
            if (updateFld == null || ConstantsValue.boolValue(dsDatumField.getSystem())){
                data.remove(updateFld);
            }
            // Removing through the keySet view deletes the map entries. For a system field "ID"
            // with keys "id", "Id" and "name", both "id" and "Id" are dropped and only "name"
            // remains.
            if (ConstantsValue.boolValue(dsDatumField.getSystem())){
                data.keySet().removeIf(key -> key.equalsIgnoreCase(dsDatumField.getName()));
            }
        }

        // The id is swapped only after filtering is done, so the geo service receives the cleaned
        // map under the geo dataset id.
        geoDataEditDTO.setDatasetId(dsDatum.getGeoDatasetId());

        return geoDatabaseEditService.updateData(geoDataEditDTO);
    }

    @Override
    public boolean deleteData(String datasetId, String objectId, Boolean updateRenderIndex) {

        DsDatum dsDatum = datumDao.selectByPrimaryKey(datasetId);
        Assert.notNull(dsDatum, "文件数据集不存在！");

        // Deletion does no field checks; it only maps the file dataset id to its geo dataset id.
        return geoDatabaseEditService.deleteData(dsDatum.getGeoDatasetId(), objectId, updateRenderIndex);
    }

    @Override
    public long batchUpdateDataByFilter(DataBatchUpdateDTO dataBatchUpdateDTO) {

        DsDatum dsDatum = datumDao.selectByPrimaryKey(dataBatchUpdateDTO.getDatasetId());
        Assert.notNull(dsDatum, "文件数据集不存在！");

        List<DsDatumField> dsDatumFieldList = datumFieldsDao.selectByDatasetId(dsDatum.getDatasetId());

        for (DsDatumField dsDatumField : dsDatumFieldList) {

            // Only the single updateField is checked, ignoring case. Naming a system field such as
            // "id" for field "ID" throws before anything is delegated.
            if (ConstantsValue.boolValue(dsDatumField.getSystem()) && dsDatumField.getName().equalsIgnoreCase(dataBatchUpdateDTO.getUpdateField())){
                throw new RuntimeException("系统字段不允许修改");
            }
        }
        dataBatchUpdateDTO.setDatasetId(dsDatum.getGeoDatasetId());

        return geoDatabaseEditService.batchUpdateDataByFilter(dataBatchUpdateDTO);
    }

    @Override
    public long deleteDataByFilter(DataBatchDeleteDTO dataBatchDeleteDTO) {
        DsDatum dsDatum = datumDao.selectByPrimaryKey(dataBatchDeleteDTO.getDatasetId());
        Assert.notNull(dsDatum, "文件数据集不存在！");

        // The filter itself passes through unchanged; only the target dataset is remapped.
        dataBatchDeleteDTO.setDatasetId(dsDatum.getGeoDatasetId());

        return geoDatabaseEditService.deleteDataByFilter(dataBatchDeleteDTO);
    }

}
