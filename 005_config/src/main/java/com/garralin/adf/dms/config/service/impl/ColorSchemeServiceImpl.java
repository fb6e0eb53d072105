/*
 * Manages color schemes and moves their items in and out as JSON arrays of name, code and color.
 * Deleting a scheme first deletes its items through ColorItemService. Export sends the items of
 * one scheme as a downloaded file named after the scheme. Import parses an uploaded file and adds
 * its items to an existing scheme, or to a new scheme named after the file, inside one
 * transaction.
 */
package com.garralin.adf.dms.config.service.impl;

import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSONArray;
import com.garralin.adf.dms.common.util.DownloadUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.ObjectCloseUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dao.CmColorSchemeDao;
import com.garralin.adf.dms.config.dto.colorscheme.ColorItemDTO;
import com.garralin.adf.dms.config.entity.CmColorItem;
import com.garralin.adf.dms.config.entity.CmColorScheme;
import com.garralin.adf.dms.config.service.ColorItemService;
import com.garralin.adf.dms.config.service.ColorSchemeService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
public class ColorSchemeServiceImpl implements ColorSchemeService {

    private static final Logger log = LoggerFactory.getLogger(ColorSchemeServiceImpl.class);

    @Resource
    private CmColorSchemeDao cmColorSchemeDao;
    @Resource
    private ColorItemService colorItemService;

    /**
     * Same insert-or-update rule as for color items, but scheme names must be unique across all
     * schemes.
     */
    @Override
    public String saveOrUpdateInfo(CmColorScheme colorScheme) {

        if (StringUtil.isEmptyOrWhiteSpace(colorScheme.getName())) {
            throw new RuntimeException("名称不能为空");
        }
        if (StringUtil.isNotEmpty(colorScheme.getId())) {  // 编辑
            CmColorScheme updateOne = cmColorSchemeDao.selectByPrimaryKey(colorScheme.getId());
            if (updateOne == null) {
                throw new RuntimeException("目标不存在");
            }
            // 是否存在重名
            if (!colorScheme.getName().equals(updateOne.getName())) {
                this.checkSameName(colorScheme.getName());
            }
            // 更新数据
            cmColorSchemeDao.updateByPrimaryKey(colorScheme);
        } else {  // 新增
            // 是否存在重名
            this.checkSameName(colorScheme.getName());
            // 保存数据
            colorScheme.setId(IdUtil.getSnowflakeNextIdStr());
            cmColorSchemeDao.insert(colorScheme);
        }
        return colorScheme.getId();
    }

    @Override
    public List<CmColorScheme> queryList() {
        return cmColorSchemeDao.selectAll();
    }

    /**
     * Items are removed first so that none is left pointing at a removed scheme; returns true
     * without checking that the scheme existed.
     */
    @Override
    public Boolean deleteById(String id) {
        // 清除方案对应的颜色项
        colorItemService.deleteByScheme(id);
        // 删除方案
        cmColorSchemeDao.deleteByPrimaryKey(id);
        return true;
    }

    @Override
    public void exportScheme(String schemeId) {
        CmColorScheme colorScheme = cmColorSchemeDao.selectByPrimaryKey(schemeId);
        if(colorScheme == null){
            throw new RuntimeException("颜色方案不存在！");
        }
        List<CmColorItem> itemList = colorItemService.queryByScheme(schemeId);
        List<ColorItemDTO> items = ListUtil.convertAll(itemList, item -> {
            ColorItemDTO dto = new ColorItemDTO();
            dto.setName(item.getName());
            dto.setCode(item.getCode());
            dto.setColor(item.getColor());
            return dto;
        });
        // 导出JSON
        String contents = JSONArray.toJSONString(items);
        // Strips whitespace and the characters \ / : * ? " < > | so the name works as a file name,
        // e.g. "Red/Blue v2" becomes "RedBluev2".
        String name = colorScheme.getName().replaceAll("[\\s\\\\/:\\*\\?\\\"<>\\|]", "");   // 特殊字符兼容
        DownloadUtil.downloadToFile(name + ".json", contents);
    }

