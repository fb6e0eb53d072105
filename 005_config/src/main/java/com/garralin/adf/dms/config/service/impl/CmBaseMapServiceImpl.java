/*
 * Stores base map configuration in one table as group rows, service rows and a single extent row,
 * and serves it through the CmBaseMapService operations. Groups have groupId "-1", services point
 * to a group through groupId, and each row carries an order among its siblings. list widens the
 * requested types with completeTypes, numbers orders through resetAllServiceOrder when the first
 * row has none, converts rows with convertToDto and nests services under groups with
 * groupBaseMapDto. Add methods check the type family and name uniqueness, then append at the
 * parent's highest order plus one; update methods change only the fields the DTO supplies.
 * updateServiceOrder re-sorts siblings and sortServiceNodes rewrites them as 1..n, while group
 * pictures are stored as UTF-8 bytes of a data URL built by getBase64Image.
 */
package com.garralin.adf.dms.config.service.impl;

import cn.hutool.core.util.IdUtil;

import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dao.CmBaseMapDao;
import com.garralin.adf.dms.config.dto.basemap.BaseMapDTO;
import com.garralin.adf.dms.config.dto.basemap.BaseMapGroupDTO;
import com.garralin.adf.dms.config.dto.basemap.BaseMapItemTypeEnum;
import com.garralin.adf.dms.config.dto.basemap.BaseMapServiceDTO;
import com.garralin.adf.dms.config.entity.CmBaseMap;
import com.garralin.adf.dms.config.service.CmBaseMapService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring creates this bean and injects cmBaseMapDao, the only state the class keeps between calls.
 */
@Service
public class CmBaseMapServiceImpl implements CmBaseMapService {
    private static final Logger log = LoggerFactory.getLogger(CmBaseMapServiceImpl.class);

    /**
     * Every read and write in this class goes through this DAO, including order rewrites and
     * picture updates.
     */
    @Resource
    private CmBaseMapDao cmBaseMapDao;

    /**
     * types is a comma-separated list of integer type values, and a null or empty value means
     * every enum value. Requested types are widened, rows are fetched, orders are numbered on
     * first use, and the rows are converted and nested under their groups. When any requested type
     * is a service type, groups with no returned service are dropped from the result.
     */
    @Override
    public List<BaseMapDTO> list(String types) {
        List<Integer> typeList = new ArrayList<>();
        // Set only when a service type is requested, so a request for group types alone keeps
        // empty groups in the result.
        boolean removeEmptyGroup = false;
        if (StringUtil.isNotEmpty(types)) {
            typeList = StringUtil.split(types, ",", Integer::parseInt);
            for (Integer type : typeList) {
                BaseMapItemTypeEnum typeEnum = BaseMapItemTypeEnum.getByValue(type);
                switch (typeEnum) {
                    case WMTS:
                    case MapServer:
                    case XYZ:
                    case VectorTileData:
                    case VectorTileService:
                    case Annotation3:
                    case MapboxAnnotation:
                    case BaiduMapService:
                    case TerrainIME:
                    case TerrainArcGIS:
                    case TerrainCesium:
                    case TerrainSuperMap:
                    case TerrainRGB:
                        removeEmptyGroup = true;
                        break;
                    default:
                        break;
                }
            }
        }
        //补充类型数据
        completeTypes(typeList);
        // completeTypes leaves an empty list empty, so this branch still sees it and replaces it
        // with every enum value, which fetches all rows.
        if (typeList.size() == 0) {
            typeList.addAll(ListUtil.convertAll(BaseMapItemTypeEnum.values(), d -> d.getValue()));
        }
        List<CmBaseMap> allBaseMap = cmBaseMapDao.selectByTypes(typeList);
        // Only the first row's order is checked. A null there is taken to mean orders were never
        // numbered, so resetAllServiceOrder numbers groups and children, and the query runs again
        // to read the new values. Null orders in later rows are not detected here.
        if (allBaseMap.size() > 0 && allBaseMap.get(0).getOrder() == null) {
            //初始化排序
            resetAllServiceOrder();
            allBaseMap = cmBaseMapDao.selectByTypes(typeList);
        }
        // convertToDto returns null for types it does not map. Those nulls fail the instanceof
        // tests in groupBaseMapDto and are dropped whenever at least one group is present.
        List<BaseMapDTO> allDto = ListUtil.convertAll(allBaseMap, this::convertToDto);
        allDto = groupBaseMapDto(allDto);
        // Keeps only group entries whose services list is not empty. If groupBaseMapDto found no
        // group and returned the flat list, no entry is a BaseMapGroupDTO and the result is empty.
        if (removeEmptyGroup) {
            allDto = ListUtil.findAll(allDto, f -> f instanceof BaseMapGroupDTO && ((BaseMapGroupDTO) f).getServices() != null && ((BaseMapGroupDTO) f).getServices().size() > 0);
        }
        return allDto;
    }

    @Override
    public BaseMapDTO getDetail(String id) {
        // The first assertion covers a missing id. The second covers a row whose type convertToDto
        // does not map, so both cases fail with the same message.
        CmBaseMap baseMap = cmBaseMapDao.selectByPrimaryKey(id);
        Assert.notNull(baseMap, "底图配置不存在！");
        BaseMapDTO dto = convertToDto(baseMap);
        Assert.notNull(dto, "底图配置不存在！");
        return dto;
    }

