/*
 * Manages the current user's display schemes through the DAO: listing, filtering and ordering
 * them, moving one within the order, creating or updating them with an optional uploaded picture,
 * deleting them, and listing group names. Listing and group lookup take the user from the servlet
 * request bound to the current thread, so those calls only work inside a web request. An uploaded
 * picture becomes a data-URI string, is stored as its UTF-8 bytes, and is decoded the same way
 * into pictureBase64 when converted back. The class is transactional with rollback on any
 * Exception, so the several order updates in sort commit or fail together.
 */
package com.garralin.adf.dms.catalog.service.impl;

import com.garralin.adf.dms.catalog.dao.MapViewSchemeDao;
import com.garralin.adf.dms.catalog.dto.view.ViewSchemaCreateDTO;
import com.garralin.adf.dms.catalog.dto.view.ViewSchemaDTO;
import com.garralin.adf.dms.catalog.entity.MapViewScheme;
import com.garralin.adf.dms.catalog.service.ViewSchemaService;
import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.service.LoginUserService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;


@Service
@Transactional(rollbackFor = Exception.class)
public class ViewSchemaServiceImpl implements ViewSchemaService {

    @Resource
    private MapViewSchemeDao viewSchemeDao;

    @Resource
    private LoginUserService loginUserService;

    @Override
    public List<ViewSchemaDTO> listViewSchema(String keyword, Boolean withPicture) {
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes)RequestContextHolder.currentRequestAttributes();
        LoginUserInfo userInfo = loginUserService.getUserInfo(servletRequestAttributes.getRequest());
        List<MapViewScheme> schemeList=new ArrayList<>();
        // withPicture is unboxed here, so a null value throws NullPointerException; both DAO
        // queries are scoped to the current user's id.
        if(withPicture) {
            schemeList = viewSchemeDao.queryByKeywordWithPicture(keyword,userInfo.getUserId());
        }
        else{
            schemeList = viewSchemeDao.queryByKeyword(keyword,userInfo.getUserId());
        }
        return schemeList.stream().map(this::convertToDTO).collect(Collectors.toList());
    }

    @Override
    public List<ViewSchemaDTO> listViewSchema(String keyword, Boolean withPicture, Boolean containsExtType, String extType, Boolean sortByOrder) {
        // With a non-empty extType only schemes of exactly that type are kept; otherwise
        // containsExtType true keeps everything, and false or null keeps only schemes with no
        // type. For example, extType empty and containsExtType false drops a scheme whose type is
        // set.
        List<ViewSchemaDTO> schemaList = listViewSchema(keyword, withPicture).stream()
                .filter(s -> StringUtil.isNotEmpty(extType) ? extType.equals(s.getExtType())
                        : Boolean.TRUE.equals(containsExtType) || StringUtil.isEmpty(s.getExtType()))
                .collect(Collectors.toList());
        if (Boolean.TRUE.equals(sortByOrder)) {
            // Schemes without an order go to the end; List.sort is stable, so equal orders keep
            // the DAO's sequence.
            schemaList.sort(Comparator.comparing(ViewSchemaDTO::getOrder, Comparator.nullsLast(Comparator.naturalOrder())));
        }
        return schemaList;
    }

    @Override
    public void sort(Long id, Integer operate, String extType) {
        Assert.notNull(id, "方案标识不能为空！");
        // Works on the same filtered, ordered list the caller sees for this extType, so only the
        // orders within that group are rewritten.
        List<ViewSchemaDTO> schemaList = listViewSchema(null, false, false, extType, true);
        int index = -1;
        // The scan does not stop at the first hit, so the last matching position is the one used.
        for (int i = 0; i < schemaList.size(); i++) {
            if (id.equals(schemaList.get(i).getSchemaId())) {
                index = i;
            }
        }
        Assert.isTrue(index >= 0, "显示方案不存在！");
        // The index is taken before removal, and the target below is computed against the
        // shortened list.
        ViewSchemaDTO schema = schemaList.remove(index);
        // Operation 0 moves the scheme to the top, 1 to the bottom, 2 up one place and 3 down one
        // place, each clamped to the list bounds. Example: for [A,B,C], moving C up removes index
        // 2 to get [A,B], inserts at max(1,0)=1 and gives [A,C,B].
        if (Integer.valueOf(0).equals(operate)) {
            index = 0;
        } else if (Integer.valueOf(1).equals(operate)) {
            index = schemaList.size();
        } else if (Integer.valueOf(2).equals(operate)) {
            index = Math.max(index - 1, 0);
        } else if (Integer.valueOf(3).equals(operate)) {
            index = Math.min(index + 1, schemaList.size());
        } else {
            throw new RuntimeException("不支持的排序操作");
        }
        schemaList.add(index, schema);
        // Every scheme in the group is renumbered 1..n, so gaps or null orders left from earlier
        // data are normalised on each move.
        for (int i = 0; i < schemaList.size(); i++) {
            viewSchemeDao.updateOrderByPrimaryKey(schemaList.get(i).getSchemaId(), i + 1);
        }
    }

    @Override
    public ViewSchemaDTO getViewSchemaDetail(Long schemaId) {
        MapViewScheme schema = viewSchemeDao.selectByPrimaryKey(schemaId);
        // Returns null rather than failing when no row has this id.
        if (schema == null) return null;

        return convertToDTO(schema);
    }

    @Override
    public void addOrUpdateViewSchema(ViewSchemaCreateDTO schemaDTO,Boolean deletePicture) {
        MapViewScheme schema = new MapViewScheme();

        Assert.notNull(schemaDTO.getName(), "方案名称不能为空！");
        Assert.notNull(schemaDTO.getCatalogModel(), "目录模式不能为空！");

        boolean isAdd = true;
        //更新时加载已有方案
        if (schemaDTO.getSchemaId() != null) {
            isAdd = false;
            schema = viewSchemeDao.selectByPrimaryKey(schemaDTO.getSchemaId());
            Assert.notNull(schema, "更新失败，显示方案不存在！");
        }

        List<MapViewScheme> sameNameList = new ArrayList<>();
        //检查名称
        if (isAdd || !schemaDTO.getName().equals(schema.getName())) {
            sameNameList = viewSchemeDao.selectByName(schemaDTO.getName());
        }

        if (sameNameList != null && sameNameList.size() > 0) {
            throw new RuntimeException("显示方案：" + schemaDTO.getName() + "已存在！");
        }

        schema.setName(schemaDTO.getName());
        schema.setGroupName(schemaDTO.getGroupName());
        schema.setCatalogModel(schemaDTO.getCatalogModel());
        schema.setAppCatalogId(schemaDTO.getAppCatalogId());
        schema.setCardId(schemaDTO.getCardId());
        schema.setLayerInfo(schemaDTO.getLayerInfo());
        schema.setLocation(schemaDTO.getLocation());
        schema.setChartUrl(schemaDTO.getChartUrl());
        schema.setDesc(schemaDTO.getDesc());
        schema.setExtType(schemaDTO.getExtType());
        schema.setHotkey(schemaDTO.getHotkey());

        // deletePicture is unboxed and wins over any upload; with neither, an insert has no
        // picture and an update keeps the stored one.
        if(deletePicture){
            schema.setPicture(null);
        }else if (schemaDTO.getPicture() != null) {
            String base64Code = getBase64Image(schemaDTO.getPicture());

            // The stored bytes are the text of the data URI, not the image itself; convertToDTO
            // reverses this with the same charset.
            byte[] picture = base64Code.getBytes(StandardCharsets.UTF_8);
            schema.setPicture(picture);
        }

        if (isAdd) {
            ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes)RequestContextHolder.currentRequestAttributes();
            LoginUserInfo userInfo = loginUserService.getUserInfo(servletRequestAttributes.getRequest());
            schema.setUserId(userInfo.getUserId());
            // A missing isPublic flag is treated as false when adding.
            schema.setIsPublic(schemaDTO.getIsPublic() != null && schemaDTO.getIsPublic() ? ConstantsValue.TRUE_VALUE: ConstantsValue.FALSE_VALUE);

            viewSchemeDao.insert(schema);
        } else {
            // On update the flag can only go from private to public; sending false leaves a public
            // scheme public.
            if (ConstantsValue.FALSE_VALUE.equals(schema.getIsPublic()) && schemaDTO.getIsPublic() != null && schemaDTO.getIsPublic()) {
                schema.setIsPublic(ConstantsValue.TRUE_VALUE);
            }
            viewSchemeDao.updateByPrimaryKey(schema);
        }
    }

    @Override
    public void deleteViewSchema(Long schemaId) {
        viewSchemeDao.deleteByPrimaryKey(schemaId);
    }

    @Override
    public List<String> groupList() {
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes)RequestContextHolder.currentRequestAttributes();
        LoginUserInfo userInfo = loginUserService.getUserInfo(servletRequestAttributes.getRequest());
        return viewSchemeDao.queryGroupList(userInfo.getUserId());
    }

    private ViewSchemaDTO convertToDTO(MapViewScheme schema) {
        ViewSchemaDTO schemaDTO = new ViewSchemaDTO();
        // Copies the properties whose names and types match; id and isPublic then need explicit
        // handling because the DTO names or types them differently.
        BeanUtils.copyProperties(schema, schemaDTO);

        schemaDTO.setSchemaId(schema.getId());

        if (schema.getPicture() != null) {
            schemaDTO.setPictureBase64(new String((byte[]) schema.getPicture(), StandardCharsets.UTF_8));
        }

        schemaDTO.setIsPublic(ConstantsValue.TRUE_VALUE.equals(schema.getIsPublic()));

        return schemaDTO;
    }

    /**
     * Accepts only png, jpg, jpeg or svg files up to 1048576 bytes and returns them as a data URI.
     * Example: "logo.svg" is uppercased to "LOGO.SVG" and yields "data:image/svg+xml;base64,..."
     * followed by the encoded bytes.
     */
    private String getBase64Image(MultipartFile file) {
        String fileName = file.getOriginalFilename();
        Assert.notNull(fileName, "未识别到图片的格式！");
        // Locale.ROOT keeps the extension check independent of the server's default locale.
        fileName = fileName.toUpperCase(Locale.ROOT);

        if (!fileName.endsWith(".PNG") && !fileName.endsWith(".SVG") && !fileName.endsWith(".JPG") && !fileName.endsWith(".JPEG")) {
            throw new RuntimeException("图片格式支持：png、jpg、jpeg或svg");
        }

        if (file.getSize() > 1024 * 1024) {//不超过1M
            throw new RuntimeException("图片大小限制：最大1M");
        }

        try {
            String picture = Base64.getEncoder().encodeToString(file.getBytes());

            // The extension check above guarantees one branch matches, so this default is only a
            // fallback.
            String format = "image/png";
            if (fileName.endsWith(".PNG")) {
                format = "image/png";
            } else if (fileName.endsWith(".SVG")) {
                format = "image/svg+xml";
            } else if (fileName.endsWith(".JPG") || fileName.endsWith(".JPEG")) {
                format = "image/jpeg";
            }
            picture = "data:" + format + ";base64," + picture;
            return picture;

        } catch (Exception e) {
            // Read or encoding failures, such as IOException from getBytes, are rethrown unchecked
            // so the transaction rolls back.
            throw new RuntimeException("目录图片保存失败！", e);
        }
    }
}
