/*
 * Manages system parameters and their groups, both stored as rows of one table: rows of type 1 are
 * groups and rows of type 0 are parameters that point at a group through groupId. Reads either
 * build the whole group tree with an optional keyword filter, or look up one group or one
 * parameter by group key. A blank group key means the default group, the one whose key is empty,
 * and that group is created when it is first needed. Single lookups are cached in
 * SystemParamCache, and every add, update, delete and import method clears the whole cache. Export
 * writes one group and its parameters as JSON, and import reads such a file back.
 */
package com.garralin.adf.dms.config.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.util.DownloadUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.ObjectCloseUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dao.SysParamDao;
import com.garralin.adf.dms.config.dto.sysparam.SysParamDTO;
import com.garralin.adf.dms.config.dto.sysparam.SysParamGroupDTO;
import com.garralin.adf.dms.config.entity.SysParam;
import com.garralin.adf.dms.config.service.SysParamsService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.web.multipart.MultipartFile;

/**
 * <p>
 * 系统参数配置表 服务实现类
 * </p>
 *
 */
@Service
public class SysParamsServiceImpl implements SysParamsService {

    private static final Logger log = LoggerFactory.getLogger(SysParamsServiceImpl.class);

    @Resource
    private SysParamDao sysParamDao;

    @Override
    public List<SysParamGroupDTO> listGroupParams(String keyword) {
        // Makes one pass over all rows in selectAll order. A group row registers a DTO in the
        // insertion-ordered map. A parameter row is attached only if its group's row came earlier
        // in that order; otherwise it is left out of the result.
        List<SysParam> allSysParams = sysParamDao.selectAll();
        SysParamGroupDTO defaultGroup = null;
        LinkedHashMap<Long, SysParamGroupDTO> groupIdMap = new LinkedHashMap<>();
        for (SysParam param:allSysParams){
            switch (param.getType()){
                case 0:{
                    SysParamGroupDTO groupDTO = groupIdMap.get(param.getGroupId());
                    if(groupDTO != null){
                        SysParamDTO paramDTO = convertToDTO(param,groupDTO.getKey());
                        groupDTO.getParams().add(paramDTO);
                    }
                }break;
                case 1:{
                    SysParamGroupDTO group = convertToGroupDTO(param);
                    groupIdMap.put(group.getId(),group);
                    // A group with an empty key is the default group. It is remembered so it can
                    // be moved to the front below.
                    if(StringUtil.isEmpty(param.getKey())) {
                        defaultGroup = group;
                    }
                }
            }
        }
        // The default group always ends up at index 0. If no row has an empty key, the group is
        // created and inserted; if it exists, it is taken out of its place and re-added at the
        // front.
        List<SysParamGroupDTO> groupList = new ArrayList<>(groupIdMap.values());
        if(defaultGroup == null){
            defaultGroup = convertToGroupDTO(addDefaultGroup());
            groupList.add(0,defaultGroup);
        }
        else {
            groupList.remove(defaultGroup);
            groupList.add(0,defaultGroup);
        }
        if(StringUtil.isEmptyOrWhiteSpace(keyword)){
            return groupList;
        }
        String keywordLower = keyword.toLowerCase();
        List<SysParamGroupDTO> targetParams = new ArrayList<>();
        for (SysParamGroupDTO groupDTO:groupList){
            // Matching is a case-insensitive substring test. A group whose key or name matches is
            // kept with all its parameters. Otherwise the group is kept only if some parameter key
            // matches, and only those parameters remain. Example: keyword "Mail" keeps a group
            // named "Email settings" whole, while a group "smtp" with params "host" and "mailFrom"
            // keeps only "mailFrom".
            if(groupDTO.getKey().toLowerCase().contains(keywordLower)
                    || groupDTO.getName().toLowerCase().contains(keywordLower)){
                targetParams.add(groupDTO);
            }else {
                List<SysParamDTO> children = ListUtil.findAll(groupDTO.getParams(), p -> p.getKey().toLowerCase().contains(keywordLower));
                if(children.size() > 0){
                    // These group DTOs were built in this call, so replacing their list changes
                    // nothing outside it.
                    groupDTO.setParams(children);
                    targetParams.add(groupDTO);
                }
            }
        }
        return targetParams;
    }