    @Override
    public String getBaseMapExtentJson() {
        // The extent row is found by its fixed name and type -90 rather than by id, and only the
        // first match is used.
        List<CmBaseMap> extentList = cmBaseMapDao.selectByNameType("底图范围", -90);
        String extentJson = "";
        if (extentList == null || extentList.size() == 0) {
            extentJson = "";
        } else {
            extentJson = extentList.get(0).getExtension();
        }
        // A missing row, a null extension and a whitespace-only extension all return null, so
        // callers never get an empty string.
        if (StringUtil.isEmptyOrWhiteSpace(extentJson)) {
            return null;
        }
        return extentJson;
    }

    @Override
    public void updateBaseMapExtentJson(String extentJson) {
        // Upsert of the extent row, where the entity carries only name, type and extension. With
        // no match it gets a new snowflake id and is inserted; otherwise it takes the first
        // match's id and replaces that row through updateByPrimaryKey.
        CmBaseMap extent = new CmBaseMap();
        extent.setName("底图范围");
        extent.setType(-90);
        extent.setExtension(extentJson);
        List<CmBaseMap> extentList = cmBaseMapDao.selectByNameType("底图范围", -90);
        if (extentList == null || extentList.size() == 0) {
            extent.setId(IdUtil.getSnowflakeNextIdStr());
            cmBaseMapDao.insert(extent);
        } else {
            extent.setId(extentList.get(0).getId());
            cmBaseMapDao.updateByPrimaryKey(extent);
        }
    }

    @Override
    public String addBaseMapGroup(BaseMapDTO groupDTO) {
        if (StringUtil.isEmptyOrWhiteSpace(groupDTO.getName())) {
            throw new RuntimeException("请设置名称！");
        }
        // Name uniqueness is checked within the requested type before the type is validated, so a
        // duplicate name is reported even when the type is invalid.
        List<CmBaseMap> sameList = cmBaseMapDao.selectByNameType(groupDTO.getName(), groupDTO.getType());
        Assert.isTrue(sameList.size() == 0, "分组已存在！");
        CmBaseMap baseMap = new CmBaseMap();
        baseMap.setId(IdUtil.getSnowflakeNextIdStr());
        baseMap.setName(groupDTO.getName());
        // "-1" marks a top-level group. resetAllServiceOrder reads groups back by this value, and
        // deleteBaseMap returns early for an id equal to it.
        baseMap.setGroupId("-1");
        baseMap.setIsDefault(ConstantsValue.FALSE_VALUE);
        baseMap.setType(groupDTO.getType());
        BaseMapItemTypeEnum typeEnum = BaseMapItemTypeEnum.getByValue(groupDTO.getType());
        // Only these five group types can be created; the empty branch is the accepting path. Any
        // other value, including GroupMap and every service type, reaches the else branch and
        // throws before anything is inserted.
        if (typeEnum == BaseMapItemTypeEnum.GroupMapCustom
                || typeEnum == BaseMapItemTypeEnum.GroupTerrain
                || typeEnum == BaseMapItemTypeEnum.GroupVector
                || typeEnum == BaseMapItemTypeEnum.GroupRaster
                || typeEnum == BaseMapItemTypeEnum.GroupShaded) {
        } else {
            throw new RuntimeException("分组类型有误！");
        }
        // Appends at the end of the top-level list: with group orders 1..4 the maximum is 4 and
        // the new group gets 5. A null maximum is treated as 0, so the first group gets 1.
        Integer order = cmBaseMapDao.queryMaxOrder(baseMap.getGroupId());
        if (order == null) {
            order = 0;
        }
        baseMap.setOrder(order + 1);
        cmBaseMapDao.insert(baseMap);
        return baseMap.getId();
    }

    @Override
    public void updateBaseMapGroup(BaseMapDTO groupDTO) {
        // Patch update that changes only the name and the type, and only when they are supplied.
        // Order, picture, default flag and groupId keep their stored values.
        CmBaseMap baseMap = cmBaseMapDao.selectByPrimaryKey(groupDTO.getId());
        Assert.notNull(baseMap, "分组不存在！");
        // The duplicate check runs only when the name actually changes, so resending the current
        // name passes. It checks against the stored type, before any new type is applied.
        if (groupDTO.getName() != null && !baseMap.getName().equals(groupDTO.getName())) {
            List<CmBaseMap> sameList = cmBaseMapDao.selectByNameType(groupDTO.getName(), baseMap.getType());
            Assert.isTrue(sameList.size() == 0, "分组已存在！");
            baseMap.setName(groupDTO.getName());
        }
        if (groupDTO.getType() != null) {
            BaseMapItemTypeEnum typeEnum = BaseMapItemTypeEnum.getByValue(groupDTO.getType());
            // Same accepted set as addBaseMapGroup. A rejected type throws before
            // updateByPrimaryKey, so nothing is written.
            if (typeEnum == BaseMapItemTypeEnum.GroupMapCustom
                    || typeEnum == BaseMapItemTypeEnum.GroupTerrain
                    || typeEnum == BaseMapItemTypeEnum.GroupVector
                    || typeEnum == BaseMapItemTypeEnum.GroupRaster
                    || typeEnum == BaseMapItemTypeEnum.GroupShaded) {
            } else {
                throw new RuntimeException("分组类型有误！");
            }
            baseMap.setType(groupDTO.getType());
        }
        cmBaseMapDao.updateByPrimaryKey(baseMap);
    }

