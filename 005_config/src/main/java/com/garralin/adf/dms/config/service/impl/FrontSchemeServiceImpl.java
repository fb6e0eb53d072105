/*
 * Manages front-end scheme records (CmFrontScheme) identified by a string key and grouped by type.
 * Within a type, names are kept unique and each record has an order number. A record can be bound
 * to the user who created it, and list then hides it from other users. add and update enforce the
 * name rule and assign the order, while move renumbers all records of the moved one's type. The
 * class declares no transaction of its own, and move writes each changed order with a separate DAO
 * call.
 */
package com.garralin.adf.dms.config.service.impl;

import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dao.CmFrontSchemeDao;
import com.garralin.adf.dms.config.dto.frontscheme.FrontSchemeDTO;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.entity.CmFrontScheme;
import com.garralin.adf.dms.config.service.FrontSchemeService;
import com.garralin.adf.dms.config.service.LoginUserService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * @description: 前端方案设置Service
 **/
@Service
public class FrontSchemeServiceImpl implements FrontSchemeService {
    private static final Logger log = LoggerFactory.getLogger(FrontSchemeServiceImpl.class);

    @Resource
    private CmFrontSchemeDao cmFrontSchemeDao;
    @Resource
    private LoginUserService loginUserService;

    @Override
    public List<FrontSchemeDTO> list(String type, String keyword) {
        List<CmFrontScheme> schemeList=cmFrontSchemeDao.selectByType(type);
        List<FrontSchemeDTO> dtoList=new ArrayList<>();
        // bindUser is sticky. Once a kept record has bindingUser set to TRUE_VALUE, the user check
        // applies to that record and to every later record in DAO order, but not to the records
        // before it.
        boolean bindUser=false;
        String userId=null;
        for (CmFrontScheme cmFrontScheme : schemeList) {
            if(StringUtil.isNotEmpty(keyword)){
                // A non-empty keyword keeps only records whose name contains it, ignoring case.
                if(!cmFrontScheme.getName().toLowerCase().contains(keyword.toLowerCase())){
                    continue;
                }
            }
            bindUser=bindUser||ConstantsValue.TRUE_VALUE.equals(cmFrontScheme.getBindingUser());
            if(bindUser){
                // The current user is looked up lazily, at most once per call. Spring's
                // currentRequestAttributes throws IllegalStateException when no request is bound.
                if(userId == null) {
                    ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
                    LoginUserInfo userInfo = loginUserService.getUserInfo(servletRequestAttributes.getRequest());
                    userId=userInfo.getUserId();
                }
                // Records with a null userId pass this check and are shown to every user.
                if(cmFrontScheme.getUserId()!=null&&!StringUtil.equals(userId,cmFrontScheme.getUserId())){
                    //跳过非当前用户的方案
                    continue;
                }
            }
            dtoList.add(convertToDTO(cmFrontScheme));
        }
        return dtoList;
    }

    @Override
    public FrontSchemeDTO getDetail(String type, String name) {
        // When several records match, the first one returned is used. Name and type are echoed
        // from the arguments, and order and bindingUser are not filled in.
        List<CmFrontScheme> cmFrontSchemeList = cmFrontSchemeDao.selectByName(type, name);
        if(cmFrontSchemeList==null||cmFrontSchemeList.size()==0){
            throw new RuntimeException("不存在！");
        }
        CmFrontScheme cmFrontScheme = cmFrontSchemeList.get(0);
        FrontSchemeDTO dto=new FrontSchemeDTO();
        dto.setKey(cmFrontScheme.getKey());
        dto.setName(name);
        dto.setType(type);
        dto.setGroup(cmFrontScheme.getGroup());
        dto.setContent(cmFrontScheme.getScheme());
        return dto;
    }