    @Override
    @Cacheable(value = "SystemParamCache", keyGenerator= "customKeyGenerator")
    public SysParamDTO getDetail(String groupKey, String key) {
        // Results are cached in SystemParamCache under keys from the customKeyGenerator bean. A
        // blank group key resolves to the default group, which is created if it is absent.
        SysParam group;
        if(!StringUtil.isEmptyOrWhiteSpace(groupKey)) {
            group = sysParamDao.selectGroup(groupKey);
        }
        else {
            group = getDefaultGroup();
        }
        // A missing group or parameter is logged and returns null rather than throwing.
        if(group == null){
            log.error(String.format("系统参数分组[%s]不存在",groupKey));
            return null;
        }
        SysParam target = sysParamDao.selectByKeyGroupId(key,group.getId());
        if (target == null){
            if (StringUtil.isEmpty(groupKey)){
                log.error(String.format("系统参数[%s]不存在",key));
            }
            else {
                log.error(String.format("系统参数[%s]->[%s]不存在",groupKey,key));
            }
            return null;
        }
        // The DTO carries the stored group's key, so a blank groupKey comes back as the default
        // group's empty key.
        return convertToDTO(target,group.getKey());
    }

    @Override
    @Cacheable(value = "SystemParamCache", keyGenerator= "customKeyGenerator")
    public SysParamGroupDTO getGroupDetail(String groupKey) {
        SysParam group;
        if(!StringUtil.isEmptyOrWhiteSpace(groupKey)) {
            group = sysParamDao.selectGroup(groupKey);
        }
        else {
            group = getDefaultGroup();
        }
        if(group == null){
            log.error(String.format("系统参数分组[%s]不存在",groupKey));
            return null;
        }
        // When the group has no children, params stays the empty list that convertToGroupDTO set.
        List<SysParam> children = sysParamDao.selectByGroupId(group.getId());
        SysParamGroupDTO groupDTO = convertToGroupDTO(group);
        if(children != null && children.size() > 0) {
            groupDTO.setParams(ListUtil.convertAll(children, f -> convertToDTO(f, groupDTO.getKey())));
        }
        return groupDTO;
    }

    @Override
    @CacheEvict(value = "SystemParamCache", allEntries = true)
    public Long addParamGroup(SysParamGroupDTO paramGroup) {
        if (StringUtil.isEmptyOrWhiteSpace(paramGroup.getKey())) {
            throw new RuntimeException("分组标识不可为空！");
        }
        if (StringUtil.isEmptyOrWhiteSpace(paramGroup.getName())) {
            throw new RuntimeException("分组名称不可为空");
        }
        // Group keys must be unique, and this is checked before the insert.
        SysParam sameKeyGroup = sysParamDao.selectGroup(paramGroup.getKey());
        if (sameKeyGroup != null){
            throw new RuntimeException("已存在同标识的分组！");
        }
        SysParam group = new SysParam();
        // Type 1 marks a group row; groupId and value are left unset.
        group.setType(1);
        group.setName(paramGroup.getName());
        group.setKey(paramGroup.getKey());
        group.setUserKey("");
        group.setDesc(paramGroup.getDesc());
        sysParamDao.insert(group);
        // The id is read from the entity after the insert, so it depends on the DAO filling in the
        // generated key.
        return group.getId();
    }