    @Override
    public String addBaseMapService(BaseMapServiceDTO serviceDTO) {
        if (StringUtil.isEmptyOrWhiteSpace(serviceDTO.getName())) {
            throw new RuntimeException("请设置名称！");
        }
        BaseMapItemTypeEnum typeEnum = BaseMapItemTypeEnum.getByValue(serviceDTO.getType());
        // Null and every group type are rejected, so this method can never create a group row.
        // Everything after this point assumes a service type.
        if (null == typeEnum || typeEnum == BaseMapItemTypeEnum.GroupMap
                || typeEnum == BaseMapItemTypeEnum.GroupTerrain
                || typeEnum == BaseMapItemTypeEnum.GroupMapCustom
                || typeEnum == BaseMapItemTypeEnum.GroupVector
                || typeEnum == BaseMapItemTypeEnum.GroupRaster
                || typeEnum == BaseMapItemTypeEnum.GroupShaded) {
            throw new RuntimeException("底图服务类型有误！");
        }
        // A supplied group must exist. Without one, a terrain service goes into the first default
        // GroupTerrain group, and creation fails if no such group exists. Other service types keep
        // an empty groupId, so groupBaseMapDto attaches them to no group.
        if (StringUtil.isNotEmpty(serviceDTO.getGroupId())) {
            //分组ID非空时，校验分组是否存在
            CmBaseMap group = cmBaseMapDao.selectByPrimaryKey(serviceDTO.getGroupId());
            Assert.notNull(group, "分组不存在！");
        } else {
            //分组ID为空，根据服务类型设置默认分组
            if (typeEnum == BaseMapItemTypeEnum.TerrainIME
                    || typeEnum == BaseMapItemTypeEnum.TerrainArcGIS
                    || typeEnum == BaseMapItemTypeEnum.TerrainCesium
                    || typeEnum == BaseMapItemTypeEnum.TerrainSuperMap
                    || typeEnum == BaseMapItemTypeEnum.TerrainRGB
            ) {
                //地形服务
                List<CmBaseMap> groups = cmBaseMapDao.selectDefaultGroup(BaseMapItemTypeEnum.GroupTerrain.getValue());
                if (groups == null || groups.size() == 0) {
                    throw new RuntimeException("无默认地形分组");
                } else {
                    serviceDTO.setGroupId(groups.get(0).getId());
                }
            }
        }
        // Uniqueness is per name, type and group, so the same name may be reused in another group
        // or with another type.
        List<CmBaseMap> sameList = cmBaseMapDao.selectByNameTypeGroup(serviceDTO.getName(), serviceDTO.getType(), serviceDTO.getGroupId());
        Assert.isTrue(sameList.size() == 0, "底图服务已存在！");
        CmBaseMap baseMap = new CmBaseMap();
        baseMap.setId(IdUtil.getSnowflakeNextIdStr());
        baseMap.setName(serviceDTO.getName());
        baseMap.setType(serviceDTO.getType());
        baseMap.setServiceUrl(serviceDTO.getServiceUrl());
        // Flags default differently when absent. Enable, note, serviceVague and openAvoidance are
        // stored false unless explicitly true; visible2d and visible3d are stored true unless
        // explicitly false. A DTO with every flag null is therefore saved disabled but visible in
        // 2D and 3D.
        baseMap.setEnable((serviceDTO.getEnable() != null && serviceDTO.getEnable()) ? ConstantsValue.TRUE_VALUE : ConstantsValue.FALSE_VALUE);
        baseMap.setMinLevel(serviceDTO.getMinLevel());
        baseMap.setMaxLevel(serviceDTO.getMaxLevel());
        baseMap.setVisible2d((serviceDTO.getVisible2d() != null && !serviceDTO.getVisible2d()) ? ConstantsValue.FALSE_VALUE : ConstantsValue.TRUE_VALUE);
        baseMap.setVisible3d((serviceDTO.getVisible3d() != null && !serviceDTO.getVisible3d()) ? ConstantsValue.FALSE_VALUE : ConstantsValue.TRUE_VALUE);
        baseMap.setNote((serviceDTO.getNote() != null && serviceDTO.getNote()) ? ConstantsValue.TRUE_VALUE : ConstantsValue.FALSE_VALUE);
        baseMap.setGroupId(serviceDTO.getGroupId());
        baseMap.setSubdomain(serviceDTO.getSubdomain());
        baseMap.setServiceVague((serviceDTO.getServiceVague() != null && serviceDTO.getServiceVague()) ? ConstantsValue.TRUE_VALUE : ConstantsValue.FALSE_VALUE);
        baseMap.setOpenAvoidance((serviceDTO.getOpenAvoidance() != null && serviceDTO.getOpenAvoidance()) ? ConstantsValue.TRUE_VALUE : ConstantsValue.FALSE_VALUE);
        baseMap.setAnnotationPixelRange(serviceDTO.getAnnotationPixelRange());
        baseMap.setExtension(serviceDTO.getExtension());
        // After the generic mapping, terrain and annotation types override the submitted
        // visibility and note flags. Both become 3D-only, with note off for terrain and on for
        // annotations.
        if (typeEnum == BaseMapItemTypeEnum.TerrainIME
                || typeEnum == BaseMapItemTypeEnum.TerrainArcGIS
                || typeEnum == BaseMapItemTypeEnum.TerrainCesium
                || typeEnum == BaseMapItemTypeEnum.TerrainSuperMap
                || typeEnum == BaseMapItemTypeEnum.TerrainRGB
        ) {
            baseMap.setVisible3d(ConstantsValue.TRUE_VALUE);
            baseMap.setVisible2d(ConstantsValue.FALSE_VALUE);
            baseMap.setNote(ConstantsValue.FALSE_VALUE);
        }
        if (typeEnum == BaseMapItemTypeEnum.Annotation3
                || typeEnum == BaseMapItemTypeEnum.MapboxAnnotation
        ) {
            baseMap.setVisible3d(ConstantsValue.TRUE_VALUE);
            baseMap.setVisible2d(ConstantsValue.FALSE_VALUE);
            baseMap.setNote(ConstantsValue.TRUE_VALUE);
        }
        // The order is the target group's maximum plus one, so a new service goes to the end of
        // its group. A null maximum gives 1.
        Integer order = cmBaseMapDao.queryMaxOrder(baseMap.getGroupId());
        if (order == null) {
            order = 0;
        }
        baseMap.setOrder(order + 1);
        cmBaseMapDao.insert(baseMap);
        return baseMap.getId();
    }