    /**
     * Rollback on any Exception means a scheme created here is removed again if a later step
     * throws, such as finding no items.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Boolean importScheme(MultipartFile file, String schemeId) {
        // A null original filename makes requireNonNull throw NullPointerException; the suffix
        // check is case sensitive, so "a.JSON" is refused.
        if (file == null || !Objects.requireNonNull(file.getOriginalFilename()).endsWith(".json")) {
            throw new RuntimeException("文件格式有误");
        }
        InputStreamReader streamReader = null;
        BufferedReader bufferedReader = null;
        StringBuilder stringBuffer = new StringBuilder();
        List<ColorItemDTO> items = null;
        try {
            // 读取JSON文件内容
            streamReader = new InputStreamReader(file.getInputStream(), StandardCharsets.UTF_8);
            bufferedReader = new BufferedReader(streamReader);
            String line = "";
            // Lines are appended without separators; JSON needs no newlines between tokens.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuffer.append(line);
            }
            bufferedReader.close();
            streamReader.close();
            // 解析JSON
            items = JSONArray.parseArray(stringBuffer.toString(), ColorItemDTO.class);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException("文件解析异常！" + e.getMessage());
        } finally {
            ObjectCloseUtil.close(streamReader, bufferedReader);
        }
        // 导入到表
        CmColorScheme cmColorScheme = null;
        // 创建导入颜色方案
        if (StringUtil.isEmptyOrWhiteSpace(schemeId)) {
            // The new scheme name is the file name up to its first dot, e.g. "blue.theme.json"
            // gives "blue"; a name starting with a dot is kept whole.
            String name = file.getOriginalFilename();
            if (name.indexOf(".") > 0) {
                name = name.substring(0, name.indexOf("."));
            }
            int index = 1;
            List<CmColorScheme> sameNameItems = cmColorSchemeDao.selectByName(name);   // 检查重名
            String reName = name;
            // Tries the suffixes -副本-1, -副本-2 and so on until no scheme has the name; with "blue"
            // and "blue-副本-1" taken, the result is "blue-副本-2".
            while (sameNameItems != null && sameNameItems.size() > 0) {
                reName = name + "-副本-" + index;
                sameNameItems = cmColorSchemeDao.selectByName(reName);
                index++;
            }
            // 加入颜色方案
            cmColorScheme = new CmColorScheme();
            cmColorScheme.setName(reName);
            cmColorScheme.setId(IdUtil.getSnowflakeNextIdStr());
            cmColorSchemeDao.insert(cmColorScheme);
            schemeId = cmColorScheme.getId();
        }
        // 指定了方案时校验其是否存在
        if(cmColorScheme == null){
            cmColorScheme = cmColorSchemeDao.selectByPrimaryKey(schemeId);
            if(cmColorScheme == null){
                throw new RuntimeException("颜色方案不存在！");
            }
        }
        // 检验导入内容
        if(items == null || items.size() == 0){
            throw new RuntimeException("未解析到颜色值！");
        }
        // 批量导入颜色值
        String colorId = schemeId;
        List<CmColorItem> itemList = ListUtil.convertAll(items, dto -> {
            CmColorItem item = new CmColorItem();
            item.setId(IdUtil.getSnowflakeNextIdStr());
            item.setName(dto.getName());
            item.setCode(dto.getCode());
            item.setColor(dto.getColor());
            item.setColorId(colorId);
            return item;
        });
        // Items are added alongside any already in the scheme; none are removed first, and item
        // names are not checked for duplicates here.
        colorItemService.batchAddItems(itemList);
        return true;
    }


    /**
     * Throws if selectByName returns any scheme for the name, whichever scheme that is.
     */
    public void checkSameName(String name) {
        CmColorScheme one = null;
        List<CmColorScheme> sameNameItems = cmColorSchemeDao.selectByName(name);
        if (sameNameItems != null && sameNameItems.size() > 0) {
            one = sameNameItems.get(0);
        }
        if (one != null) {
            throw new RuntimeException("名称不能重复，名称【" + name + "】已存在!");
        }
    }

}
