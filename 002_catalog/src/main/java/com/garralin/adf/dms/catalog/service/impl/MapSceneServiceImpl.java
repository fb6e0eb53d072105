/*
 * Serves each user's map scene tree, in which type-0 classes group type-1 scenes and pid "-1"
 * marks the top level. tree and listScene read the current user from the request bound to the
 * thread, load that user's rows once and walk them in memory. tree nests DTOs with keyword pruning
 * and scene counts, while listScene flattens the scenes under a parent. saveScene both creates and
 * updates; it checks type and parent only on creation and checks name uniqueness among the owner's
 * rows under the same parent. Pictures are kept as the UTF-8 bytes of a base64 data URI and
 * returned as that text.
 */
package com.garralin.adf.dms.catalog.service.impl;

import com.garralin.adf.dms.catalog.dao.CmMapSceneDao;
import com.garralin.adf.dms.catalog.dto.mapscene.MapSceneDTO;
import com.garralin.adf.dms.catalog.entity.CmMapScene;
import com.garralin.adf.dms.catalog.service.MapSceneService;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.service.LoginUserService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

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
public class MapSceneServiceImpl implements MapSceneService {

    @Resource
    private LoginUserService loginUserService;
    @Resource
    private CmMapSceneDao mapSceneDao;

    /**
     * Only classes may sit at the top level or act as parents, and scenes are the leaves counted
     * by completeSceneCount.
     */
    protected final static Integer TYPE_CLASS = 0;
    protected final static Integer TYPE_SCENE = 1;

    @Override
    public List<MapSceneDTO> tree(Boolean withPicture, String keyword) {
        // currentRequestAttributes throws IllegalStateException when no request is bound to the
        // thread, so this works only within a web request.
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        LoginUserInfo userInfo = loginUserService.getUserInfo(servletRequestAttributes.getRequest());

        List<CmMapScene> allMapScenes = mapSceneDao.selectAllByUser(userInfo.getUserId());

        // Starts from the top-level pid "-1", and sceneCount is filled afterwards because
        // convertMapScene sets every count to 0.
        List<MapSceneDTO> result = completeChildren(allMapScenes, "-1", withPicture, keyword);
        result.forEach(r -> completeSceneCount(r));
        return result;
    }

    @Override
    public List<MapSceneDTO> listScene(String pid, String keyword) {
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        LoginUserInfo userInfo = loginUserService.getUserInfo(servletRequestAttributes.getRequest());

        List<CmMapScene> allMapScenes = mapSceneDao.selectAllByUser(userInfo.getUserId());
        // Returns the scenes anywhere below pid as one flat list, descending through classes.
        return getAllMapScene(allMapScenes, pid, keyword);
    }

    @Override
    public MapSceneDTO getDetail(String id) {
        // A missing id fails the Assert with IllegalArgumentException; on success the picture text
        // is always included.
        CmMapScene mapScene = mapSceneDao.selectByPrimaryKey(id);

        Assert.notNull(mapScene, "场景不存在！");
        return convertMapScene(true, mapScene);
    }