    @Override
    @CacheEvict(value = "SystemParamCache", allEntries = true)
    public void updateParamGroup(SysParamGroupDTO paramGroup) {
        if (paramGroup.getId() == null){
            throw new RuntimeException("id不能为空！");
        }
        SysParam group = sysParamDao.selectByPrimaryKey(paramGroup.getId());
        Assert.notNull(group,"未找到此参数分组！");
        // Uniqueness is checked only when a non-blank key differs from the stored one, so
        // resubmitting the same key passes. A blank key or name keeps the stored value. Desc is
        // replaced whenever it is non-null, so an empty string clears it.
        if(!StringUtil.isEmptyOrWhiteSpace(paramGroup.getKey())
                && !group.getKey().equals(paramGroup.getKey())){
            SysParam sameKeyGroup = sysParamDao.selectGroup(paramGroup.getKey());
            if (sameKeyGroup != null){
                throw new RuntimeException("已存在同标识的分组！");
            }
            group.setKey(paramGroup.getKey());
        }
        if(!StringUtil.isEmptyOrWhiteSpace(paramGroup.getName())) {
            group.setName(paramGroup.getName());
        }
        if(paramGroup.getDesc()!=null) {
            group.setDesc(paramGroup.getDesc());
        }
        sysParamDao.updateByPrimaryKey(group);
    }

    @Override
    @CacheEvict(value = "SystemParamCache", allEntries = true)
    public Long addSysParam(SysParamDTO sysParam) {
        if (StringUtil.isEmptyOrWhiteSpace(sysParam.getKey())) {
            throw new RuntimeException("参数标识不可为空！");
        }
        if (sysParam.getGroupId() == null){
            throw new RuntimeException("groupId不能为空");
        }
        SysParam param = new SysParam();
        // Type 0 marks a parameter row.
        param.setType(0);
        param.setKey(sysParam.getKey());
        param.setDesc(sysParam.getDesc());
        param.setValue(sysParam.getValue());

        param.setUserKey("");
        param.setGroupId(sysParam.getGroupId());
        SysParam group = sysParamDao.selectByPrimaryKey(sysParam.getGroupId());
        Assert.notNull(group,"未找到目标分组！");
        // Parameter keys are unique only within one group; the same key may exist in another
        // group.
        SysParam sameParam = sysParamDao.selectByKeyGroupId(sysParam.getKey(),group.getId());
        if(sameParam != null){
            throw new RuntimeException("此组下已存在同标识的系统参数！");
        }

        sysParamDao.insert(param);
        return param.getId();
    }

    @Override
    @CacheEvict(value = "SystemParamCache", allEntries = true)
    public void updateSysParam(SysParamDTO sysParam) {
        if (sysParam.getId() == null){
            throw new RuntimeException("id不能为空！");
        }
        SysParam param = sysParamDao.selectByPrimaryKey(sysParam.getId());
        Assert.notNull(param,"未找到此系统参数！");
        SysParam group = sysParamDao.selectByPrimaryKey(param.getGroupId());
        Assert.notNull(group,"未找到目标分组！");
        // The uniqueness check runs against the parameter's stored group, and the DTO's groupId is
        // applied only afterwards.
        if (!StringUtil.isEmptyOrWhiteSpace(sysParam.getKey())
                && !param.getKey().equals(sysParam.getKey())){
            SysParam sameParam = sysParamDao.selectByKeyGroupId(sysParam.getKey(),param.getGroupId());
            if(sameParam != null){
                throw new RuntimeException("此组下已存在同标识的系统参数！");
            }
            param.setKey(sysParam.getKey());
        }
        // A null field in the DTO means leave it unchanged; an empty value or desc is written as
        // given.
        if(sysParam.getValue() != null) {
            param.setValue(sysParam.getValue());
        }
        if(sysParam.getDesc() != null) {
            param.setDesc(sysParam.getDesc());
        }
        if(sysParam.getGroupId() != null) {
            param.setGroupId(sysParam.getGroupId());
        }
        sysParamDao.updateByPrimaryKey(param);
    }

