/*
 * Manages a four-level tree of base map configuration held as rows of one table: schemes at the
 * root with an empty parent id, map categories under a scheme, groups under a category, and
 * services under a group, each tied to its scheme by schemeId. Reads load all rows of a scheme in
 * one query, bucket them by parent id and walk the buckets to build nested DTOs. Inserts check the
 * parent's type (schemes check their code instead) and sibling name uniqueness, then append at max
 * order plus one. A built-in scheme is created lazily on first read and cannot be renamed or
 * deleted.
 */
package com.garralin.adf.dms.config.service.impl;

import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dao.CmBaseLayerMapDao;
import com.garralin.adf.dms.config.dto.baselayermap.BaseMapCategoryDTO;
import com.garralin.adf.dms.config.dto.baselayermap.BaseMapGroupDTO;
import com.garralin.adf.dms.config.dto.baselayermap.BaseMapSchemeDTO;
import com.garralin.adf.dms.config.dto.baselayermap.BaseMapServiceDTO;
import com.garralin.adf.dms.config.dto.baselayermap.BaseMapType;
import com.garralin.adf.dms.config.entity.CmBaseLayerMap;
import com.garralin.adf.dms.config.service.BaseLayerMapService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * The class-level transaction uses rollbackFor Exception, so a RuntimeException thrown by a check
 * below, or a checked exception, rolls back rows already written in the same call, such as the
 * reassignment and renumbering in updateOrder.
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class BaseLayerMapServiceImpl implements BaseLayerMapService {
    private static final Logger log = LoggerFactory.getLogger(BaseLayerMapServiceImpl.class);

    /**
     * Single DAO over the table holding every node kind; the methods tell kinds apart by the type
     * column, not by separate tables.
     */
    @Resource
    private CmBaseLayerMapDao cmBaseLayerMapDao;

    /**
     * Id and code of the built-in scheme: getDefaultScheme inserts a row with this value as both
     * id and code, saveBaseMapScheme refuses to update it and delete refuses to remove it.
     */
    private static final String DEFAULT_SCHEME= "web_system";

    @Override
    public List<BaseMapSchemeDTO> listScheme(){
        // Reads every scheme row; hasDefault records whether the built-in one was among them,
        // since on a fresh table it may not exist yet.
        List<CmBaseLayerMap> cmBaseMaps = cmBaseLayerMapDao.selectByTypes(Collections.singletonList(BaseMapType.MapScheme.getValue()));
        boolean hasDefault = false;
        List<BaseMapSchemeDTO> list = new ArrayList<>();
        for(CmBaseLayerMap cmBaseMap:cmBaseMaps){
            if(cmBaseMap.getId().equals(DEFAULT_SCHEME))hasDefault=true;
            BaseMapSchemeDTO dto = new BaseMapSchemeDTO();
            dto.setId(cmBaseMap.getId());
            dto.setName(cmBaseMap.getName());
            dto.setCode(cmBaseMap.getCode());
            list.add(dto);
        }
        // When the built-in scheme was not returned, getDefaultScheme fetches or creates it and it
        // is inserted at index 0, ahead of the queried schemes.
        if(!hasDefault){
            CmBaseLayerMap defaultScheme = getDefaultScheme();
            if(defaultScheme != null){
                BaseMapSchemeDTO defaultDTO = new BaseMapSchemeDTO();
                defaultDTO.setId(defaultScheme.getId());
                defaultDTO.setName(defaultScheme.getName());
                defaultDTO.setCode(defaultScheme.getCode());
                list.add(0, defaultDTO);
            }
        }
        return list;
    }

    @Override
    public BaseMapSchemeDTO getBaseMapScheme(String schemeId,String schemeCode,Boolean onlyEnabled) {
        CmBaseLayerMap cmBaseMapScheme = null;
        // Lookup precedence: both keys empty selects the built-in scheme, creating it if absent; a
        // non-empty id wins over the code; a code match takes the first row selectByCode returns.
        if(StringUtil.isEmpty(schemeId) && StringUtil.isEmpty(schemeCode)){
            cmBaseMapScheme = getDefaultScheme();
        }
        else if(StringUtil.isNotEmpty(schemeId)){
            cmBaseMapScheme = cmBaseLayerMapDao.selectByPrimaryKey(schemeId);
        }
        else{
            if(StringUtil.isNotEmpty(schemeCode)){
                List<CmBaseLayerMap> list = cmBaseLayerMapDao.selectByCode(schemeCode,BaseMapType.MapScheme.getValue());
                if(list.size() > 0) cmBaseMapScheme = list.get(0);
            }
        }

        if(cmBaseMapScheme == null) return null;
        // An id that points at a category, group or service row yields null rather than a partial
        // tree.
        if(BaseMapType.MapScheme.getValue() != cmBaseMapScheme.getType().intValue())return null;

        BaseMapSchemeDTO mapSchemeDTO = new BaseMapSchemeDTO();
        mapSchemeDTO.setId(cmBaseMapScheme.getId());
        mapSchemeDTO.setName(cmBaseMapScheme.getName());
        mapSchemeDTO.setCode(cmBaseMapScheme.getCode());
        mapSchemeDTO.setExtension(cmBaseMapScheme.getExtension());
        mapSchemeDTO.setBaseMaps(new ArrayList<>());

        //获取底图方案下的所有子节点
        List<CmBaseLayerMap> cmBaseMaps = cmBaseLayerMapDao.selectBySchemeId(mapSchemeDTO.getId());
        //按pid分组，方便查找父节点下所有的子节点
        Map<String,List<CmBaseLayerMap>> cmBaseMapGroups = cmBaseMaps.stream().collect(Collectors.groupingBy(m -> m.getPid()==null?"":m.getPid()));
        // Categories are the rows whose parent id equals the scheme id; a scheme without any
        // returns here with an empty baseMaps list, not null.
        List<CmBaseLayerMap> mapCategories = cmBaseMapGroups.get(mapSchemeDTO.getId());
        if(mapCategories == null)return mapSchemeDTO;
        for(CmBaseLayerMap cmBaseMapCategory:mapCategories){
            //跳过未启用的
            if(Boolean.TRUE.equals(onlyEnabled) && !cmBaseMapCategory.getEnable())continue;
            // onlyEnabled filters categories only; groups and services under a kept category are
            // included whatever their enable flag.
            BaseMapCategoryDTO mapCategoryDTO = buildBaseMapCategory(cmBaseMapCategory, cmBaseMapGroups);
            mapSchemeDTO.getBaseMaps().add(mapCategoryDTO);
        }
        return mapSchemeDTO;
    }

    @Override
    public BaseMapCategoryDTO getBaseMapCategory(String id) {
        // Rebuilds one category subtree by loading its whole scheme and bucketing by parent id the
        // same way getBaseMapScheme does, so both return category DTOs of the same shape.
        CmBaseLayerMap cmBaseMapCategory = cmBaseLayerMapDao.selectByPrimaryKey(id);
        if(cmBaseMapCategory == null)return null;
        List<CmBaseLayerMap> cmBaseMaps = cmBaseLayerMapDao.selectBySchemeId(cmBaseMapCategory.getSchemeId());
        Map<String,List<CmBaseLayerMap>> cmBaseMapGroups = cmBaseMaps.stream().collect(Collectors.groupingBy(m -> m.getPid()==null?"":m.getPid()));
        return buildBaseMapCategory(cmBaseMapCategory, cmBaseMapGroups);
    }

    /**
     * Builds a category DTO from pre-grouped rows: the category id keys its groups and each group
     * id keys its services, so exactly two levels are read and no further query is made. Nothing
     * is filtered by enable here. Example: buckets {cat1:[g1], g1:[s1,s2]} give cat1 with one
     * group holding s1 and s2.
     */
    private BaseMapCategoryDTO buildBaseMapCategory(CmBaseLayerMap cmBaseMapCategory,Map<String,List<CmBaseLayerMap>> cmBaseMapGroups){
        BaseMapCategoryDTO mapCategoryDTO = new BaseMapCategoryDTO();
        BeanUtils.copyProperties(cmBaseMapCategory,mapCategoryDTO);
        // The stored picture column is exposed under the DTO's pictureBase64 name;
        // saveBaseMapCategory writes it back the other way.
        mapCategoryDTO.setPictureBase64(cmBaseMapCategory.getPicture());
        mapCategoryDTO.setGroups(new ArrayList<>());
        List<CmBaseLayerMap> mapGroups = cmBaseMapGroups.get(cmBaseMapCategory.getId());
        if(mapGroups == null) return mapCategoryDTO;
        for(CmBaseLayerMap cmBaseMapGroup:mapGroups){
            BaseMapGroupDTO mapGroupDTO = new BaseMapGroupDTO();
            BeanUtils.copyProperties(cmBaseMapGroup,mapGroupDTO);
            mapGroupDTO.setServices(new ArrayList<>());
            // The group is attached before its services are looked up, so a group with no service
            // rows still appears, with an empty services list.
            mapCategoryDTO.getGroups().add(mapGroupDTO);

            List<CmBaseLayerMap> mapServices = cmBaseMapGroups.get(cmBaseMapGroup.getId());
            if(mapServices == null) continue;
            for(CmBaseLayerMap cmBaseMapService:mapServices){
                BaseMapServiceDTO mapServiceDTO = new BaseMapServiceDTO();
                BeanUtils.copyProperties(cmBaseMapService,mapServiceDTO);
                // Each service's groupId comes from the enclosing group DTO, the same value
                // saveBaseMapService reads as the parent on insert.
                mapServiceDTO.setGroupId(mapGroupDTO.getId());
                mapGroupDTO.getServices().add(mapServiceDTO);
            }
        }
        return mapCategoryDTO;
    }

    @Override
    public String saveBaseMapScheme(BaseMapSchemeDTO schemeDTO) {
        // An empty id means insert; otherwise the call updates an existing row.
        if(StringUtil.isEmpty(schemeDTO.getId())){
            // Scheme codes must be unique among scheme rows, and names unique among root rows,
            // which checkNameRepeat looks up with the empty parent id.
            if(cmBaseLayerMapDao.selectByCode(schemeDTO.getCode(),BaseMapType.MapScheme.getValue()).size() > 0){
                throw new RuntimeException("编码重复");
            }
            if(!checkNameRepeat(null,"",schemeDTO.getName())){
                throw new RuntimeException(String.format("名称[%s]已存在",schemeDTO.getName()));
            }
            // New schemes go after all root rows: a max order of 4 gives 5, and no rows (null max)
            // gives 1.
            Integer order = cmBaseLayerMapDao.queryMaxOrder("");
            order = (order==null?0:order) + 1;
            CmBaseLayerMap cmBaseMapScheme = new CmBaseLayerMap();
            // Ids are random UUIDs with hyphens removed, giving 32 hex characters; every node kind
            // below uses the same form.
            cmBaseMapScheme.setId(UUID.randomUUID().toString().replace("-",""));
            cmBaseMapScheme.setPid("");
            cmBaseMapScheme.setName(schemeDTO.getName());
            cmBaseMapScheme.setCode(schemeDTO.getCode());
            cmBaseMapScheme.setType(BaseMapType.MapScheme.getValue());
            cmBaseMapScheme.setOrder(order);
            cmBaseLayerMapDao.insertSelective(cmBaseMapScheme);
            return cmBaseMapScheme.getId();
        }
        else{
            // Only a scheme's name is updated; code, type and order in the DTO are ignored, and
            // the built-in scheme is rejected before any lookup.
            if(DEFAULT_SCHEME.equals(schemeDTO.getId())){
                throw new RuntimeException("默认方案不支持修改");
            }
            CmBaseLayerMap existMap = cmBaseLayerMapDao.selectByPrimaryKey(schemeDTO.getId());
            Assert.notNull(existMap,"底图方案不存在");
            // The duplicate check runs only when a non-null name differs from the stored one, and
            // it passes the row's own id so a match on itself counts as free.
            if(schemeDTO.getName() != null && !existMap.getName().equals(schemeDTO.getName())
                && !checkNameRepeat(existMap.getId(),"",schemeDTO.getName())){
                throw new RuntimeException(String.format("名称[%s]已存在",schemeDTO.getName()));
            }
            CmBaseLayerMap updateBaseMapScheme = new CmBaseLayerMap();
            updateBaseMapScheme.setId(existMap.getId());
            updateBaseMapScheme.setName(schemeDTO.getName());
            cmBaseLayerMapDao.updateByPrimaryKeySelective(updateBaseMapScheme);
            return existMap.getId();
        }
    }

    @Override
    public String saveBaseMapCategory(BaseMapCategoryDTO categoryDTO) {
        if(StringUtil.isEmpty(categoryDTO.getId())){
            // A new category must carry one of the types accepted by isMapCategory and hang
            // directly under a scheme row; both its parent id and its schemeId are set to that
            // scheme id.
            if(!isMapCategory(categoryDTO.getType()))throw new RuntimeException("底图类型不正确");
            CmBaseLayerMap cmBaseMapScheme = cmBaseLayerMapDao.selectByPrimaryKey(categoryDTO.getSchemeId());
            Assert.notNull(cmBaseMapScheme,"底图方案不存在");
            if(cmBaseMapScheme.getType() != BaseMapType.MapScheme.getValue())throw new RuntimeException("只能在方案下添加底图");
            if(!checkNameRepeat(null,categoryDTO.getSchemeId(),categoryDTO.getName())){
                throw new RuntimeException(String.format("名称[%s]已存在",categoryDTO.getName()));
            }
            Integer order = cmBaseLayerMapDao.queryMaxOrder(categoryDTO.getSchemeId());
            order = (order==null?0:order) + 1;
            CmBaseLayerMap cmBaseMap = new CmBaseLayerMap();
            cmBaseMap.setId(UUID.randomUUID().toString().replace("-",""));
            cmBaseMap.setPid(categoryDTO.getSchemeId());
            cmBaseMap.setSchemeId(categoryDTO.getSchemeId());
            cmBaseMap.setName(categoryDTO.getName());
            cmBaseMap.setType(categoryDTO.getType());
            cmBaseMap.setPicture(categoryDTO.getPictureBase64());
            cmBaseMap.setOrder(order);
            // New categories, groups and services all start enabled, set explicitly on insert.
            cmBaseMap.setEnable(true);
            cmBaseLayerMapDao.insertSelective(cmBaseMap);
            return cmBaseMap.getId();
        }
        else{
            // On update a null type is accepted as is, while a non-null one must still be a
            // category type.
            if(categoryDTO.getType() != null && !isMapCategory(categoryDTO.getType()))throw new RuntimeException("底图类型不正确");
            CmBaseLayerMap existMap = cmBaseLayerMapDao.selectByPrimaryKey(categoryDTO.getId());
            Assert.notNull(existMap,"底图不存在");
            if(categoryDTO.getName() != null && !existMap.getName().equals(categoryDTO.getName())
                && !checkNameRepeat(categoryDTO.getSchemeId(),existMap.getPid(),categoryDTO.getName())){
                throw new RuntimeException(String.format("名称[%s]已存在",categoryDTO.getName()));
            }
            // Only name, type, enable and picture are set on the update row besides the id;
            // parent, scheme and order are left unset.
            CmBaseLayerMap updateBaseMap = new CmBaseLayerMap();
            updateBaseMap.setId(categoryDTO.getId());
            updateBaseMap.setName(categoryDTO.getName());
            updateBaseMap.setType(categoryDTO.getType());
            updateBaseMap.setEnable(categoryDTO.getEnable());
            updateBaseMap.setPicture(categoryDTO.getPictureBase64());
            cmBaseLayerMapDao.updateByPrimaryKeySelective(updateBaseMap);
            return categoryDTO.getId();
        }
    }

    @Override
    public String saveBaseMapGroup(BaseMapGroupDTO groupDTO) {
        if(StringUtil.isEmpty(groupDTO.getId())){
            // A group's parent must be a category row, and the group copies that category's
            // schemeId so selectBySchemeId finds it when the tree is built.
            CmBaseLayerMap cmBaseMap = cmBaseLayerMapDao.selectByPrimaryKey(groupDTO.getBaseMapId());
            Assert.notNull(cmBaseMap,"底图不存在");
            if(!isMapCategory(cmBaseMap.getType()))throw new RuntimeException("只能在底图下添加分组");
            if(!checkNameRepeat(null,groupDTO.getBaseMapId(),groupDTO.getName())){
                throw new RuntimeException(String.format("名称[%s]已存在",groupDTO.getName()));
            }
            Integer order = cmBaseLayerMapDao.queryMaxOrder(groupDTO.getBaseMapId());
            order = (order==null?0:order) + 1;
            CmBaseLayerMap cmBaseMapGroup = new CmBaseLayerMap();
            cmBaseMapGroup.setId(UUID.randomUUID().toString().replace("-",""));
            cmBaseMapGroup.setPid(groupDTO.getBaseMapId());
            cmBaseMapGroup.setSchemeId(cmBaseMap.getSchemeId());
            cmBaseMapGroup.setName(groupDTO.getName());
            cmBaseMapGroup.setType(BaseMapType.MapGroup.getValue());
            cmBaseMapGroup.setOrder(order);
            cmBaseMapGroup.setEnable(true);
            cmBaseLayerMapDao.insertSelective(cmBaseMapGroup);
            return cmBaseMapGroup.getId();
        }
        else{
            CmBaseLayerMap existMap = cmBaseLayerMapDao.selectByPrimaryKey(groupDTO.getId());
            Assert.notNull(existMap,"分组不存在");
            // Only a group's name changes here; updateOrder also keeps groups under their current
            // parent, so groups never move.
            if(groupDTO.getName() != null && !existMap.getName().equals(groupDTO.getName())
                    && !checkNameRepeat(groupDTO.getId(),existMap.getPid(),groupDTO.getName())){
                throw new RuntimeException(String.format("名称[%s]已存在",groupDTO.getName()));
            }
            CmBaseLayerMap updateBaseMap = new CmBaseLayerMap();
            updateBaseMap.setId(groupDTO.getId());
            updateBaseMap.setName(groupDTO.getName());
            cmBaseLayerMapDao.updateByPrimaryKeySelective(updateBaseMap);
            return groupDTO.getId();
        }
    }

    @Override
    public String saveBaseMapService(BaseMapServiceDTO serviceDTO) {
        if(StringUtil.isEmpty(serviceDTO.getId())){
            CmBaseLayerMap cmBaseMapGroup = cmBaseLayerMapDao.selectByPrimaryKey(serviceDTO.getGroupId());
            Assert.notNull(cmBaseMapGroup,"分组不存在");
            // A service can only be added under a group row, and it inherits the group's schemeId,
            // which the tree builders rely on to load it.
            if(cmBaseMapGroup.getType() != BaseMapType.MapGroup.getValue())throw new RuntimeException("只能在分组下添加服务");
            if(!checkNameRepeat(null,serviceDTO.getGroupId(),serviceDTO.getName())){
                throw new RuntimeException(String.format("名称[%s]已存在",serviceDTO.getName()));
            }
            Integer order = cmBaseLayerMapDao.queryMaxOrder(serviceDTO.getGroupId());
            order = (order==null?0:order) + 1;
            CmBaseLayerMap cmBaseMap = new CmBaseLayerMap();
            // All matching DTO properties are copied first, then id, parent, scheme, order and
            // enable are overwritten, so any values the caller sent for those fields are
            // discarded.
            BeanUtils.copyProperties(serviceDTO,cmBaseMap);
            cmBaseMap.setId(UUID.randomUUID().toString().replace("-",""));
            cmBaseMap.setPid(serviceDTO.getGroupId());
            cmBaseMap.setSchemeId(cmBaseMapGroup.getSchemeId());
            cmBaseMap.setOrder(order);
            cmBaseMap.setEnable(true);
            // Missing 2D and 3D visibility flags default to true; an explicit false is kept.
            cmBaseMap.setVisible2d(serviceDTO.getVisible2d()==null?true:serviceDTO.getVisible2d());
            cmBaseMap.setVisible3d(serviceDTO.getVisible3d()==null?true:serviceDTO.getVisible3d());
            cmBaseLayerMapDao.insertSelective(cmBaseMap);
            return cmBaseMap.getId();
        }
        else{
            CmBaseLayerMap existMap = cmBaseLayerMapDao.selectByPrimaryKey(serviceDTO.getId());
            Assert.notNull(existMap,"服务不存在");
            if(serviceDTO.getName() != null && !existMap.getName().equals(serviceDTO.getName())
                    && !checkNameRepeat(serviceDTO.getId(),existMap.getPid(),serviceDTO.getName())){
                throw new RuntimeException(String.format("名称[%s]已存在",serviceDTO.getName()));
            }
            CmBaseLayerMap updateBaseMap = new CmBaseLayerMap();
            // After copying the DTO, parent, scheme and order are reset from the stored row, so an
            // update never moves or reorders a service; that goes through updateOrder.
            BeanUtils.copyProperties(serviceDTO,updateBaseMap);
            updateBaseMap.setPid(existMap.getPid());
            updateBaseMap.setSchemeId(existMap.getSchemeId());
            updateBaseMap.setOrder(existMap.getOrder());
            cmBaseLayerMapDao.updateByPrimaryKeySelective(updateBaseMap);
            return serviceDTO.getId();
        }
    }

    @Override
    public void delete(String id) {
        CmBaseLayerMap cmBaseMap = cmBaseLayerMapDao.selectByPrimaryKey(id);
        if(cmBaseMap == null) return;
        // Deletion cascades by kind: a scheme removes every row carrying its schemeId and then
        // itself, a category removes itself, its groups and their services, a group removes itself
        // and its services, and any other row is deleted alone. An unknown id is a no-op.
        if(BaseMapType.MapScheme.getValue() == cmBaseMap.getType().intValue()){
            if(DEFAULT_SCHEME.equals(id)) throw new RuntimeException("默认底图不能删除");
            //删除方案下所有节点
            cmBaseLayerMapDao.deleteBySchemeId(id);
            //删除方案
            cmBaseLayerMapDao.deleteByPrimaryKey(id);
        }
        else if(isMapCategory(cmBaseMap.getType())){
            List<String> ids = new ArrayList<>();
            ids.add(id);
            // Walks exactly two levels below the category with one selectByPid per group; ids are
            // gathered first and removed in a single deleteByIds call.
            List<CmBaseLayerMap> allGroups = cmBaseLayerMapDao.selectByPid(id);
            for(CmBaseLayerMap group:allGroups){
                ids.add(group.getId());
                ids.addAll(ListUtil.convertAll(cmBaseLayerMapDao.selectByPid(group.getId()), CmBaseLayerMap::getId));
            }
            cmBaseLayerMapDao.deleteByIds(ids);
        }
        else if(BaseMapType.MapGroup.getValue() == cmBaseMap.getType().intValue()){
            List<String> ids = new ArrayList<>();
            ids.add(id);
            ids.addAll(ListUtil.convertAll(cmBaseLayerMapDao.selectByPid(id), CmBaseLayerMap::getId));
            cmBaseLayerMapDao.deleteByIds(ids);
        }
        else{
            cmBaseLayerMapDao.deleteByPrimaryKey(id);
        }
    }

    @Override
    public void setDefault(String id, Boolean isDefault) {
        CmBaseLayerMap cmBaseMap = cmBaseLayerMapDao.selectByPrimaryKey(id);
        if(cmBaseMap == null) return;
        // Only group and category rows can be flagged default; schemes, services and unknown ids
        // return without change.
        if(BaseMapType.MapGroup.getValue() != cmBaseMap.getType()
                && !isMapCategory(cmBaseMap.getType()))return;
        if(Boolean.TRUE.equals(isDefault)){
            // cancelDefault is called with the row's parent id before this row is set, so whatever
            // it clears cannot undo the new flag.
            cmBaseLayerMapDao.cancelDefault(cmBaseMap.getPid());
            cmBaseLayerMapDao.setDefault(id, ConstantsValue.TRUE_VALUE);
        }
        else{
            cmBaseLayerMapDao.setDefault(id, ConstantsValue.FALSE_VALUE);
        }
    }

    @Override
    public void updateOrder(String id, String pid, Integer order) {
        CmBaseLayerMap cmBaseMap = cmBaseLayerMapDao.selectByPrimaryKey(id);
        if(cmBaseMap == null) return;
        // Schemes are not reordered. Categories and groups keep their current parent whatever pid
        // is passed; only a service may change parent, and only into a group row.
        if(BaseMapType.MapScheme.getValue() == cmBaseMap.getType().intValue())return;
        //底图和分组只在原父节点下调整顺序
        if(isMapCategory(cmBaseMap.getType())){
            pid = cmBaseMap.getPid();
        }
        else if(BaseMapType.MapGroup.getValue() == cmBaseMap.getType().intValue()){
            pid = cmBaseMap.getPid();
        }
        else{
            //如果是移动服务，如果是改变父节点，需要设置相关属性
            if(StringUtil.isEmpty(pid)) pid = cmBaseMap.getPid();
            // A service moving to a new parent is re-pointed first, taking the target group's
            // schemeId, before the siblings under that parent are read for renumbering.
            if(!StringUtil.equals(pid,cmBaseMap.getPid())){
                CmBaseLayerMap cmBaseMapGroup = cmBaseLayerMapDao.selectByPrimaryKey(pid);
                Assert.notNull(cmBaseMapGroup,"分组不存在");
                if(BaseMapType.MapGroup.getValue() != cmBaseMapGroup.getType().intValue()) throw new RuntimeException("只能移动到分组下");
                CmBaseLayerMap updateBaseMap = new CmBaseLayerMap();
                updateBaseMap.setId(id);
                updateBaseMap.setPid(pid);
                updateBaseMap.setSchemeId(cmBaseMapGroup.getSchemeId());
                cmBaseLayerMapDao.updateByPrimaryKeySelective(updateBaseMap);
            }
        }
        // Loads the target siblings, drops the moved row if present, then places it after the last
        // sibling whose order is at or below the requested one; the early break expects the list
        // ascending by order. A null order counts as 0, which puts the row first unless a sibling
        // has order 0 or less.
        List<CmBaseLayerMap> list = cmBaseLayerMapDao.selectByPid(pid);
        list.removeIf(f->StringUtil.equals(f.getId(), id));
        if(order==null)order = 0;
        int preIndex = -1;
        for(int i=0;i<list.size();i++){
            if(list.get(i).getOrder() <= order) {
                preIndex = i;
            }
            else if(list.get(i).getOrder() > order){
                break;
            }
        }
        list.add(preIndex+1, cmBaseMap);
        // Renumbers the final list from 1 and writes only rows whose order changed. Example:
        // siblings A=1, B=2, C=3 and row X moved with order 2 give A, B, X, C; C is written as 4,
        // and X as 3 unless it already held 3.
        for(int i=0;i<list.size();i++){
            CmBaseLayerMap map = list.get(i);
            if(map.getOrder() != (i+1)){
                CmBaseLayerMap updateBaseMap = new CmBaseLayerMap();
                updateBaseMap.setId(map.getId());
                updateBaseMap.setOrder(i+1);
                cmBaseLayerMapDao.updateByPrimaryKeySelective(updateBaseMap);
            }
        }
    }

    @Override
    public String getBaseMapExtentJson(String schemeId,String schemeCode){
        CmBaseLayerMap cmBaseMapScheme = null;
        // Same precedence as getBaseMapScheme, except the built-in scheme is read by key and not
        // created, and the row's type is not checked, so any row's extension can be returned. An
        // empty or whitespace-only extension yields null.
        if(StringUtil.isEmpty(schemeId) && StringUtil.isEmpty(schemeCode)){
            cmBaseMapScheme = cmBaseLayerMapDao.selectByPrimaryKey(DEFAULT_SCHEME);
        }
        else if(StringUtil.isNotEmpty(schemeId)){
            cmBaseMapScheme = cmBaseLayerMapDao.selectByPrimaryKey(schemeId);
        }
        else{
            if(StringUtil.isNotEmpty(schemeCode)){
                List<CmBaseLayerMap> list = cmBaseLayerMapDao.selectByCode(schemeCode,BaseMapType.MapScheme.getValue());
                if(list.size() > 0) cmBaseMapScheme = list.get(0);
            }
        }

        if(cmBaseMapScheme == null) return null;

        String extentJson = "";
        if(cmBaseMapScheme != null){
            extentJson = cmBaseMapScheme.getExtension();
        }
        if(StringUtil.isEmptyOrWhiteSpace(extentJson)) return null;
        return extentJson;
    }

    @Override
    public void updateBaseMapExtent(String schemeId,String extentJson) {
        // An empty scheme id targets the built-in scheme; a missing or non-scheme row is ignored
        // silently, and a null extent is stored as an empty string, which getBaseMapExtentJson
        // then reports as null.
        if(StringUtil.isEmpty(schemeId)) schemeId = DEFAULT_SCHEME;
        CmBaseLayerMap cmBaseMapScheme = cmBaseLayerMapDao.selectByPrimaryKey(schemeId);
        if(cmBaseMapScheme == null || BaseMapType.MapScheme.getValue() != cmBaseMapScheme.getType().intValue()) return;

        CmBaseLayerMap cmBaseMap = new CmBaseLayerMap();
        cmBaseMap.setId(schemeId);
        cmBaseMap.setExtension(extentJson==null?"":extentJson);
        cmBaseLayerMapDao.updateByPrimaryKeySelective(cmBaseMap);
    }

    //检测同级目录下是否重名
    private boolean checkNameRepeat(String id,String pid,String name){
        // Returns true when the name is free: no row with that name under the parent, or the row
        // selectByName returns is the one with this id. Example: name taken by row x; checking
        // with id x gives true, with id null or y gives false.
        CmBaseLayerMap existMap = cmBaseLayerMapDao.selectByName(pid,name);
        if(existMap == null) return true;
        if(StringUtil.isEmpty(id))return false;
        if(!id.equals(existMap.getId())) return false;
        else return true;
    }

    /**
     * Accepts only the four MapCategory types; a null type is never a category.
     */
    private boolean isMapCategory(Integer type){
        if(type==null)return false;
        return BaseMapType.MapCategoryVector.getValue() == type.intValue()
            || BaseMapType.MapCategoryRaster.getValue() == type.intValue()
            || BaseMapType.MapCategoryShaded.getValue() == type.intValue()
            || BaseMapType.MapCategoryCustom.getValue() == type.intValue();
    }

    /**
     * Fetches the built-in scheme, inserting it on first use with order 0, an empty parent id and
     * the default and enable flags set. The second read inside synchronized(this) keeps two
     * callers on this instance from both inserting after the first read missed.
     */
    private CmBaseLayerMap getDefaultScheme(){
        CmBaseLayerMap cmBaseMap = cmBaseLayerMapDao.selectByPrimaryKey(DEFAULT_SCHEME);
        if(cmBaseMap == null){
            synchronized (this){
                cmBaseMap = cmBaseLayerMapDao.selectByPrimaryKey(DEFAULT_SCHEME);
                if(cmBaseMap == null){
                    cmBaseMap = new CmBaseLayerMap();
                    cmBaseMap.setId(DEFAULT_SCHEME);
                    cmBaseMap.setPid("");
                    cmBaseMap.setCode(DEFAULT_SCHEME);
                    cmBaseMap.setName("默认方案");
                    cmBaseMap.setType(BaseMapType.MapScheme.getValue());
                    cmBaseMap.setOrder(0);
                    cmBaseMap.setIsDefault(true);
                    cmBaseMap.setEnable(true);
                    cmBaseLayerMapDao.insertSelective(cmBaseMap);
                }
            }
        }
        return cmBaseMap;
    }
}
