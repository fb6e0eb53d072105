/*
 * Manages district schemes: each scheme has numbered levels and a tree of items linked through
 * their parent id, stored through three DAOs. Items can be loaded from a spatial dataset with
 * PostGIS functions, or looked up by geometry against a level's dataset. The full item map of a
 * scheme is cached, and every method that writes items evicts that cache. Read methods narrow
 * results to the logged-in user's region codes when getUserXzqdm returns a list; a null return
 * means no restriction applies. Cached reads go through the self reference so the caching proxy is
 * used.
 */
package com.garralin.adf.dms.datasource.service.impl;

import com.alibaba.fastjson.JSON;
import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.common.dto.ExtentDTO;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.PinyinUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.properties.UserRightProperties;
import com.garralin.adf.dms.config.service.LoginUserService;
import com.garralin.adf.dms.config.util.ThreadLocalUtil;
import com.garralin.adf.dms.datasource.dao.DmDistrictDao;
import com.garralin.adf.dms.datasource.dao.DmDistrictItemDao;
import com.garralin.adf.dms.datasource.dao.DmDistrictLevelDao;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DatabaseDTO;
import com.garralin.adf.dms.datasource.dto.district.DistrictCreateDTO;
import com.garralin.adf.dms.datasource.dto.district.DistrictEditDTO;
import com.garralin.adf.dms.datasource.dto.district.DistrictItemDTO;
import com.garralin.adf.dms.datasource.dto.district.DistrictItemEditDTO;
import com.garralin.adf.dms.datasource.dto.district.DistrictItemImportDTO;
import com.garralin.adf.dms.datasource.dto.district.DistrictLevelCreateDTO;
import com.garralin.adf.dms.datasource.dto.district.DistrictLevelDTO;
import com.garralin.adf.dms.datasource.dto.district.DistrictLevelEditDTO;
import com.garralin.adf.dms.datasource.dto.district.DistrictLevelTreeDTO;
import com.garralin.adf.dms.datasource.dto.district.DistrictTreeDTO;
import com.garralin.adf.dms.datasource.dto.district.DmDistrictDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import com.garralin.adf.dms.datasource.entity.DmDistrict;
import com.garralin.adf.dms.datasource.entity.DmDistrictItem;
import com.garralin.adf.dms.datasource.entity.DmDistrictLevel;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.service.DistrictService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.QueryFilter;
import com.garralin.adf.gis.geodb.filter.SpatialQueryFilter;
import com.garralin.adf.gis.geodb.filter.SpatialRelationType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 区域方案服务实现类
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class DistrictServiceImpl implements DistrictService {

    private static final Logger log = LoggerFactory.getLogger(DistrictServiceImpl.class);

    @Resource
    private UserRightProperties userRightProperties;
    @Resource
    private LoginUserService loginUserService;

    @Resource
    private DmDistrictDao dmDistrictDao;

    @Resource
    private DmDistrictLevelDao districtLevelDao;

    @Resource
    private DmDistrictItemDao dmDistrictItemDao;

    @Resource
    private GeoDatabaseService geoDatabaseService;

    @Resource
    private DataSourceService dataSourceService;

    private DistrictServiceImpl self;

    public DistrictServiceImpl(ApplicationContext context) {
        self = context.getBean(DistrictServiceImpl.class);
    }

    /**
     * Builds a map of all items of the scheme, keyed by item id as a string and kept in DAO order.
     * Name paths are filled in a second pass, after every item is in the map, so each item can
     * find its parent by id. The result is cached under "DistrictCache" and removed by each method
     * here that evicts that cache.
     */
    @Cacheable(value = "DistrictCache", keyGenerator = "customKeyGenerator")
    public Map<String, DistrictItemDTO> getAllDistrictItemMap(Long districtId) {
        List<DmDistrictItem> allItems = dmDistrictItemDao.selectByDistrictId(districtId, null);
        Map<String, DistrictItemDTO> itemDTOMap = new LinkedHashMap<>();
        for (DmDistrictItem item : allItems) {
            DistrictItemDTO dto = transferToItemDto(item);
            itemDTOMap.put(String.valueOf(item.getId()), dto);
        }
        for (DistrictItemDTO itemDTO : itemDTOMap.values()) {
            itemDTO.setNamePaths(getItemNamePaths(itemDTO, itemDTOMap));
        }
        return itemDTOMap;
    }

    @Override
    public List<DmDistrictDTO> list() {
        List<DmDistrictDTO> result = new ArrayList<>();
        // Each district entity is copied into a DTO. isDefault becomes a Boolean that is true only
        // when the stored short equals the TRUE constant, so a null stored value reads as false.
        List<DmDistrict> districtList = dmDistrictDao.queryByKeyword("");
        districtList.forEach(item -> {
            DmDistrictDTO dto = new DmDistrictDTO();
            BeanUtils.copyProperties(item, dto);
            dto.setIsDefault(null != item.getIsDefault() && item.getIsDefault().equals(ConstantsValue.TRUE_VALUE.shortValue()));
            result.add(dto);
        });
        return result;
    }

    @Override
    public List<DistrictTreeDTO> tree() {
        // Builds one node per district with its levels as children. Node keys are the district id,
        // and level keys are "districtId-index". For example, level 2 of district 7 gets the key
        // "7-2".
        List<DmDistrictDTO> list = list();
        List<DistrictTreeDTO> listTree = new ArrayList<>();
        List<DmDistrictLevel> allLevels = districtLevelDao.selectAll();
        // Loads all levels once and groups them by district id, so the loop needs no query per
        // district.
        Map<Long, List<DmDistrictLevel>> levelGroup = allLevels.stream().collect(Collectors.groupingBy(DmDistrictLevel::getDistrictId));
        list.forEach(district -> {
            DistrictTreeDTO treeItem = new DistrictTreeDTO();
            BeanUtils.copyProperties(district, treeItem);
            treeItem.setKey(district.getId() + "");
            treeItem.setLevelChildren(new ArrayList<>());
            if(levelGroup.containsKey(treeItem.getId())){
                List<DmDistrictLevel> levelList = levelGroup.get(treeItem.getId());
                levelList.forEach(level -> {
                    DistrictLevelDTO dto = convertDistrictLevel(level);
                    DistrictLevelTreeDTO treeDTO = new DistrictLevelTreeDTO();
                    BeanUtils.copyProperties(dto, treeDTO);
                    treeDTO.setKey(treeItem.getKey() + "-" + treeDTO.getIndex());
                    treeItem.getLevelChildren().add(treeDTO);
                });
                // Levels are sorted by index, so the children appear in level order whatever order
                // the DAO returns.
                treeItem.getLevelChildren().sort(Comparator.comparingInt(DistrictLevelDTO::getIndex));
            }
            listTree.add(treeItem);
        });
        return listTree;
    }

    @Override
    public Long addDistrict(DistrictCreateDTO createDTO) {
        DmDistrict district = new DmDistrict();
        Assert.notNull(createDTO.getName(), "名称不能为空！");
        Assert.notNull(createDTO.getCode(), "编码不能为空！");
        Assert.state(districtCodeNotExist(createDTO.getCode()), "方案已存在!");

        district.setName(createDTO.getName());
        district.setDataPhase(createDTO.getDataPhase());
        district.setType(createDTO.getType());
        district.setDesc(createDTO.getDesc());
        district.setCode(createDTO.getCode());
        district.setIsDefault(ConstantsValue.FALSE_VALUE.shortValue());
        dmDistrictDao.insert(district);
        return district.getId();
    }

    @Override
    public void setDefaultDistrict(Boolean isDefault, Long id) {
        DmDistrict district = dmDistrictDao.selectByPrimaryKey(id);
        Assert.notNull(district, "区域方案不存在！");
        if (isDefault) {
            dmDistrictDao.cancelDefaultDistrict();
        }
        short isDefaultShort = isDefault ? ConstantsValue.TRUE_VALUE.shortValue() : ConstantsValue.FALSE_VALUE.shortValue();
        dmDistrictDao.setDefaultDistrict(id, isDefaultShort);
    }

    @Override
    public DistrictItemDTO getDefaultDistrictItem(Long districtId) {
        DmDistrict district = null;
        if (null == districtId) {
            List<DmDistrict> list = dmDistrictDao.queryDefault();
            if (list == null || list.size() == 0) {
                return null;
            }
            district = list.get(0);
        } else {
            district = dmDistrictDao.selectByPrimaryKey(districtId);
        }

        if (district == null) {
            return null;
        }

        //行政区划权限判断
        List<String> userXzqdms = getUserXzqdm();
        if (userXzqdms != null) {
            List<DmDistrictItem> userDistrictItems = dmDistrictItemDao.selectByCodes(district.getId(), userXzqdms);
            if (userDistrictItems.size() == 0) {
                log.error("用户行政区代码不存在：" + String.join(",", userXzqdms));
                return null;
            }
            // With a region restriction, exactly one matching item becomes the default. Its own
            // level index is passed as minLevel, so getItemParent stops at any ancestor whose
            // level index is lower than the item's.
            if (userDistrictItems.size() == 1) {
                return transferToItemDetail(userDistrictItems.get(0), userDistrictItems.get(0).getLevelIndex().shortValue());
            } else {
                return null;
            }
        }

        if (district.getDefaultItemId() == null) {
            return null;
        }

        DistrictItemDTO defaultItem = null;
        try {
            DmDistrictItem item = dmDistrictItemDao.selectByPrimaryKey(district.getDefaultItemId());
            if (item == null) {
                log.error("默认区域单元不存在");
                return null;
            }
            // Without a restriction, the configured default item is returned with its full
            // ancestry, because minLevel -1 lets every parent through. Any exception while loading
            // it is logged and null is returned.
            defaultItem = transferToItemDetail(item, -1);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return defaultItem;
    }

    @Override
    public void setDefaultDistrictItem(Long districtId, Long id) {
        if (id == null) {
            log.info(districtId + "清除默认区域！");
        }
        dmDistrictDao.setDefaultDistrictItem(districtId, id);
    }

    @Override
    public void updateDistrict(DistrictEditDTO editDTO) {
        DmDistrict district = dmDistrictDao.selectByPrimaryKey(editDTO.getId());
        Assert.notNull(district, "区域方案不存在！");
        if (editDTO.getCode() != null && !editDTO.getCode().equals(district.getCode())) {
            Assert.state(districtCodeNotExist(editDTO.getCode()), "方案已存在!");
            district.setCode(editDTO.getCode());
        }
        if (editDTO.getName() != null) {
            district.setName(editDTO.getName());
        }
        if (editDTO.getDataPhase() != null) {
            district.setDataPhase(editDTO.getDataPhase());
        }
        if (editDTO.getType() != null) {
            district.setType(editDTO.getType());
        }

        if (editDTO.getDesc() != null) {
            district.setDesc(editDTO.getDesc());
        }
        dmDistrictDao.updateByPrimaryKey(district);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = "DistrictCache", allEntries = true)
    public void deleteDistrict(Long id) {
        districtLevelDao.deleteByDistrictId(id);
        dmDistrictItemDao.deleteByDistrictId(id);
        dmDistrictDao.deleteByPrimaryKey(id);
    }

    @Override
    public void addDistrictLevel(DistrictLevelCreateDTO createDTO) {
        DmDistrictLevel level = new DmDistrictLevel();
        level.setDistrictId(createDTO.getDistrictId());
        level.setName(createDTO.getName());
        level.setDesc(createDTO.getDesc());
        // The new level gets the next free index. For example, with levels 1 to 3 it becomes 4,
        // and on an empty scheme it becomes 1.
        level.setIndex(getNextDistrictLevel(createDTO.getDistrictId()));
        districtLevelDao.insert(level);
    }

    @Override
    public void updateDistrictLevel(DistrictLevelEditDTO editDTO) {
        // A level is identified by scheme id plus index. The DTO's non-null fields overwrite the
        // stored ones, and the rest are kept.
        DmDistrictLevel level = districtLevelDao.selectByPrimaryKey(editDTO.getDistrictId(), editDTO.getIndex());
        Assert.notNull(level, "区域级别不存在！");
        if (editDTO.getName() != null) {
            level.setName(editDTO.getName());
        }
        if (editDTO.getDesc() != null) {
            level.setDesc(editDTO.getDesc());
        }
        if (editDTO.getDistrictId() != null) {
            level.setDistrictId(editDTO.getDistrictId());
        }
        if (editDTO.getDatasetId() != null) {
            level.setDatasetId(editDTO.getDatasetId());
        }
        if (editDTO.getNameFldName() != null) {
            level.setNameFldName(editDTO.getNameFldName());
        }
        if (editDTO.getCodeFldName() != null) {
            level.setCodeFldName(editDTO.getCodeFldName());
        }
        districtLevelDao.updateByPrimaryKey(level);
    }

    @Override
    public void deleteDistrictLevel(Long districtId, Short index) {
        // Refuses the delete while any item still exists at this level index.
        Assert.state(!itemLevelExist(districtId, index), "已存在区域单元，不允许删除！");
        districtLevelDao.deleteAfterIndex(districtId, index);
    }

    @Override
    public List<DistrictLevelDTO> getDistrictLevels(Long districtId) {
        // minLevel -1 lets every level through. Under a region restriction it becomes the
        // shallowest level index among the user's items. For example, if the user's items sit at
        // levels 2 and 3, levels with index below 2 are dropped.
        int minLevel = -1;
        List<String> userXzqdms = getUserXzqdm();
        if (userXzqdms != null) {
            List<DmDistrictItem> userDistrictItems = dmDistrictItemDao.selectByCodes(districtId, userXzqdms);
            // No matching user items means the user sees no levels.
            if (userDistrictItems.size() == 0) {
                log.error("用户行政区代码不存在：" + String.join(",", userXzqdms));
                return new ArrayList<>();
            }
            minLevel = userDistrictItems.stream().min(Comparator.comparing(DmDistrictItem::getLevelIndex)).get().getLevelIndex();
        }

        List<DistrictLevelDTO> result = new ArrayList<>();
        List<DmDistrictLevel> levelList = districtLevelDao.selectByDistrictId(districtId);
        for (DmDistrictLevel districtLevel : levelList) {
            if (districtLevel.getIndex().shortValue() >= minLevel) {
                DistrictLevelDTO dto = convertDistrictLevel(districtLevel);
                result.add(dto);
            }
        }
        return result;
    }

    @Override
    public DistrictLevelDTO getDistrictLevelDetail(Long districtId, Short index) {
        DmDistrictLevel level = districtLevelDao.selectByPrimaryKey(districtId, index);
        Assert.notNull(level, "区域级别不存在！");
        DistrictLevelDTO dto = convertDistrictLevel(level);
        try {
            if (StringUtil.isNotEmpty(level.getDatasetId())) {
                DatasetDTO dataset = dataSourceService.getDatasetDetailWithoutPwd(level.getDatasetId());
                dto.setDataset(dataset);
            }
        } catch (Exception e) {
            log.error("获取区域级别关联数据集失败！", e);
        }
        return dto;
    }

    @Override
    @CacheEvict(value = "DistrictCache", allEntries = true)
    public void updateDistrictItem(DistrictItemEditDTO editDTO) {
        DmDistrictItem item = dmDistrictItemDao.selectByPrimaryKey(editDTO.getId());
        Assert.notNull(item, "区域单元不存在！");

        if (editDTO.getName() != null) {
            item.setName(editDTO.getName());
        }
        if (editDTO.getCode() != null) {
            item.setCode(editDTO.getCode());
        }
        dmDistrictItemDao.updateByPrimaryKey(item);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = "DistrictCache", allEntries = true)
    public void deleteDistrictItem(Long districtId, Long id) {
        List<DmDistrictItem> childItems = dmDistrictItemDao.selectByPId(districtId, id, null);
        if (childItems != null && childItems.size() > 0) {
            childItems.forEach(child -> {
                deleteDistrictItem(districtId, child.getId());
            });
        }
        dmDistrictItemDao.deleteByPrimaryKey(id);
    }

    @Override
    public List<DistrictItemDTO> getDistrictItem(Long districtId, Long pid, String pCode, String keyword, Boolean withChildren, Integer searchCount) {
        List<DistrictItemDTO> itemDTOList = new ArrayList<>();

        if (pid == null && StringUtil.isNotEmpty(pCode)) {
            List<DmDistrictItem> pItems = dmDistrictItemDao.selectByCode(districtId, null, pCode);
            DmDistrictItem pItem = pItems.size() > 0 ? pItems.get(0) : null;
            Assert.notNull(pItem, "父政区" + pCode + "不存在");
            pid = pItem.getId();
        }
        pid = pid == null ? -1 : pid;

        // Parent lookups use a map from parent id string to child DTOs, built from the cached item
        // map.
        Map<String, DistrictItemDTO> allItems = self.getAllDistrictItemMap(districtId);
        Map<String, List<DistrictItemDTO>> allChildrenMap = allItems.values().stream()
                .collect(Collectors.groupingBy(t -> String.valueOf(t.getPid())));

        List<DistrictItemDTO> itemList = new ArrayList<>();
        Map<String, List<DistrictItemDTO>> childrenMap;

        //行政区划权限判断
        List<String> userXzqdms = getUserXzqdm();
        if (userXzqdms != null) {
            List<DmDistrictItem> userDistrictItems = dmDistrictItemDao.selectByCodes(districtId, userXzqdms);
            if (userDistrictItems.size() == 0) {
                log.error("用户行政区代码不存在：" + String.join(",", userXzqdms));
                return new ArrayList<>();
            }

            //用户行政区的上级设为最上级
            userDistrictItems.sort(Comparator.comparing(DmDistrictItem::getLevelIndex));
            List<Long> pidList = new ArrayList<>();
            // With no parent requested, the parents of the user's items act as the top. For
            // example, a user holding two counties of one province gets that province's id as the
            // only key.
            if (pid == -1) {
                for (DmDistrictItem item : userDistrictItems) {
                    Long itemPid = item.getPid() == null ? -1 : item.getPid();
                    if (!pidList.contains(itemPid)) {
                        pidList.add(itemPid);
                    }
                }
            } else {
                pidList.add(pid);
            }


            // Builds a reduced children map: each shallowest user item is filed under its parent
            // key, and getChildrenMap then copies its whole descendant tree. Deeper user items are
            // skipped, since they already lie inside these trees or fall outside the shallowest
            // level.
            childrenMap = new LinkedHashMap<>();
            int level = userDistrictItems.get(0).getLevelIndex().shortValue();
            for (DmDistrictItem userDistrictItem : userDistrictItems) {
                if (userDistrictItem.getLevelIndex().shortValue() != level) {
                    continue;
                }
                String key = String.valueOf(userDistrictItem.getPid() == null ? -1 : userDistrictItem.getPid());
                List<DistrictItemDTO> items = childrenMap.computeIfAbsent(key, k -> new ArrayList<>());
                DistrictItemDTO userDistrictItemDTO = allItems.get(String.valueOf(userDistrictItem.getId()));
                items.add(userDistrictItemDTO);

                getChildrenMap(userDistrictItem.getId(), childrenMap, allChildrenMap); //所有子项
            }


            if (StringUtil.isNotEmpty(keyword)) {
                // A keyword search returns a flat list of matches, so children are not attached.
                withChildren = false;
                for (Long id : pidList) {
                    itemList.addAll(getAllSubItems(id, keyword, childrenMap));
                }
            } else {
                for (Long id : pidList) {
                    if (childrenMap.containsKey(String.valueOf(id))) {
                        itemList.addAll(childrenMap.get(String.valueOf(id)));
                    }
                }
            }

        } else {
            childrenMap = allChildrenMap;
            if (StringUtil.isNotEmpty(keyword)) {
                withChildren = false;
                itemList.addAll(getAllSubItems(pid, keyword, childrenMap));
            } else {
                if (childrenMap.containsKey(String.valueOf(pid))) {
                    itemList.addAll(childrenMap.get(String.valueOf(pid)));
                }
            }
        }

        if(itemList.size() == 0){
            return itemDTOList;
        }

        // Sorting happens before the searchCount cap, so the cap keeps the lowest codes.
        itemList.sort(Comparator.comparing(DistrictItemDTO::getCode));
        for (DistrictItemDTO dto : itemList) {
            if (searchCount != null && itemDTOList.size() >= searchCount) {
                break;
            }
            // With withChildren, the full subtree under each item is attached recursively from the
            // same children map, so a restricted user sees only branches within their region.
            if (withChildren) {
                dto.setChildren(getItemChildren(childrenMap, dto.getId()));
            } else {
                dto.setChildren(new ArrayList<>());
            }

            itemDTOList.add(dto);
        }

        return itemDTOList;
    }

    @Override
    public List<DistrictItemDTO> getDistrictItemList(Long districtId) {
        // Served from the cached item map, so each item already carries its name path.
        Map<String, DistrictItemDTO> itemMap = self.getAllDistrictItemMap(districtId);
        return new ArrayList<>(itemMap.values());
    }

    @Override
    public Map<String, List<DistrictItemDTO>> getDistrictItemsGroup(Long districtId, Long pid, String keyword, Boolean withChildren) {
        // Groups the direct results of getDistrictItem by the first letter of the stored pinyin.
        // The TreeMap keeps the groups in letter order, and an empty pinyin goes under the
        // empty-string key.
        List<DistrictItemDTO> items = getDistrictItem(districtId, pid, null, keyword, withChildren, null);
        Map<String, List<DistrictItemDTO>> pinyinGroups = new TreeMap<>();
        for (DistrictItemDTO item : items) {
            String pinyin = item.getPinYinName().length() > 0 ? item.getPinYinName().substring(0, 1) : "";
            if (!pinyinGroups.containsKey(pinyin)) {
                pinyinGroups.put(pinyin, new ArrayList<>());
            }
            pinyinGroups.get(pinyin).add(item);
        }
        return pinyinGroups;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = "DistrictCache", allEntries = true)
    public void importDistrictItems(DistrictItemImportDTO importDTO) {

        short importLevel = importDTO.getLevelIndex();
        Long districtId = importDTO.getDistrictId();

        boolean import2Root = false;

        Map<String, DmDistrictItem> pItems = new HashMap<>(0);
        List<DmDistrictLevel> levelList = districtLevelDao.selectByDistrictId(districtId);
        DmDistrictLevel districtLevel = ListUtil.find(levelList, l -> l.getIndex().equals(importLevel));
        // The scheme needs levels, and the import index must match one of them.
        if (levelList.size() == 0 || districtLevel == null) {
            throw new RuntimeException("无可导入级别！");
        }
        // Importing into the level at list position 0 means the rows are roots and need no
        // parent-code field.
        if (importLevel == levelList.get(0).getIndex().shortValue()) {
            import2Root = true;
        }

        Long firstItemId = null;
        List<DmDistrictItem> allItems = dmDistrictItemDao.selectByDistrictId(districtId, null);
        // In one pass over the existing items: an item whose next level is the import level
        // becomes a candidate parent, keyed by its code. Any item at or below the import level is
        // deleted so the import replaces it.
        allItems.forEach(item -> {
            if (importLevel == getChildLevel(item.getLevelIndex(), levelList).getIndex().shortValue()) {
                pItems.put(item.getCode(), item);
            }
            if (item.getLevelIndex().shortValue() >= importLevel) {
                dmDistrictItemDao.deleteByPrimaryKey(item.getId());
            }
        });

        // Below the first level the import needs at least one parent item, otherwise every row
        // would be skipped.
        if (!import2Root && pItems.size() == 0) {
            throw new RuntimeException("未检索到存在的父级别单元！");
        }

        String nameFldName = importDTO.getNameField();
        String codeFldName = importDTO.getCodeField();
        String pCodeFldName = importDTO.getPCodeField();

        List<String> fields = new ArrayList<>();
        // Field names are lowercased and quoted for the SQL. Rows are later read with lowercased
        // keys to match.
        fields.add(quoteIdentifier(nameFldName));
        fields.add(quoteIdentifier(codeFldName));
        if (!import2Root) {
            fields.add(quoteIdentifier(pCodeFldName));
        }

        DatasetNameInfo disDatasetNameInfo = DatasetUtil.getDatasetNameInfo(importDTO.getDatasetId());
        DatabaseDTO disDataSourceDTO = geoDatabaseService.getDatabaseDetail(disDatasetNameInfo.getDsKey());
        IFeatureWorkspace disWorkspace = GeoDatabaseUtil.openGeoDatabase(disDataSourceDTO);

        List<Map<String, Object>> dataList = null;
        try {
            IFeatureClass districtLayer = disWorkspace.openFeatureClass(disDatasetNameInfo.getName());
            if (districtLayer == null) {
                throw new RuntimeException("行政区图层打开失败");
            }

            // PostGIS query: st_PointOnSurface gives a point inside each shape as f_x and f_y, and
            // box2d gives its bounding box. {1} appears twice, so the shape column fills both
            // places.
            String sql = MessageFormat.format("select {0},st_x(st_PointOnSurface({1})) as f_x,st_y(st_PointOnSurface({1})) as f_y,box2d({1}) as box from {2}"
                    , String.join(",", fields), districtLayer.getShapeFieldName(), districtLayer.getFullName());

            dataList = disWorkspace.queryList(sql);
            if (dataList.size() == 0) {
                throw new RuntimeException("未查询到关联数据！");
            }
        } finally {
            disWorkspace.close();
        }

        List<String> codeList = new ArrayList<>();
        for (Map<String, Object> data : dataList) {
            String name = data.get(nameFldName.toLowerCase()) == null ? "" : data.get(nameFldName.toLowerCase()).toString();
            String code = data.get(codeFldName.toLowerCase()) == null ? "" : data.get(codeFldName.toLowerCase()).toString();
            DmDistrictItem pDistrictItem = null;
            // A row is skipped if its name or code is blank, if its parent code matches no
            // candidate parent, or if its code was already imported in this run.
            if(!StringUtil.isEmptyOrWhiteSpace(name)  && !StringUtil.isEmptyOrWhiteSpace(code)){
                if (!import2Root) {
                    String pCode = data.get(pCodeFldName.toLowerCase()) == null ? "" : data.get(pCodeFldName.toLowerCase()).toString();
                    if (!pItems.containsKey(pCode)) {
                        continue;
                    }
                    pDistrictItem = pItems.get(pCode);
                }

                if(codeList.contains(code)){
                   continue;
                }

                Double centerX = data.get("f_x") == null ? null : Double.valueOf(data.get("f_x").toString());
                Double centerY = data.get("f_y") == null ? null : Double.valueOf(data.get("f_y").toString());

                Object box = data.get("box");
                Double xmin = null, ymin = null, xmax = null, ymax = null;
                if (box != null) {
                    // box2d text has the form "BOX(xmin ymin,xmax ymax)". Dropping the first four
                    // characters and the closing bracket, then splitting, parses it. For example,
                    // "BOX(1 2,3 4)" gives xmin 1, ymin 2, xmax 3, ymax 4.
                    String[] boxExtent = box.toString().substring(4, box.toString().length() - 1).split(",");
                    String[] minValues = boxExtent[0].split(" ");
                    String[] maxValues = boxExtent[1].split(" ");
                    xmin = Double.parseDouble(minValues[0]);
                    ymin = Double.parseDouble(minValues[1]);
                    xmax = Double.parseDouble(maxValues[0]);
                    ymax = Double.parseDouble(maxValues[1]);
                }

                DmDistrictItem disItem = new DmDistrictItem();
                disItem.setName(name);
                // The upper-case pinyin of the name is stored in ext, and transferToItemDto
                // exposes it as pinYinName.
                String pinYinName = PinyinUtil.convertToPinYin(name).toUpperCase(Locale.ROOT);
                disItem.setExt(pinYinName);
                disItem.setCode(code);
                disItem.setDistrictId(districtId);
                disItem.setLevelIndex(importLevel);
                // Root rows get parent id -1, the same key used for roots in getDistrictItem.
                disItem.setPid(pDistrictItem == null ? -1 : pDistrictItem.getId());
                disItem.setCenterX(centerX);
                disItem.setCenterY(centerY);
                disItem.setXmin(xmin);
                disItem.setYmin(ymin);
                disItem.setXmax(xmax);
                disItem.setYmax(ymax);
                dmDistrictItemDao.insert(disItem);
                if (firstItemId == null) {
                    firstItemId = disItem.getId();
                }
                codeList.add(code);
            }
        }

        //添加源数据信息到导入目标层级
        districtLevel.setDatasetId(importDTO.getDatasetId());
        districtLevel.setCodeFldName(importDTO.getCodeField());
        districtLevel.setNameFldName(importDTO.getNameField());
        districtLevelDao.updateByPrimaryKey(districtLevel);

        // When the scheme has no usable default item, the first inserted item becomes the default.
        // getDefaultDistrictItem applies the current user's region restriction here too.
        if (getDefaultDistrictItem(districtId) == null && firstItemId != null) {
            setDefaultDistrictItem(districtId, firstItemId);
        }
    }

    @Override
    public DistrictItemDTO getDistrictItemDetail(Long id) {
        DmDistrictItem item = dmDistrictItemDao.selectByPrimaryKey(id);
        Assert.notNull(item, "区域单元不存在！");
        int minLevel = -1;
        List<String> userXzqdms = getUserXzqdm();
        if (userXzqdms != null) {
            List<DmDistrictItem> userDistrictItems = dmDistrictItemDao.selectByCodes(item.getDistrictId(), userXzqdms);
            if (userDistrictItems.size() == 0) {
                log.error("用户行政区代码不存在：" + String.join(",", userXzqdms));
            } else {
                minLevel = userDistrictItems.stream().min(Comparator.comparing(DmDistrictItem::getLevelIndex)).get().getLevelIndex();
            }
        }

        return transferToItemDetail(item, minLevel);
    }

    @Override
    public DistrictItemDTO getDistrictItemDetail(Long districtId, String itemCode) {
        return getDistrictItemDetail(districtId, null, itemCode);
    }

    @Override
    public DistrictItemDTO getDistrictItemDetail(Long districtId, Integer level, String itemCode) {
        if (null == districtId) {
            List<DmDistrict> list = dmDistrictDao.queryDefault();
            if (list == null || list.size() == 0) {
                throw new RuntimeException("未配置默认政区方案");
            }
            districtId = list.get(0).getId();
        }
        List<DmDistrictItem> items = dmDistrictItemDao.selectByCode(districtId, level, itemCode);
        DmDistrictItem item = items.size() > 0 ? items.get(0) : null;
        Assert.notNull(item, "区域单元" + itemCode + "不存在");

        int minLevel = -1;
        List<String> userXzqdms = getUserXzqdm();
        if (userXzqdms != null) {
            List<DmDistrictItem> userDistrictItems = dmDistrictItemDao.selectByCodes(item.getDistrictId(), userXzqdms);
            if (userDistrictItems.size() == 0) {
                log.error("用户行政区代码不存在：" + String.join(",", userXzqdms));
            } else {
                minLevel = userDistrictItems.stream().min(Comparator.comparing(DmDistrictItem::getLevelIndex)).get().getLevelIndex();
            }
        }

        return transferToItemDetail(item, minLevel);
    }

    @Override
    public IGeometry getDistrictItemGeometry(Long itemId) {
        DmDistrictItem item = dmDistrictItemDao.selectByPrimaryKey(itemId);
        Assert.notNull(item, "区域单元不存在！");
        DmDistrictLevel districtLevel = districtLevelDao.selectByPrimaryKey(item.getDistrictId(), item.getLevelIndex());
        Assert.notNull(districtLevel, "区域层级不存在！");

        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(districtLevel.getDatasetId());
        DatabaseDTO dataSourceDTO = geoDatabaseService.getDatabaseDetail(datasetNameInfo.getDsKey());
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(workspace, "数据源连接失败！");

        IFeatureCursor cursor = null;
        try {
            IFeatureClass featureClass = workspace.openFeatureClass(datasetNameInfo.getName());
            Assert.notNull(featureClass, "区域层级数据源配置有误！");

            IQueryFilter filter = new QueryFilter();
            // 单引号转义，防止编码值破坏查询条件
            String escapedCode = item.getCode() == null ? null : item.getCode().replace("'", "''");
            filter.setWhereClause(String.format("%s='%s'", districtLevel.getCodeFldName(), escapedCode));
            // Only the shape field of at most one feature is fetched.
            filter.setLimit(1);
            filter.setSubFields(featureClass.getShapeFieldName());
            cursor = featureClass.searchFeature(filter);
            IFeature feature = cursor.nextFeature();
            if (feature != null) {
                IGeometry geometry = feature.getGeometry();
                if(geometry != null){
                    // The geometry is cloned before the feature is released and the clone is
                    // returned; a feature without geometry yields null.
                    geometry = geometry.clone();
                }
                feature.release();
                return geometry;
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.release();
            }
            workspace.close();
        }
    }

    @Override
    public List<DistrictItemDTO> queryDistrictItem(Long districtId, Short level, String geometry) {
        if (null == districtId) {
            List<DmDistrict> list = dmDistrictDao.queryDefault();
            if (list == null || list.size() == 0) {
                throw new RuntimeException("未配置默认政区方案");
            }
            districtId = list.get(0).getId();
        }

        DmDistrictLevel districtLevel = districtLevelDao.selectByPrimaryKey(districtId, level);
        Assert.notNull(districtLevel, "区域层级不存在！");
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(districtLevel.getDatasetId());
        DatabaseDTO dataSourceDTO = geoDatabaseService.getDatabaseDetail(datasetNameInfo.getDsKey());
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(workspace, "数据源连接失败！");

        IFeatureCursor cursor = null;
        try {
            IFeatureClass featureClass = workspace.openFeatureClass(datasetNameInfo.getName());
            Assert.notNull(featureClass, "区域层级数据源配置有误！");
            List<String> itemCodeList = new ArrayList<>();
            SpatialQueryFilter filter = new SpatialQueryFilter();
            filter.setSpatialRel(SpatialRelationType.Intersects);
            filter.setGeometry(GeometryFunc.createGeometry(geometry));
            filter.setSubFields(districtLevel.getCodeFldName());
            filter.setLimit(100);
            cursor = featureClass.searchFeature(filter);
            IFeature feature = cursor.nextFeature();
            while (feature != null) {
                Object code = feature.getValue(districtLevel.getCodeFldName());
                if (code != null) {
                    itemCodeList.add(code.toString());
                }
                feature.release();
                feature = cursor.nextFeature();
            }

            // No intersecting feature with a code gives an empty list, and the DAO is not queried.
            if (itemCodeList.size() == 0) {
                return new ArrayList<>();
            }
            return ListUtil.convertAll(dmDistrictItemDao.selectByCodes(districtId, itemCodeList),this::transferToItemDto);
        } finally {
            if (cursor != null) {
                cursor.release();
            }
            workspace.close();
        }
    }

    private boolean districtCodeNotExist(String code) {
        return dmDistrictDao.queryByCode(code).size() == 0;
    }

    /**
     * Wraps a lowercased name in double quotes and doubles any quote inside it. For example, Name
     * becomes "name", and a"b becomes "a""b".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.toLowerCase(Locale.ROOT).replace("\"", "\"\"") + "\"";
    }

    private short getNextDistrictLevel(Long districtId) {
        // The DAO returns null when the scheme has no levels, so numbering then starts at 1.
        Short index = districtLevelDao.queryMaxIndex(districtId);
        if (index == null) {
            index = 0;
        }
        return (short) (index + 1);
    }

    /**
     * Ancestors come back nearest first and are reversed to run from root to parent. Each ancestor
     * gets the path up to itself, and the item gets the full path. For example, parents A then B
     * give item C the path "A/B/C", with A holding "A" and B holding "A/B".
     */
    private DistrictItemDTO transferToItemDetail(DmDistrictItem item, int minLevel) {
        DistrictItemDTO dto = transferToItemDto(item);
        //获取上级
        List<DistrictItemDTO> parentList = getItemParent(dto, minLevel);
        Collections.reverse(parentList);
        dto.setParent(parentList);
        StringBuilder namePaths = new StringBuilder();
        for (DistrictItemDTO parentItem : parentList) {
            parentItem.setNamePaths(namePaths + parentItem.getName());
            namePaths.append(parentItem.getName()).append("/");
        }

        namePaths.append(item.getName());
        dto.setNamePaths(namePaths.toString());
        return dto;
    }

    /**
     * Copies entity fields into the DTO, maps ext to pinYinName, and gathers the four bound values
     * into an ExtentDTO.
     */
    private DistrictItemDTO transferToItemDto(DmDistrictItem item) {
        DistrictItemDTO dto = new DistrictItemDTO();
        BeanUtils.copyProperties(item, dto);
        dto.setPinYinName(item.getExt());

        ExtentDTO extentDTO = new ExtentDTO();
        extentDTO.setXmin(item.getXmin());
        extentDTO.setYmin(item.getYmin());
        extentDTO.setXmax(item.getXmax());
        extentDTO.setYmax(item.getYmax());
        dto.setExtent(extentDTO);

        return dto;
    }

    private DistrictItemDTO sortByCode(DistrictItemDTO districtItem) {
        // Sorts the child list in place by code; an item without children is returned unchanged.
        List<DistrictItemDTO> districtItems = districtItem.getChildren();
        if (districtItems != null) {
            districtItems.sort(Comparator.comparing(DistrictItemDTO::getCode));
            districtItem.setChildren(districtItems);
        }
        return districtItem;
    }

    private boolean itemLevelExist(Long districtId, Short level) {
        return dmDistrictItemDao.selectByLevelIndex(districtId, level).size() > 0;
    }

    /**
     * Returns the level that follows the given index in list order. If the given level is last, a
     * placeholder holding the next free index is returned, so no real level matches it. If the
     * index is not in the list, indexOf gives -1 and the first level is returned.
     */
    private DmDistrictLevel getChildLevel(Short level, List<DmDistrictLevel> levelList) {
        DmDistrictLevel fatherLevel = ListUtil.find(levelList, l -> l.getIndex().equals(level));
        int listIndex = levelList.indexOf(fatherLevel);
        if (listIndex < levelList.size() - 1) {
            return levelList.get(listIndex + 1);
        }

        DmDistrictLevel notExistLevel = new DmDistrictLevel();
        notExistLevel.setIndex(getNextDistrictLevel(fatherLevel.getDistrictId()));
        return notExistLevel;
    }

    /**
     * Builds the subtree of pId recursively, sorting each level of children by code. It writes
     * children onto the DTOs held in the map.
     */
    private List<DistrictItemDTO> getItemChildren(Map<String, List<DistrictItemDTO>> childrenMap, Long pId) {
        List<DistrictItemDTO> result = new ArrayList<>();
        List<DistrictItemDTO> children = childrenMap.get(String.valueOf(pId));
        if (children == null) {
            return result;
        }
        for (DistrictItemDTO dto : children) {
            dto.setChildren(getItemChildren(childrenMap, dto.getId()));
            result.add(dto);
        }
        result.sort(Comparator.comparing(DistrictItemDTO::getCode));
        return result;
    }

    /**
     * 递归获取所有子项
     *
     * @param pid
     * @param childrenMap
     * @param allChildrenMap
     */
    private void getChildrenMap(Long pid, Map<String, List<DistrictItemDTO>> childrenMap, Map<String, List<DistrictItemDTO>> allChildrenMap) {
        // Copies the child list of pid and then of each descendant from the full map into the
        // reduced map. Afterwards the reduced map holds the entire subtree below pid.
        List<DistrictItemDTO> children = allChildrenMap.get(String.valueOf(pid));
        if (children != null) {
            List<DistrictItemDTO> newChildren = new ArrayList<>(children);
            childrenMap.put(String.valueOf(pid), newChildren);
            for (DistrictItemDTO subItem : newChildren) {
                getChildrenMap(subItem.getId(), childrenMap, allChildrenMap);
            }
        }
    }

    /**
     * Depth-first search below pId: an item matches when its name contains the keyword or its code
     * starts with it. Each match is followed by the matches in its own subtree. Descendants are
     * searched even when their parent does not match.
     */
    private List<DistrictItemDTO> getAllSubItems(Long pId, String keyword, Map<String, List<DistrictItemDTO>> childrenMap) {
        List<DistrictItemDTO> result = new ArrayList<>();
        List<DistrictItemDTO> children = childrenMap.get(String.valueOf(pId));
        if (children == null) {
            return result;
        }

        for (DistrictItemDTO item : children) {
            if ((keyword != null && !keyword.isEmpty()) && (item.getName().contains(keyword) || item.getCode().startsWith(keyword))) {
                result.add(item);
            }
            result.addAll(getAllSubItems(item.getId(), keyword, childrenMap));
        }

        return result;
    }

    /**
     * Walks up parent ids through the DAO, nearest first, for at most 15 steps. It stops at a
     * non-positive pid or a missing row. When an ancestor's level index is below minLevel it
     * returns right away, without that ancestor or any above it.
     */
    private List<DistrictItemDTO> getItemParent(DistrictItemDTO itemDTO, int minLevel) {
        List<DistrictItemDTO> result = new ArrayList<>();


        long pid = itemDTO.getPid();
        int index = 0;
        while (pid > 0 && index < 15) {
            DmDistrictItem pItem = dmDistrictItemDao.selectByPrimaryKey(pid);
            if (pItem != null) {
                if (pItem.getLevelIndex().shortValue() < minLevel) {
                    return result;
                }
                pid = pItem.getPid();
                result.add(transferToItemDto(pItem));
            } else {
                pid = -1;
            }
            index++;
        }
        return result;
    }

    private String getItemNamePaths(DistrictItemDTO itemDTO, Map<String, DistrictItemDTO> itemMap) {
        // When the parent already has a path, one lookup suffices. Items after their parent in map
        // order reuse its path; otherwise up to 15 ancestors are walked, and the names are
        // reversed and joined with "/".
        DistrictItemDTO pItem = itemMap.get(String.valueOf(itemDTO.getPid()));
        if (pItem != null && StringUtil.isNotEmpty(pItem.getNamePaths())) {
            return pItem.getNamePaths() + "/" + itemDTO.getName();
        }

        List<String> parentNames = new ArrayList<>();
        int index = 0;
        while (pItem != null && index < 15) {
            parentNames.add(pItem.getName());
            pItem = itemMap.get(String.valueOf(pItem.getPid()));
            index++;
        }
        Collections.reverse(parentNames);
        parentNames.add(itemDTO.getName());
        return String.join("/", parentNames);
    }

    /**
     * Copies the level into a DTO and lowercases the code and name field names. It also parses the
     * stored render JSON into a DatasetRenderDTO when present.
     */
    private DistrictLevelDTO convertDistrictLevel(DmDistrictLevel level) {
        DistrictLevelDTO dto = new DistrictLevelDTO();
        BeanUtils.copyProperties(level, dto);
        if (StringUtil.isNotEmpty(dto.getCodeFldName())) {
            dto.setCodeFldName(dto.getCodeFldName().toLowerCase(Locale.ROOT));
        }
        if (StringUtil.isNotEmpty(dto.getNameFldName())) {
            dto.setNameFldName(dto.getNameFldName().toLowerCase(Locale.ROOT));
        }
        if (StringUtil.isNotEmpty(level.getDatasetRender())) {
            dto.setRender(JSON.parseObject(level.getDatasetRender(), DatasetRenderDTO.class));
        }
        return dto;
    }


    /**
     * @return 获取登录用户行政区划代码
     */
    private List<String> getUserXzqdm() {
        // Returns the user's comma-separated region codes as a list, or null for no restriction.
        // Null is returned when the feature is off, the user has no code, the user is a tenant
        // admin, or one of the user's comma-separated roles equals the configured admin role id.
        if (userRightProperties.getXzqhEnable()) {
            LoginUserInfo loginUserInfo = ThreadLocalUtil.getCurrentUser();
            // The user is taken from the thread-local first and otherwise from the current HTTP
            // request. Outside a request, currentRequestAttributes throws.
            if (loginUserInfo == null) {
                ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
                HttpServletRequest request = servletRequestAttributes.getRequest();
                loginUserInfo = loginUserService.getUserInfo(request);
                Assert.notNull(loginUserInfo, "未获取到登录用户");
            }
            String xzqdm = loginUserInfo.getXzqdm();
            if (StringUtil.isEmptyOrWhiteSpace(xzqdm)) {
                return null;
            }
            if (Boolean.TRUE.equals(loginUserInfo.getTenantAdmin())) {
                return null;
            }
            if (userRightProperties.getAdminRoleId() != null && loginUserInfo.getRoleId() != null) {
                if (Arrays.asList(loginUserInfo.getRoleId().split(",")).contains(userRightProperties.getAdminRoleId())) {
                    return null;
                }
            }

            return Arrays.asList(xzqdm.split(","));
        }
        return null;
    }
}