    @Override
    @CacheEvict(value = "SystemParamCache", allEntries = true)
    public void deleteSysParam(String groupKey,String key) {
        // There are four cases. Both blank does nothing. A blank group with a key deletes that key
        // from the default group, creating the group first if needed. A group with a blank key
        // deletes every row with that groupId. Otherwise one key in that group is deleted.
        if(StringUtil.isEmptyOrWhiteSpace(groupKey) && StringUtil.isEmptyOrWhiteSpace(key)) {
            return;
        }
        if(StringUtil.isEmptyOrWhiteSpace(groupKey))
        {
            SysParam defaultGroup = getDefaultGroup();
            sysParamDao.deleteByKeyGroupId(key,defaultGroup.getId());
            return;
        }
        SysParam group = sysParamDao.selectGroup(groupKey);
        if(group == null) {
            // An unknown non-blank group key is an error here, unlike the null returned by the
            // read methods.
            throw new RuntimeException("未找到系统参数分组："+groupKey);
        }
        if(StringUtil.isEmptyOrWhiteSpace(key)) {
            sysParamDao.deleteByGroupId(group.getId());
            return;
        }
        sysParamDao.deleteByKeyGroupId(key,group.getId());
    }

    @Override
    @CacheEvict(value = "SystemParamCache", allEntries = true)
    public void deleteSysParam(Long id) {
        // The given id goes to deleteByGroupId, the same DAO call used above to clear a group's
        // parameters.
        sysParamDao.deleteByGroupId(id);
    }

    @Override
    @CacheEvict(value = "SystemParamCache", allEntries = true)
    public void batchDeleteSysParam(String ids) {
        // Ids are split on commas without trimming. "3,7" gives [3, 7], while "3, 7" or an empty
        // string fails to parse. Any parse failure is logged with its cause and rethrown as one id
        // error.
        String[] idArray = ids.split(",");
        List<Long> idList;
        try {
            idList = ListUtil.convertAll(idArray, Long::parseLong);
        }catch (Exception e)
        {
            log.error(e.getMessage(),e);
            throw new RuntimeException("id参数异常！");
        }
        if(idList!=null && idList.size()>0) {
            sysParamDao.batchDelete(idList);
        }
    }

    @Override
    public void exportGroupParam(String groupKey) {
        // Uses getGroupDetail, so a blank group key exports the default group.
        SysParamGroupDTO sysParamGroupDTO = getGroupDetail(groupKey);
        if(sysParamGroupDTO == null){
            throw new RuntimeException(String.format("系统参数分组[%s]不存在",groupKey));
        }
        String contents = JSONObject.toJSONString(sysParamGroupDTO);
        // Removes whitespace and the characters \ / : * ? " < > | from the key, so "mail/smtp:
        // main" becomes "mailsmtpmain". The default group's empty key, or a key made only of such
        // characters, falls back to the group name.
        String name = sysParamGroupDTO.getKey().replaceAll("[\\s\\\\/:\\*\\?\\\"<>\\|]", "");
        if(StringUtil.isEmptyOrWhiteSpace(name)) {
            name = sysParamGroupDTO.getName();
        }
        DownloadUtil.downloadToFile(name+".json",contents);
    }