    @Override
    public String saveScene(CmMapScene editScene, MultipartFile picture, Boolean deletePicture) {
        Assert.notNull(editScene.getName(), "场景名称不能为空！");
        boolean isAdd = true;
        CmMapScene mapScene = new CmMapScene();
        if (editScene.getId() != null) {
            isAdd = false;
            mapScene = mapSceneDao.selectByPrimaryKey(editScene.getId());
            Assert.notNull(mapScene, "更新失败，场景不存在！");
        }else {
            Assert.notNull(editScene.getType(), "未设置场景类型");
            if(!(editScene.getType().equals(TYPE_CLASS) || editScene.getType().equals(TYPE_SCENE))){
                throw new RuntimeException("请设置正确的场景类型！");
            }
            mapScene.setType(editScene.getType());
            mapScene.setId(UUID.randomUUID().toString().replace("-", ""));
            ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
            LoginUserInfo userInfo = loginUserService.getUserInfo(servletRequestAttributes.getRequest());
            mapScene.setUserId(userInfo.getUserId());
            // A parent below the top level must exist and be a class, and at the top level only a
            // class is accepted, so every scene created here has a class parent.
            if (StringUtil.isNotEmpty(editScene.getPid()) && !"-1".equals(editScene.getPid())) {
                CmMapScene parent = mapSceneDao.selectByPrimaryKey(editScene.getPid());
                Assert.notNull(parent, "父分类不存在！");
                if (!TYPE_CLASS.equals(parent.getType())) {
                    throw new RuntimeException("场景只能存在分类下！");
                }
                mapScene.setPid(editScene.getPid());
            } else {
                mapScene.setPid("-1");
                if (!TYPE_CLASS.equals(editScene.getType())) {
                    throw new RuntimeException("请先添加分组！");
                }
            }
        }
        List<CmMapScene> sameNameList = new ArrayList<>();
        // Runs on creation or when the name changes; selectByName matches by name and parent, and
        // the owner filter limits the clash to the same user, so two users may share a name in the
        // same group.
        if (isAdd || !editScene.getName().equals(mapScene.getName())) {
            List<CmMapScene> foundList = mapSceneDao.selectByName(editScene.getName(), mapScene.getPid());
            final Object ownerId = mapScene.getUserId();
            if (foundList != null) {
                sameNameList = ListUtil.findAll(foundList, s -> Objects.equals(ownerId, s.getUserId()));
            }
        }
        if (sameNameList != null && sameNameList.size() > 0) {
            throw new RuntimeException("同组下：" + editScene.getName() +"已存在！");
        }
        mapScene.setName(editScene.getName());
        mapScene.setDesc(editScene.getDesc());
        mapScene.setLocation(editScene.getLocation());
        mapScene.setLayerInfo(editScene.getLayerInfo());
        mapScene.setChartUrl(editScene.getChartUrl());
        // deletePicture takes precedence over an uploaded file; with neither, an updated row keeps
        // its stored picture.
        if (deletePicture) {
            mapScene.setPicture(null);
        } else if (picture != null) {
            String base64Code = getBase64Image(picture);
            mapScene.setPicture(base64Code.getBytes(StandardCharsets.UTF_8));
        }
        if (isAdd) {
            mapSceneDao.insert(mapScene);
        } else {
            mapSceneDao.updateByPrimaryKey(mapScene);
        }

        return mapScene.getId();
    }

    @Override
    public void deleteScene(String id) {
        CmMapScene mapScene = mapSceneDao.selectByPrimaryKey(id);

        Assert.notNull(mapScene, "场景不存在！");

        // Descendants are gathered from every user's rows through the stored parent links, and are
        // deleted together with the scene in one call.
        List<CmMapScene> allMapScenes = mapSceneDao.selectAll();
        List<String> subNodeIdList = getSubSceneIdList(allMapScenes, id);
        subNodeIdList.add(id);
        mapSceneDao.deleteByIdList(subNodeIdList);
    }

    private List<MapSceneDTO> completeChildren(List<CmMapScene> allMapScenes,  String pId,
                                            Boolean withPicture,String keyword) {
        List<MapSceneDTO> dtoList = new ArrayList<>();
        List<CmMapScene> subMapScenes = ListUtil.findAll(allMapScenes, t ->StringUtil.equals(pId,t.getPid()));
        for (CmMapScene scene : subMapScenes) {
            // Children are built before the filter so that a class survives when any descendant
            // matches. For keyword "park", class City holding scenes Central Park and Harbor is
            // kept with only Central Park as its child, and a matching class also gets only its
            // filtered children.
            List<MapSceneDTO> subScenes = completeChildren(allMapScenes, scene.getId(), withPicture, keyword);
            MapSceneDTO mapSceneDTO = convertMapScene(withPicture, scene);
            if (StringUtil.isEmpty(keyword)
                || mapSceneDTO.getName().toLowerCase().contains(keyword.toLowerCase())
                || mapSceneDTO.getId().equals(keyword)
                || subScenes.size() > 0) {
                mapSceneDTO.setChildren(subScenes);
                dtoList.add(mapSceneDTO);
            }
        }
        return dtoList;
    }

