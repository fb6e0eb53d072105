/*
 * Stores plotting projects as CmDrawScheme records of two kinds, groups (type 0) and schemes (type
 * 1), each stamped with the user id taken from the current HTTP request. list turns the flat rows
 * into a one-level tree of top-level entries with their grouped children. The save methods insert
 * when the id is blank and otherwise load, check ownership and update. Every read or write of an
 * existing record goes through isOwner, which relies on getUserId. The class-level transaction
 * rolls back on any Exception.
 */
package com.garralin.adf.dms.config.service.impl;

import cn.hutool.core.util.IdUtil;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dao.CmDrawSchemeDao;
import com.garralin.adf.dms.config.dto.drawscheme.DrawSchemeDTO;
import com.garralin.adf.dms.config.dto.drawscheme.DrawSchemeEditDTO;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.entity.CmDrawScheme;
import com.garralin.adf.dms.config.service.DrawSchemeService;
import com.garralin.adf.dms.config.service.LoginUserService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * @description: 标绘工程Service
 **/
@Service
@Transactional(rollbackFor = Exception.class)
public class DrawSchemeServiceImpl implements DrawSchemeService {

    @Resource
    private CmDrawSchemeDao drawSchemeDao;
    @Resource
    private LoginUserService loginUserService;

    @Override
    public List<DrawSchemeDTO> list(Boolean withDetail) {
        // Rows with a blank groupId become top-level entries here; the others are bucketed by
        // groupId in subSchemeMap.
        List<DrawSchemeDTO> drawSchemeDTOList=new ArrayList<>();
        //根据所属分组合并到一个列表中
        Map<String, List<DrawSchemeDTO>> subSchemeMap=new HashMap<>();
        String userId= getUserId();
        List<CmDrawScheme> schemeList = drawSchemeDao.selectAll(userId);
        schemeList.forEach(s->{
            DrawSchemeDTO schemeDTO1=new DrawSchemeDTO();
            BeanUtils.copyProperties(s,schemeDTO1);
            // Style is dropped unless withDetail is exactly Boolean.TRUE, so a null flag behaves
            // like false.
            if(!Boolean.TRUE.equals(withDetail)){
                schemeDTO1.setStyle(null);
            }
            // Example: rows G (groupId "") and S (groupId = G's id) give one top-level entry G
            // whose children list holds S.
            if(!StringUtil.isEmptyOrWhiteSpace(schemeDTO1.getGroupId())){
                if(!subSchemeMap.containsKey(schemeDTO1.getGroupId())){
                    subSchemeMap.put(schemeDTO1.getGroupId(), new ArrayList<>());
                }
                subSchemeMap.get(schemeDTO1.getGroupId()).add(schemeDTO1);
            }else{
                drawSchemeDTOList.add(schemeDTO1);
            }
        });
        //分组中的方案添加到对应的分组内
        for (DrawSchemeDTO schemeDTO : drawSchemeDTOList) {
            // Children are matched by the parent's id among top-level entries only, so nesting is
            // one level deep. Rows whose groupId matches no top-level id are left out of the
            // result.
            if(subSchemeMap.containsKey(schemeDTO.getId())){
                schemeDTO.setChildren(subSchemeMap.get(schemeDTO.getId()));
            }
        }
        return drawSchemeDTOList;
    }

    @Override
    public DrawSchemeDTO getDetail(String id) {
        // A blank id fails fast, before any DAO lookup.
        if(StringUtil.isEmptyOrWhiteSpace(id)){
            throw new RuntimeException("id不能为空");
        }
        CmDrawScheme scheme = drawSchemeDao.selectByPrimaryKey(id);
        // A missing record and a record owned by someone else give the same message, so the caller
        // cannot tell the two apart.
        Assert.notNull(scheme,"标绘工程不存在");
        Assert.isTrue(isOwner(scheme),"标绘工程不存在");
        DrawSchemeDTO schemeDTO=new DrawSchemeDTO();
        BeanUtils.copyProperties(scheme,schemeDTO);
        return schemeDTO;
    }