    @Override
    @CacheEvict(value = "SystemParamCache", allEntries = true)
    public Boolean importGroupParam(MultipartFile file) {
        // Only files whose original name ends in ".json" are accepted. The test is case-sensitive,
        // so "DATA.JSON" is rejected.
        if (file == null || !Objects.requireNonNull(file.getOriginalFilename()).endsWith(".json")) {
            throw new RuntimeException("文件格式有误");
        }
        InputStreamReader streamReader = null;
        BufferedReader bufferedReader = null;
        StringBuilder stringBuffer = new StringBuilder();
        SysParamGroupDTO sysParamGroupDTO = null;
        try {
            streamReader = new InputStreamReader(file.getInputStream(), StandardCharsets.UTF_8);
            bufferedReader = new BufferedReader(streamReader);
            String line = "";
            // Lines are joined without their line breaks, which JSON allows between tokens.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuffer.append(line);
            }
            bufferedReader.close();
            streamReader.close();
            sysParamGroupDTO = JSONObject.parseObject(stringBuffer.toString(),SysParamGroupDTO.class);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException("文件解析异常！" + e.getMessage());
        } finally {
            //关闭
            ObjectCloseUtil.close(streamReader, bufferedReader);
        }
        if(sysParamGroupDTO == null){
            throw new RuntimeException("未解析到系统参数！");
        }
        Long groupId = null;
        // A non-blank key must be new: an existing group stops the import before anything is
        // written. Otherwise the group is created from the file's key, name and desc, and must
        // pass addParamGroup's checks, including a non-blank name. A blank key imports into the
        // default group.
        if(!StringUtil.isEmptyOrWhiteSpace(sysParamGroupDTO.getKey())){
            SysParam group = sysParamDao.selectGroup(sysParamGroupDTO.getKey());
            if(group != null){
                throw new RuntimeException(sysParamGroupDTO.getKey()+"参数分组已存在！");
            }
            groupId = addParamGroup(sysParamGroupDTO);
        }
        else {
            SysParam defaultGroup = getDefaultGroup();
            groupId = defaultGroup.getId();
        }
        // Parameters whose key already exists in the target group are skipped, not overwritten.
        // Each remaining one gets the target groupId in place of the file's value and is added
        // through addSysParam, which runs its own key checks.
        for (SysParamDTO paramDTO:sysParamGroupDTO.getParams()) {
            SysParam sameParam = sysParamDao.selectByKeyGroupId(paramDTO.getKey(),groupId);
            if(sameParam != null){
                continue;
            }
            paramDTO.setGroupId(groupId);
            addSysParam(paramDTO);
        }
        return true;
    }

    private SysParam getDefaultGroup(){
        // First looks for the group without the lock; only when it is missing does this enter the
        // synchronized creator, which looks again.
        SysParam defaultGroup = sysParamDao.selectGroup("");
        if(defaultGroup == null){
            defaultGroup = addDefaultGroup();
        }
        return defaultGroup;
    }

    /**
     * Synchronized on this service instance. It queries again inside the lock so that two callers
     * who both missed the group insert it only once. The new row gets the empty key that marks the
     * default group, type 1, and id -1 before the insert.
     */
    private synchronized SysParam addDefaultGroup(){
        SysParam defaultGroup = sysParamDao.selectGroup("");
        if(defaultGroup == null){
            defaultGroup = new SysParam();
            defaultGroup.setKey("");
            defaultGroup.setName("默认分组");
            defaultGroup.setUserKey("");
            defaultGroup.setType(1);
            defaultGroup.setId(-1L);
            sysParamDao.insert(defaultGroup);
        }
        return defaultGroup;
    }

    private SysParamGroupDTO convertToGroupDTO(SysParam param){
        SysParamGroupDTO dto = new SysParamGroupDTO();
        // A null row yields a DTO whose params list is unset, whereas a non-null row starts with
        // an empty list.
        if (param == null){
            return dto;
        }
        dto.setId(param.getId());
        dto.setName(param.getName());
        dto.setKey(param.getKey());
        dto.setDesc(param.getDesc());
        dto.setParams(new ArrayList<>());
        return dto;
    }

    /**
     * The group key is passed in because the parameter row stores only groupId.
     */
    private SysParamDTO convertToDTO(SysParam param,String groupKey){
        SysParamDTO dto = new SysParamDTO();
        if(param == null){
            return dto;
        }
        dto.setId(param.getId());
        dto.setKey(param.getKey());
        dto.setDesc(param.getDesc());
        dto.setValue(param.getValue());
        dto.setGroupKey(groupKey);
        dto.setGroupId(param.getGroupId());
        return dto;
    }
}