    @Override
    public FrontSchemeDTO getDetailByKey(String key) {
        CmFrontScheme cmFrontScheme = cmFrontSchemeDao.selectByPrimaryKey(key);
        if(cmFrontScheme==null){
            throw new RuntimeException("不存在！");
        }
        FrontSchemeDTO dto=new FrontSchemeDTO();
        dto.setKey(cmFrontScheme.getKey());
        dto.setName(cmFrontScheme.getName());
        dto.setType(cmFrontScheme.getType());
        dto.setGroup(cmFrontScheme.getGroup());
        dto.setContent(cmFrontScheme.getScheme());
        return dto;
    }

    @Override
    public void deleteByName(String type, String name) {
        cmFrontSchemeDao.deleteByName(type, name);
    }

    @Override
    public void deleteByKey(String key) {
        cmFrontSchemeDao.deleteByPrimaryKey(key);
    }

    @Override
    public String add(FrontSchemeDTO scheme) {
        // A null argument returns null instead of throwing.
        if(scheme==null){
            return null;
        }
        // Blank names are normalised to "" and skip the duplicate check below, so any number of
        // unnamed schemes can share a type.
        if(StringUtil.isEmptyOrWhiteSpace(scheme.getName())){
            scheme.setName("");
        }
        if(StringUtil.isEmptyOrWhiteSpace(scheme.getType())){
            throw new RuntimeException("类型不能为空！");
        }
        String key = scheme.getKey();
        // A caller-supplied key is kept; otherwise a random UUID is generated.
        if(StringUtil.isEmptyOrWhiteSpace(key)){
            key=UUID.randomUUID().toString();
        }
        //判断是否存在同名方案（有同名则报错）
        if(!StringUtil.isEmptyOrWhiteSpace(scheme.getName())){
            List<CmFrontScheme> cmFrontSchemeList = cmFrontSchemeDao.selectByName(scheme.getType(), scheme.getName());
            if(cmFrontSchemeList!=null&&cmFrontSchemeList.size()>0){
                throw new RuntimeException("该名称已被使用！");
            }
        }
        CmFrontScheme cmFrontScheme=new CmFrontScheme();
        //添加到数据库
        cmFrontScheme.setKey(key);
        cmFrontScheme.setName(scheme.getName());
        cmFrontScheme.setType(scheme.getType());
        cmFrontScheme.setGroup(scheme.getGroup());
        //排序号
        Integer order = cmFrontSchemeDao.queryMaxOrder(cmFrontScheme.getType());
        if(order==null){
            order=0;
        }
        cmFrontScheme.setOrder(order + 1);
        // A null bindingUser is treated as false; the flag is stored as the ConstantsValue
        // TRUE/FALSE value.
        cmFrontScheme.setBindingUser(scheme.getBindingUser()!=null&&scheme.getBindingUser()? ConstantsValue.TRUE_VALUE : ConstantsValue.FALSE_VALUE);
        if(scheme.getBindingUser()!=null&&scheme.getBindingUser()){
            //绑定当前用户
            ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
            LoginUserInfo userInfo = loginUserService.getUserInfo(servletRequestAttributes.getRequest());
            // userId is set only for bound records, so unbound records keep a null userId.
            cmFrontScheme.setUserId(userInfo.getUserId());
        }
        cmFrontScheme.setScheme(scheme.getContent());
        //插入数据库
        cmFrontSchemeDao.insert(cmFrontScheme);
        return cmFrontScheme.getKey();
    }