    @Override
    public String saveGroup(DrawSchemeEditDTO groupDTO) {
        // A blank id means create: a new snowflake id is assigned and returned to the caller.
        if(StringUtil.isEmptyOrWhiteSpace(groupDTO.getId())){
            //保存分组
            groupDTO.setId(IdUtil.getSnowflakeNextIdStr());
            // A null groupId is stored as an empty string, which list treats as top-level.
            if(groupDTO.getGroupId()==null){
                groupDTO.setGroupId("");
            }
            String userId = getUserId();
            CmDrawScheme group=new CmDrawScheme();
            BeanUtils.copyProperties(groupDTO,group);
            // Type 0 marks a group; saveScheme writes 1 for schemes.
            group.setType(0);
            group.setCreateTime(new Date());
            group.setUserId(userId);
            drawSchemeDao.insert(group);
        }else{
            //修改分组
            CmDrawScheme group = drawSchemeDao.selectByPrimaryKey(groupDTO.getId());
            // Editing a group copies only name, desc and style. Its groupId, type, userId and
            // createTime stay as loaded.
            Assert.notNull(group,"分组不存在");
            Assert.isTrue(isOwner(group),"分组不存在");
            group.setName(groupDTO.getName());
            group.setDesc(groupDTO.getDesc());
            group.setStyle(groupDTO.getStyle());
            drawSchemeDao.updateByPrimaryKeySelective(group);
        }
        return groupDTO.getId();
    }

    @Override
    public String saveScheme(DrawSchemeEditDTO schemeDTO) {
        if(StringUtil.isEmptyOrWhiteSpace(schemeDTO.getId())){
            //保存方案
            schemeDTO.setId(IdUtil.getSnowflakeNextIdStr());
            // As with groups, a new scheme without a group is stored as top-level.
            if(schemeDTO.getGroupId()==null){
                schemeDTO.setGroupId("");
            }
            String userId = getUserId();
            CmDrawScheme scheme=new CmDrawScheme();
            BeanUtils.copyProperties(schemeDTO,scheme);
            scheme.setType(1);
            scheme.setCreateTime(new Date());
            scheme.setUserId(userId);
            drawSchemeDao.insert(scheme);
        }else{
            //修改方案
            CmDrawScheme scheme = drawSchemeDao.selectByPrimaryKey(schemeDTO.getId());
            Assert.notNull(scheme,"标绘工程不存在");
            Assert.isTrue(isOwner(scheme),"标绘工程不存在");
            scheme.setName(schemeDTO.getName());
            scheme.setDesc(schemeDTO.getDesc());
            scheme.setStyle(schemeDTO.getStyle());
            //分组属性存在才修改
            if(schemeDTO.getGroupId()!=null){
                // A null groupId keeps the current group, while an empty string moves the scheme
                // to the top level.
                scheme.setGroupId(schemeDTO.getGroupId());
            }
            drawSchemeDao.updateByPrimaryKeySelective(scheme);
        }
        return schemeDTO.getId();
    }

    @Override
    public boolean delete(String id) {
        CmDrawScheme scheme = drawSchemeDao.selectByPrimaryKey(id);
        // A missing id passes this check, so the delete still runs and the method returns true
        // either way.
        Assert.isTrue(scheme==null || isOwner(scheme),"标绘工程不存在");
        drawSchemeDao.deleteByPrimaryKey(id);
        return true;
    }

    private boolean isOwner(CmDrawScheme scheme){
        String userId = getUserId();
        // With no user id, as when no request is bound, every record counts as owned.
        return userId==null || userId.equals(scheme.getUserId());
    }

    private String getUserId(){
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes)RequestContextHolder.getRequestAttributes();
        // Returns null when the calling thread has no bound servlet request.
        if(servletRequestAttributes==null) return null;
        HttpServletRequest request = servletRequestAttributes.getRequest();
        LoginUserInfo userInfo = loginUserService.getUserInfo(request);
        return userInfo.getUserId();
    }
}