    @Override
    public void updateBaseMapService(BaseMapServiceDTO serviceDTO) {
        // Patch update: every DTO field left null keeps its stored value. Unlike
        // addBaseMapService, no terrain or annotation overrides are applied, and each flag is
        // written exactly as sent.
        CmBaseMap baseMap = cmBaseMapDao.selectByPrimaryKey(serviceDTO.getId());
        Assert.notNull(baseMap, "底图服务不存在！");
        // When the DTO's type maps to no enum value, the stored type is used, and it is then
        // checked like a requested one.
        BaseMapItemTypeEnum typeEnum = BaseMapItemTypeEnum.getByValue(serviceDTO.getType());
        if (typeEnum == null) {
            typeEnum = BaseMapItemTypeEnum.getByValue(baseMap.getType());
        }
        // Every group type is rejected, as in addBaseMapService.
        if (null == typeEnum || typeEnum == BaseMapItemTypeEnum.GroupMap
                || typeEnum == BaseMapItemTypeEnum.GroupTerrain
                || typeEnum == BaseMapItemTypeEnum.GroupMapCustom
                || typeEnum == BaseMapItemTypeEnum.GroupVector
                || typeEnum == BaseMapItemTypeEnum.GroupRaster
                || typeEnum == BaseMapItemTypeEnum.GroupShaded
        ) {
            throw new RuntimeException("底图服务类型有误！");
        }
        if (serviceDTO.getName() != null && !baseMap.getName().equals(serviceDTO.getName())) {
            // The duplicate check uses the DTO's groupId as sent, which may be null, rather than
            // the stored group.
            List<CmBaseMap> sameList = cmBaseMapDao.selectByNameTypeGroup(serviceDTO.getName(), typeEnum.getValue(), serviceDTO.getGroupId());
            Assert.isTrue(sameList.size() == 0, "底图服务名称已存在！");
            baseMap.setName(serviceDTO.getName());
        }
        // Always written; it equals the stored type when the DTO gave none.
        baseMap.setType(typeEnum.getValue());
        if (serviceDTO.getServiceUrl() != null) {
            baseMap.setServiceUrl(serviceDTO.getServiceUrl());
        }
        if (serviceDTO.getEnable() != null) {
            baseMap.setEnable(serviceDTO.getEnable() ? ConstantsValue.TRUE_VALUE : ConstantsValue.FALSE_VALUE);
        }
        if (serviceDTO.getMinLevel() != null) {
            baseMap.setMinLevel(serviceDTO.getMinLevel());
        }
        if (serviceDTO.getMaxLevel() != null) {
            baseMap.setMaxLevel(serviceDTO.getMaxLevel());
        }
        if (serviceDTO.getVisible2d() != null) {
            baseMap.setVisible2d(serviceDTO.getVisible2d() ? ConstantsValue.TRUE_VALUE : ConstantsValue.FALSE_VALUE);
        }
        if (serviceDTO.getVisible3d() != null) {
            baseMap.setVisible3d(serviceDTO.getVisible3d() ? ConstantsValue.TRUE_VALUE : ConstantsValue.FALSE_VALUE);
        }
        if (serviceDTO.getNote() != null) {
            baseMap.setNote(serviceDTO.getNote() ? ConstantsValue.TRUE_VALUE : ConstantsValue.FALSE_VALUE);
        }
        // Moving to another group requires that group to exist. The row keeps its order value,
        // which was numbered among its old siblings.
        if (serviceDTO.getGroupId() != null) {
            CmBaseMap group = cmBaseMapDao.selectByPrimaryKey(serviceDTO.getGroupId());
            Assert.notNull(group, "分组不存在！");
            baseMap.setGroupId(serviceDTO.getGroupId());
        }
        if (serviceDTO.getSubdomain() != null) {
            baseMap.setSubdomain(serviceDTO.getSubdomain());
        }
        if (serviceDTO.getServiceVague() != null) {
            baseMap.setServiceVague(serviceDTO.getServiceVague() ? ConstantsValue.TRUE_VALUE : ConstantsValue.FALSE_VALUE);
        }
        if (serviceDTO.getOpenAvoidance() != null) {
            baseMap.setOpenAvoidance(serviceDTO.getOpenAvoidance() ? ConstantsValue.TRUE_VALUE : ConstantsValue.FALSE_VALUE);
        }
        if (serviceDTO.getAnnotationPixelRange() != null) {
            baseMap.setAnnotationPixelRange(serviceDTO.getAnnotationPixelRange());
        }
        if (serviceDTO.getExtension() != null) {
            baseMap.setExtension(serviceDTO.getExtension());
        }
        cmBaseMapDao.updateByPrimaryKey(baseMap);
    }