    @Override
    public String update(FrontSchemeDTO scheme) {
        // A blank or unknown key falls back to add. An unknown non-blank key is kept by add and
        // becomes the new record's key.
        if(StringUtil.isEmptyOrWhiteSpace(scheme.getKey())){
            return add(scheme);
        }
        CmFrontScheme cmFrontScheme = cmFrontSchemeDao.selectByPrimaryKey(scheme.getKey());
        if(cmFrontScheme==null){
            return add(scheme);
        }
        //修改名称
        if(!StringUtil.isEmptyOrWhiteSpace(scheme.getName())){
            //判断是否修改同名方案
            if(!scheme.getName().equals(cmFrontScheme.getName())) {
                // The duplicate check runs only when a non-blank name differs from the stored one,
                // and it uses the stored type. A blank name leaves the name unchanged.
                List<CmFrontScheme> cmFrontSchemeList = cmFrontSchemeDao.selectByName(cmFrontScheme.getType(), scheme.getName());
                if (cmFrontSchemeList != null && cmFrontSchemeList.size() > 0) {
                    throw new RuntimeException("该名称已被使用！");
                }
                cmFrontScheme.setName(scheme.getName());
            }
        }
        // A null group or content means leave the field as is. Type, bindingUser and userId are
        // never changed by update.
        if(scheme.getGroup()!=null){
            cmFrontScheme.setGroup(scheme.getGroup());
        }
        if(scheme.getContent()!=null){
            cmFrontScheme.setScheme(scheme.getContent());
        }
        // Writes the whole loaded record back, with only the fields changed above differing from
        // what was stored.
        cmFrontSchemeDao.updateByPrimaryKey(cmFrontScheme);
        return cmFrontScheme.getKey();
    }

    @Override
    public void move(String key, Integer order) {
        if(key==null||order==null){
            throw new RuntimeException("参数错误");
        }
        //获取当前移动方案
        CmFrontScheme frontScheme = cmFrontSchemeDao.selectByPrimaryKey(key);
        Assert.notNull(frontScheme,"方案不存在，此次移动无效");
        //获取同级下的所有方案列表
        List<CmFrontScheme> children=cmFrontSchemeDao.selectByType(frontScheme.getType());
        //移除方案本身
        children.removeIf(f->StringUtil.equals(f.getKey(),key));
        //移动pre至order序号位置,order为0则移动到头部
        int preIndex=-1;
        // The moved record is placed right after the sibling whose order equals the target.
        // Example: orders A1 B2 C3 D4, move(D, 2): A,B,C remain, preIndex=1 (B), giving A,B,D,C,
        // so D ends up with order 3.
        for(int i=0;i<children.size();i++){
            if(children.get(i).getOrder().equals(order)){
                preIndex=i;
                break;
            }
        }
        // With no matching order, the target is used as a list index. Order 0, or a negative
        // order, leaves preIndex at -1, which inserts at the head.
        if(preIndex==-1&&order>0){
            preIndex=order;
        }
        // Targets past the end are clamped so the record is appended. Example: with 3 siblings and
        // order 10, preIndex becomes 2 and the record is inserted at index 3. With no siblings,
        // preIndex becomes -1 and the record is inserted at index 0.
        if(preIndex>=children.size()){
            preIndex=children.size()-1;
        }
        //插入到pre所处位置的下方
        children.add(preIndex+1,frontScheme);

        //同步排序号到数据库
        for(int i=0;i<children.size();i++){
            CmFrontScheme child = children.get(i);
            // Renumbers the type contiguously from 1 and writes only the rows whose order actually
            // changed.
            if(child.getOrder().intValue()!=i+1){
                child.setOrder(i+1);
                cmFrontSchemeDao.updateOrderByPrimaryKey(child.getKey(),child.getOrder());
            }
        }
    }

    /**
     * Unlike getDetail and getDetailByKey, this conversion also fills in order and converts
     * bindingUser to a boolean.
     */
    private FrontSchemeDTO convertToDTO(CmFrontScheme scheme) {
        FrontSchemeDTO dto = new FrontSchemeDTO();
        dto.setKey(scheme.getKey());
        dto.setName(scheme.getName());
        dto.setType(scheme.getType());
        dto.setGroup(scheme.getGroup());
        dto.setOrder(scheme.getOrder());
        dto.setBindingUser(ConstantsValue.TRUE_VALUE.equals(scheme.getBindingUser()));
        dto.setContent(scheme.getScheme());
        return dto;
    }
}
