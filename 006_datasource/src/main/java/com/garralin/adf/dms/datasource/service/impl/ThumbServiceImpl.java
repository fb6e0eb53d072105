/*
 * Stores, looks up and deletes thumbnail images kept in a DAO-backed table, keyed either by a
 * caller-supplied custom key or by a generated id tied to a data id and size. On insert, an
 * existing thumbnail with the same custom key, or with the same data id and size when no key is
 * given, is deleted first. The image is stored as the UTF-8 bytes of a PNG data URI. Reading
 * converts those bytes back to a string and returns it with the DTO.
 */
package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.dao.DmThumbDao;
import com.garralin.adf.dms.datasource.dto.datum.ThumbDTO;
import com.garralin.adf.dms.datasource.dto.datum.create.ThumbCreateDTO;
import com.garralin.adf.dms.datasource.entity.DmThumb;
import com.garralin.adf.dms.datasource.service.ThumbService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class ThumbServiceImpl implements ThumbService {
    private static final Logger log = LoggerFactory.getLogger(ThumbServiceImpl.class);

    @Resource
    private DmThumbDao dmThumbDao;

    @Override
    public String insertThumb(ThumbCreateDTO createDTO) {
        // The image bytes are required, while the other DTO values are copied as given.
        Assert.notNull(createDTO.getImage(), "请设置拇指图！");
        DmThumb thumb = new DmThumb();
        if (StringUtil.isEmptyOrWhiteSpace(createDTO.getCustomKey())) {
            // Generated ids are random UUIDs with the dashes removed, which leaves 32 hexadecimal
            // characters.
            thumb.setId(UUID.randomUUID().toString().replace("-", ""));

            //相同dataid和尺寸的目录图，先删除后添加
            DmThumb sameThumb = dmThumbDao.selectByDataId(String.valueOf(createDTO.getDataId()), createDTO.getSize());
            if (sameThumb != null) {
                dmThumbDao.deleteByPrimaryKey(sameThumb.getId());
            }
        }
        else {
            thumb.setId(createDTO.getCustomKey());
            //相同有customkey的目录图，先删除，再添加
            DmThumb sameThumb = dmThumbDao.selectByPrimaryKey(createDTO.getCustomKey());
            if (sameThumb != null) {
                dmThumbDao.deleteByPrimaryKey(sameThumb.getId());
            }
        }
        thumb.setDatasetId(createDTO.getDatasetId());
        // The stored value is the whole data URI text, not raw image bytes, and is always labelled
        // PNG whatever the input format.
        thumb.setImage(getBase64Image(createDTO.getImage()).getBytes(StandardCharsets.UTF_8));
        // Thumbnails are square, with one size value used for both dimensions.
        thumb.setXSize(createDTO.getSize());
        thumb.setYSize(createDTO.getSize());
        thumb.setDataId(createDTO.getDataId());
        thumb.setOffset(0);
        dmThumbDao.insert(thumb);
        return thumb.getId();
    }

    @Override
    public ThumbDTO queryThumb(String dataId, Integer size) {
        DmThumb thumb = dmThumbDao.selectByDataId(dataId, size);
        return thumb == null ? null : convertThumbDTO(thumb);
    }

    @Override
    public List<ThumbDTO> queryThumbs(List<String> dataIds, Integer size) {
        // A null or empty id list returns null, while a query that matches nothing returns an
        // empty list, so callers see two different empty results.
        if (dataIds == null || dataIds.size() == 0) {
            return null;
        }
        List<DmThumb> list = dmThumbDao.selectByDataIds(dataIds, size);
        return list.size() == 0 ? new ArrayList<>() : ListUtil.convertAll(list, this::convertThumbDTO);
    }

    @Override
    public ThumbDTO queryThumb(String customKey) {
        DmThumb thumb = dmThumbDao.selectByPrimaryKey(customKey);
        return thumb == null ? null : convertThumbDTO(thumb);
    }

    @Override
    public void deleteThumbByCustomKey(String customKey) {
        dmThumbDao.deleteByPrimaryKey(customKey);
    }

    @Override
    public void deleteThumbByDataIds(List<String> dataIds) {
        dmThumbDao.deleteByDataIds(dataIds);
    }

    @Override
    public void deleteByDatasetId(String datasetId) {
        dmThumbDao.deleteByDatasetId(datasetId);
    }

    /**
     * Wraps standard Base64 in a data URI prefix. For example, the bytes 1, 2, 3 encode to "AQID"
     * and are returned as "data:image/png;base64,AQID".
     */
    private String getBase64Image(byte[] bytes) {
        try {
            String picture = Base64.getEncoder().encodeToString(bytes);
            String format = "image/png";
            picture = "data:" + format + ";base64," + picture;
            return picture;
        }
        catch (Exception e) {
            throw new RuntimeException("目录图片保存失败！", e);
        }
    }

    private ThumbDTO convertThumbDTO(DmThumb thumb) {
        ThumbDTO dto = new ThumbDTO();
        dto.setId(thumb.getId());
        dto.setDataId(thumb.getDataId() == null ? null : thumb.getDataId().toString());
        dto.setSize(thumb.getXSize());
        // The stored bytes are decoded back to text, so imageBase64 holds the full data URI
        // including its "data:image/png;base64," prefix, and only the x size is reported as the
        // size.
        dto.setImageBase64(new String((byte[]) thumb.getImage(), StandardCharsets.UTF_8));
        return dto;
    }

}