    @Override
    public void deleteBaseMap(String id) {
        // A call with the top-level marker "-1" returns without deleting; any other id goes
        // straight to deleteByPrimaryKey.
        if ("-1".equals(id)) return;
        cmBaseMapDao.deleteByPrimaryKey(id);
    }

    @Override
    public void setDefaultGroup(String id, Boolean isDefault) {
        // isDefault true makes this group the default of its family; false clears only this
        // group's flag.
        CmBaseMap baseMap = cmBaseMapDao.selectByPrimaryKey(id);
        Assert.notNull(baseMap, "分组不存在！");
        if (isDefault) {
            //取消所有同类型默认的
            List<Integer> typeList = new ArrayList<>();
            // Map-family groups (GroupMap, GroupVector, GroupRaster, GroupShaded, GroupMapCustom)
            // share one default, so making one default cancels defaults across all five types. Any
            // other type, such as GroupTerrain, cancels only within its own type.
            // addBaseMapService takes the first default GroupTerrain group for terrain services.
            BaseMapItemTypeEnum typeEnum = BaseMapItemTypeEnum.getByValue(baseMap.getType());
            switch (typeEnum) {
                case GroupMap:
                case GroupVector:
                case GroupRaster:
                case GroupShaded:
                case GroupMapCustom:
                    typeList.add(BaseMapItemTypeEnum.GroupMap.getValue());
                    typeList.add(BaseMapItemTypeEnum.GroupVector.getValue());
                    typeList.add(BaseMapItemTypeEnum.GroupRaster.getValue());
                    typeList.add(BaseMapItemTypeEnum.GroupShaded.getValue());
                    typeList.add(BaseMapItemTypeEnum.GroupMapCustom.getValue());
                    break;
                default:
                    typeList.add(baseMap.getType());
                    break;
            }
            // typeList always holds this group's own type, so the cancel step covers this group
            // too and runs before the new flag is set.
            cmBaseMapDao.cancelDefaultCatalog(typeList);
            cmBaseMapDao.setDefaultGroup(id);
        } else {
            // isDefault false clears the default flag of this group only.
            CmBaseMap cleared = new CmBaseMap();
            cleared.setId(id);
            cleared.setIsDefault(ConstantsValue.FALSE_VALUE);
            cmBaseMapDao.updateByPrimaryKeySelective(cleared);
        }
    }

    @Override
    public void updateServiceOrder(String id, Integer order) {
        // Moves the service to position order among its siblings, then renumbers all of them 1..n.
        // Only the moved row is negated; if id is not among the siblings, the sort just closes
        // gaps.
        List<CmBaseMap> brotherList = cmBaseMapDao.selectBrotherService(id);
        brotherList.forEach(service -> {
            if (service.getId().equals(id)) {
                service.setOrder(-order);
            }
        });
        // 被移动的节点以负数标记，按绝对值升序排序；绝对值相同时正数在前
        brotherList.sort((o1, o2) -> {
            // Moving down: siblings 1,2,3,4,5 with the fourth moved to 2 become 1,2,3,-2,5. For
            // the pair (2,-2), o2-o1 is -4, which puts the positive one first, so the list sorts
            // to 1,2,-2,3,5 and the moved row is stored as 3. Moving up: the second moved to 4
            // sorts to 1,3,4,-4,5 and is stored as 4.
            if (o1.getOrder() + o2.getOrder() == 0) {
                return o2.getOrder() - o1.getOrder();
            } else {
                return Math.abs(o1.getOrder()) - Math.abs(o2.getOrder());
            }
        });
        // Persists the new positions, so the negative marker never reaches the database.
        sortServiceNodes(brotherList);
    }