    private List<MapSceneDTO> getAllMapScene(List<CmMapScene> allMapScenes, String pId, String keyword) {
        List<MapSceneDTO> dtoList = new ArrayList<>();
        List<CmMapScene> subMapScenes = ListUtil.findAll(allMapScenes, t ->StringUtil.equals(pId,t.getPid()));
        for (CmMapScene scene : subMapScenes) {
            // A null type is treated as a class, so its contents are searched but it is never
            // returned itself; matches come out depth-first in DAO order.
            if(scene.getType() == null || (TYPE_CLASS.equals(scene.getType()))){
                dtoList.addAll(getAllMapScene(allMapScenes, scene.getId(), keyword));
            }else{
                if (StringUtil.isEmpty(keyword)
                    || scene.getName().toLowerCase().contains(keyword.toLowerCase())
                    || scene.getId().equals(keyword)) {
                    dtoList.add(convertMapScene(true, scene));
                }
            }
        }
        return dtoList;
    }

    private List<String> getSubSceneIdList(List<CmMapScene> allMapScenes, String id) {
        List<CmMapScene> children = ListUtil.findAll(allMapScenes, f -> id.equals(f.getPid()));
        List<String> result = new ArrayList<>();
        children.forEach(child -> {
            result.add(child.getId());
            result.addAll(getSubSceneIdList(allMapScenes, child.getId()));
        });
        return result;
    }

    private MapSceneDTO convertMapScene(Boolean withPicture, CmMapScene scene) {
        MapSceneDTO dto = new MapSceneDTO();
        // copyProperties copies the same-named properties. The picture bytes become data-URI text
        // only when withPicture is set, and sceneCount is reset to 0 for completeSceneCount to
        // fill.
        BeanUtils.copyProperties(scene, dto);
        if (withPicture && scene.getPicture() != null) {
            dto.setPictureBase64(new String(scene.getPicture(), StandardCharsets.UTF_8));
        }
        dto.setSceneCount(0);
        return dto;
    }

    private String getBase64Image(MultipartFile file) {
        String fileName = file.getOriginalFilename();
        Assert.notNull(fileName, "未识别到图片的格式！");
        // Uppercasing with Locale.ROOT makes the extension check case-insensitive, so photo.Jpg is
        // accepted.
        fileName = fileName.toUpperCase(Locale.ROOT);
        if (!(fileName.endsWith(".PNG") || fileName.endsWith(".JPG") || fileName.endsWith(".JPEG"))) {
            throw new RuntimeException("图片格式支持：png、jpg或jpeg");
        }
        // The limit is 200 * 1024 = 204800 bytes of the raw upload; the stored base64 text is
        // about a third larger.
        if (file.getSize() > 200 * 1024) {
            throw new RuntimeException("图片大小限制：最大200kb");
        }
        try {
            String picture = Base64.getEncoder().encodeToString(file.getBytes());
            String format = "image/png";
            if (fileName.endsWith(".PNG")) {
                format = "image/png";
            } else if (fileName.endsWith(".JPG") || fileName.endsWith(".JPEG")) {
                format = "image/jpeg";
            }
            // The result reads "data:image/jpeg;base64," or "data:image/png;base64," followed by
            // the encoded bytes.
            picture = "data:" + format + ";base64," + picture;
            return picture;
        } catch (Exception e) {
            throw new RuntimeException("目录图片保存失败！", e);
        }
    }

    /**
     * Returns the number of scenes under dto and stores it on each class it visits. A scene counts
     * 1, and a class adds its class children recursively and each scene child as 1, skipping
     * children of any other type. Class A holding scene s1 and class B with s2 and s3 gets B=2 and
     * A=3.
     */
    private Integer completeSceneCount(MapSceneDTO dto) {
        List<MapSceneDTO> children = dto.getChildren();

        if (TYPE_SCENE.equals(dto.getType())) {
            dto.setSceneCount(1);
            return 1;
        }
        int count = 0;
        for (MapSceneDTO child : children) {
            if (TYPE_CLASS.equals(child.getType())) {
                int sceneCount = completeSceneCount(child);
                count += sceneCount;
            }else if(TYPE_SCENE.equals(child.getType())){
                child.setSceneCount(1);
                count ++;
            }
        }
        dto.setSceneCount(count);
        return count;
    }
}