    @Override
    public void editGroupPicture(String id, Boolean deletePicture, MultipartFile picture) {
        // A true deletePicture wins over any uploaded file. Otherwise a non-null file replaces the
        // picture, and when there is none the stored picture is left as is.
        CmBaseMap baseMap = cmBaseMapDao.selectByPrimaryKey(id);
        Assert.notNull(baseMap, "分组不存在！");
        if (deletePicture) {
            //删除时
            cmBaseMapDao.updatePictureByPrimaryKey(id, null);
        } else if (picture != null) {
            String base64Code = getBase64Image(picture);
            // Stored as the UTF-8 bytes of the data URL text, which convertToDto decodes back into
            // the same string.
            cmBaseMapDao.updatePictureByPrimaryKey(id, base64Code.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Assigns orders 1..n by list position, issuing one DAO update per row, which removes gaps and
     * duplicates. An empty list writes nothing.
     */
    private void sortServiceNodes(List<CmBaseMap> serviceList) {
        int count = serviceList.size();
        for (int i = 0; i < count; i++) {
            CmBaseMap child = serviceList.get(i);
            child.setOrder(i + 1);
            cmBaseMapDao.updateOrderByPrimaryKey(child.getId(), child.getOrder());
        }
    }

    /**
     * Numbers orders on first use. Top-level groups are renumbered only if the first one has a
     * null order; then each group's children get the same treatment on their own. Any list whose
     * first entry already has an order is left unchanged.
     */
    private void resetAllServiceOrder() {
        List<CmBaseMap> allGroup = cmBaseMapDao.selectByGroupId("-1");
        if (allGroup.size() > 0 && allGroup.get(0).getOrder() == null) {
            // Ids are compared as strings, so "10" sorts before "9". Digit-only ids of equal
            // length sort as numbers would.
            allGroup.sort(Comparator.comparing(CmBaseMap::getId));
            sortServiceNodes(allGroup);
        }
        for (CmBaseMap group : allGroup) {
            List<CmBaseMap> children = cmBaseMapDao.selectByGroupId(group.getId());
            if (children.size() > 0 && children.get(0).getOrder() == null) {
                //初始化排序
                children.sort(Comparator.comparing(CmBaseMap::getId));
                sortServiceNodes(children);
            }
        }

    }

    private List<BaseMapDTO> groupBaseMapDto(List<BaseMapDTO> allDto) {
        // For each group, services whose groupId equals the group's id are attached in fetch
        // order, and only the groups are returned. Services without a matching group and null
        // entries are therefore dropped. With no group in the input, the flat list comes back
        // unchanged.
        List<BaseMapDTO> allGroup = ListUtil.findAll(allDto, f -> f instanceof BaseMapGroupDTO);
        if (allGroup.size() > 0) {
            for (BaseMapDTO group : allGroup) {
                List<BaseMapDTO> serviceList = ListUtil.findAll(allDto, f -> f instanceof BaseMapServiceDTO && group.getId().equals(((BaseMapServiceDTO) f).getGroupId()));
                ((BaseMapGroupDTO) group).setServices(serviceList);
            }
            return allGroup;
        }
        return allDto;
    }

    /**
     * 数据库模型转DTO
     */
    private BaseMapDTO convertToDto(CmBaseMap baseMap) {
        // Service types copy connection and display fields, reading each stored flag as true only
        // when it equals TRUE_VALUE. Group types copy the default flag and picture. Any other type
        // returns null before id, name, type and order are set, and callers handle that null.
        BaseMapItemTypeEnum typeEnum = BaseMapItemTypeEnum.getByValue(baseMap.getType());
        BaseMapDTO dto;
        switch (typeEnum) {
            case WMTS:
            case MapServer:
            case XYZ:
            case VectorTileData:
            case VectorTileService:
            case Annotation3:
            case MapboxAnnotation:
            case BaiduMapService:
            case TerrainIME:
            case TerrainArcGIS:
            case TerrainCesium:
            case TerrainSuperMap:
            case TerrainRGB:
                dto = new BaseMapServiceDTO();
                ((BaseMapServiceDTO) dto).setServiceUrl(baseMap.getServiceUrl());
                ((BaseMapServiceDTO) dto).setEnable(ConstantsValue.TRUE_VALUE.equals(baseMap.getEnable()));
                ((BaseMapServiceDTO) dto).setMinLevel(baseMap.getMinLevel());
                ((BaseMapServiceDTO) dto).setMaxLevel(baseMap.getMaxLevel());
                ((BaseMapServiceDTO) dto).setVisible2d(ConstantsValue.TRUE_VALUE.equals(baseMap.getVisible2d()));
                ((BaseMapServiceDTO) dto).setVisible3d(ConstantsValue.TRUE_VALUE.equals(baseMap.getVisible3d()));
                ((BaseMapServiceDTO) dto).setNote(ConstantsValue.TRUE_VALUE.equals(baseMap.getNote()));
                ((BaseMapServiceDTO) dto).setGroupId(baseMap.getGroupId());
                ((BaseMapServiceDTO) dto).setSubdomain(baseMap.getSubdomain());
                ((BaseMapServiceDTO) dto).setServiceVague(ConstantsValue.TRUE_VALUE.equals(baseMap.getServiceVague()));
                ((BaseMapServiceDTO) dto).setOpenAvoidance(ConstantsValue.TRUE_VALUE.equals(baseMap.getOpenAvoidance()));
                ((BaseMapServiceDTO) dto).setAnnotationPixelRange(baseMap.getAnnotationPixelRange());
                ((BaseMapServiceDTO) dto).setExtension(baseMap.getExtension());
                break;
            case GroupMap:
            case GroupTerrain:
            case GroupVector:
            case GroupRaster:
            case GroupShaded:
            case GroupMapCustom:
                dto = new BaseMapGroupDTO();
                ((BaseMapGroupDTO) dto).setIsDefault(baseMap.getIsDefault() != null && ConstantsValue.TRUE_VALUE.equals(baseMap.getIsDefault()));
                // Decodes the bytes as UTF-8, the reverse of editGroupPicture. With no picture
                // stored, pictureBase64 stays unset.
                if (baseMap.getPicture() != null) {
                    ((BaseMapGroupDTO) dto).setPictureBase64(new String((byte[]) baseMap.getPicture(), StandardCharsets.UTF_8));
                }
                break;
            default:
                return null;
        }
        dto.setId(baseMap.getId());
        dto.setName(baseMap.getName());
        dto.setType(baseMap.getType());
        dto.setOrder(baseMap.getOrder());
        return dto;
    }

    /**
     * Widens the filter in place so related groups and services are fetched together. The loop
     * runs over a copy, because adding to typeList while iterating it directly would throw
     * ConcurrentModificationException. Types added during the loop are not expanded again, so
     * [TerrainIME] becomes [TerrainIME, GroupTerrain] and gains no other terrain services. Each
     * contains check keeps values unique.
     */
    private void completeTypes(List<Integer> typeList) {
        List<Integer> list = new ArrayList<>(typeList);
        for (Integer type : list) {
            BaseMapItemTypeEnum typeEnum = BaseMapItemTypeEnum.getByValue(type);
            switch (typeEnum) {
                case WMTS:
                case MapServer:
                case XYZ:
                case VectorTileData:
                case VectorTileService:
                case Annotation3:
                case MapboxAnnotation:
                case BaiduMapService:
                    // Any map service type pulls in all five map-family group types.
                    if (!typeList.contains(BaseMapItemTypeEnum.GroupMap.getValue())) {
                        typeList.add(BaseMapItemTypeEnum.GroupMap.getValue());
                    }
                    if (!typeList.contains(BaseMapItemTypeEnum.GroupVector.getValue())) {
                        typeList.add(BaseMapItemTypeEnum.GroupVector.getValue());
                    }
                    if (!typeList.contains(BaseMapItemTypeEnum.GroupRaster.getValue())) {
                        typeList.add(BaseMapItemTypeEnum.GroupRaster.getValue());
                    }
                    if (!typeList.contains(BaseMapItemTypeEnum.GroupShaded.getValue())) {
                        typeList.add(BaseMapItemTypeEnum.GroupShaded.getValue());
                    }
                    if (!typeList.contains(BaseMapItemTypeEnum.GroupMapCustom.getValue())) {
                        typeList.add(BaseMapItemTypeEnum.GroupMapCustom.getValue());
                    }
                    break;
                case TerrainIME:
                case TerrainArcGIS:
                case TerrainCesium:
                case TerrainSuperMap:
                case TerrainRGB:
                    // A terrain service type pulls in only GroupTerrain.
                    if (!typeList.contains(BaseMapItemTypeEnum.GroupTerrain.getValue())) {
                        typeList.add(BaseMapItemTypeEnum.GroupTerrain.getValue());
                    }
                    break;
                case GroupMap:
                    // GroupMap pulls in all eight map service types and the other four map-family
                    // groups.
                    if (!typeList.contains(BaseMapItemTypeEnum.WMTS.getValue())) {
                        typeList.add(BaseMapItemTypeEnum.WMTS.getValue());
                    }
                    if (!typeList.contains(BaseMapItemTypeEnum.MapServer.getValue())) {
                        typeList.add(BaseMapItemTypeEnum.MapServer.getValue());
                    }
                    if (!typeList.contains(BaseMapItemTypeEnum.XYZ.getValue())) {
                        typeList.add(BaseMapItemTypeEnum.XYZ.getValue());
                    }
                    if (!typeList.contains(BaseMapItemTypeEnum.VectorTileData.getValue())) {
                        typeList.add(BaseMapItemTypeEnum.VectorTileData.getValue());
                    }
                    if (!typeList.contains(BaseMapItemTypeEnum.VectorTileService.getValue())) {
                        typeList.add(BaseMapItemTypeEnum.VectorTileService.getValue());
                    }
                    if (!typeList.contains(BaseMapItemTypeEnum.Annotation3.getValue())) {
                        typeList.add(BaseMapItemTypeEnum.Annotation3.getValue());
                    }
                    if (!typeList.contains(BaseMapItemTypeEnum.MapboxAnnotation.getValue())) {
                        typeList.add(BaseMapItemTypeEnum.MapboxAnnotation.getValue());
                    }
                    if (!typeList.contains(BaseMapItemTypeEnum.BaiduMapService.getValue())) {
                        typeList.add(BaseMapItemTypeEnum.BaiduMapService.getValue());
                    }
                    if (!typeList.contains(BaseMapItemTypeEnum.GroupVector.getValue())) {
                        typeList.add(BaseMapItemTypeEnum.GroupVector.getValue());
                    }
                    if (!typeList.contains(BaseMapItemTypeEnum.GroupRaster.getValue())) {
                        typeList.add(BaseMapItemTypeEnum.GroupRaster.getValue());
                    }
                    if (!typeList.contains(BaseMapItemTypeEnum.GroupShaded.getValue())) {
                        typeList.add(BaseMapItemTypeEnum.GroupShaded.getValue());
                    }
                    if (!typeList.contains(BaseMapItemTypeEnum.GroupMapCustom.getValue())) {
                        typeList.add(BaseMapItemTypeEnum.GroupMapCustom.getValue());
                    }
                    break;
                case GroupTerrain:
                    // GroupTerrain pulls in all five terrain service types.
                    if (!typeList.contains(BaseMapItemTypeEnum.TerrainIME.getValue())) {
                        typeList.add(BaseMapItemTypeEnum.TerrainIME.getValue());
                    }
                    if (!typeList.contains(BaseMapItemTypeEnum.TerrainArcGIS.getValue())) {
                        typeList.add(BaseMapItemTypeEnum.TerrainArcGIS.getValue());
                    }
                    if (!typeList.contains(BaseMapItemTypeEnum.TerrainCesium.getValue())) {
                        typeList.add(BaseMapItemTypeEnum.TerrainCesium.getValue());
                    }
                    if (!typeList.contains(BaseMapItemTypeEnum.TerrainSuperMap.getValue())) {
                        typeList.add(BaseMapItemTypeEnum.TerrainSuperMap.getValue());
                    }
                    if (!typeList.contains(BaseMapItemTypeEnum.TerrainRGB.getValue())) {
                        typeList.add(BaseMapItemTypeEnum.TerrainRGB.getValue());
                    }
                    break;
                case GroupVector:
                case GroupRaster:
                case GroupShaded:
                case GroupMapCustom:
                    // These four group types pull in the eight map service types but not GroupMap
                    // or each other.
                    if (!typeList.contains(BaseMapItemTypeEnum.WMTS.getValue())) {
                        typeList.add(BaseMapItemTypeEnum.WMTS.getValue());
                    }
                    if (!typeList.contains(BaseMapItemTypeEnum.MapServer.getValue())) {
                        typeList.add(BaseMapItemTypeEnum.MapServer.getValue());
                    }
                    if (!typeList.contains(BaseMapItemTypeEnum.XYZ.getValue())) {
                        typeList.add(BaseMapItemTypeEnum.XYZ.getValue());
                    }
                    if (!typeList.contains(BaseMapItemTypeEnum.VectorTileData.getValue())) {
                        typeList.add(BaseMapItemTypeEnum.VectorTileData.getValue());
                    }
                    if (!typeList.contains(BaseMapItemTypeEnum.VectorTileService.getValue())) {
                        typeList.add(BaseMapItemTypeEnum.VectorTileService.getValue());
                    }
                    if (!typeList.contains(BaseMapItemTypeEnum.Annotation3.getValue())) {
                        typeList.add(BaseMapItemTypeEnum.Annotation3.getValue());
                    }
                    if (!typeList.contains(BaseMapItemTypeEnum.MapboxAnnotation.getValue())) {
                        typeList.add(BaseMapItemTypeEnum.MapboxAnnotation.getValue());
                    }
                    if (!typeList.contains(BaseMapItemTypeEnum.BaiduMapService.getValue())) {
                        typeList.add(BaseMapItemTypeEnum.BaiduMapService.getValue());
                    }
                    break;
                // Other types are kept as given and pull in nothing.
                default:
                    break;
            }
        }
    }

    /**
     * Checks the file name and size, then returns the content as a base64 data URL.
     */
    private String getBase64Image(MultipartFile file) {
        String fileName = file.getOriginalFilename();
        Assert.notNull(fileName, "未识别到图片的格式！");
        // Upper-casing with Locale.ROOT makes the extension check case-insensitive and independent
        // of the default locale, so ".png" and ".Svg" both pass.
        fileName = fileName.toUpperCase(Locale.ROOT);
        if (!(fileName.endsWith(".PNG") || fileName.endsWith(".SVG"))) {
            throw new RuntimeException("图片格式支持：png或svg");
        }
        // 1024 * 201 = 205,824 bytes: a file of exactly that size passes, and one byte more is
        // rejected.
        if (file.getSize() > 1024 * 201) {
            //最大200kb
            throw new RuntimeException("图片大小限制：最大200kb");
        }
        try {
            // buffer内容转base64字符串
            String picture = Base64.getEncoder().encodeToString(file.getBytes());
            // 封装标识头
            String format = "image/png";
            // The extension check above already limits the name to these two endings, so exactly
            // one branch applies.
            if (fileName.endsWith(".PNG")) {
                format = "image/png";
            } else if (fileName.endsWith(".SVG")) {
                format = "image/svg+xml";
            }
            // Gives strings of the form "data:image/svg+xml;base64," followed by the encoded
            // bytes.
            picture = "data:" + format + ";base64," + picture;
            return picture;
        } catch (Exception e) {
            // Failures while reading the upload, such as an IOException from getBytes, are
            // rethrown as a RuntimeException with the cause attached.
            throw new RuntimeException("目录图片保存失败！", e);
        }
    }
}
