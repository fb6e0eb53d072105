/*
 * Manages material records kept in one table through CmMaterialDao: rows from selectRoot are
 * listed as types, rows whose groupId names a type are groups, and rows whose groupId names a
 * group are materials with content bytes and an optional PNG thumbnail. Each insert, move or
 * delete of material content is followed by a call on MaterialCacheManager, which keeps a copy
 * keyed by group id and source name. Reads try that cache first, then fall back to the stored
 * content and write it back to the cache. Export writes a zip holding metadata.json plus one entry
 * per material, and import reads the same layout back, so the two must change together.
 */
package com.garralin.adf.dms.config.service.impl;

import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.garralin.adf.dms.common.util.DownloadUtil;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.FileViewerUtil;
import com.garralin.adf.dms.common.util.ImageUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.ObjectCloseUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.util.ZipAndRarUtil;
import com.garralin.adf.dms.config.component.MaterialCacheManager;
import com.garralin.adf.dms.config.dao.CmMaterialDao;
import com.garralin.adf.dms.config.dto.material.MaterialDTO;
import com.garralin.adf.dms.config.dto.material.MaterialGroupDTO;
import com.garralin.adf.dms.config.dto.material.MaterialImportStrategy;
import com.garralin.adf.dms.config.entity.CmMaterial;
import com.garralin.adf.dms.config.service.MaterialService;
import com.garralin.adf.gis.basic.PageList;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Resource;
import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.util.FileCopyUtils;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
@Transactional(rollbackFor = Exception.class)
public class MaterialServiceImpl implements MaterialService {

    private static final Logger log = LoggerFactory.getLogger(MaterialServiceImpl.class);

    /**
     * 允许生成缩略图的图片类型
     */
    private static final List<String> THUMBNAIL_IMAGE_TYPES = Arrays.asList("png", "jpg", "gif");

    /**
     * 缩略图目标宽度
     */
    private static final int THUMBNAIL_WIDTH = 58;

    /**
     * 缩略图目标高度
     */
    private static final int THUMBNAIL_HEIGHT = 48;

    /**
     * Single DAO for types, groups and materials alike; the only thing that links the levels is
     * each row's groupId.
     */
    @Resource
    private CmMaterialDao cmMaterialDao;

    /**
     * Receives the group id and source name of every content change, so those two values must be
     * known before any row is updated or deleted.
     */
    @Resource
    private MaterialCacheManager materialCacheManager;

    /**
     * The root rows are sorted in memory by creation time, oldest first, so a root row with a null
     * createTime makes the comparator throw. copyProperties fills only the properties the DTO
     * shares with the entity, so the materials list stays unset here.
     */
    @Override
    public List<MaterialGroupDTO> listTypes() {
        List<CmMaterial> cmMaterials = cmMaterialDao.selectRoot();
        cmMaterials.sort(Comparator.comparing(CmMaterial::getCreateTime));
        List<MaterialGroupDTO> groupDTOS = new ArrayList<>();
        cmMaterials.forEach(m -> {
            MaterialGroupDTO groupDTO = new MaterialGroupDTO();
            BeanUtils.copyProperties(m, groupDTO);
            groupDTOS.add(groupDTO);
        });
        return groupDTOS;
    }

    /**
     * The outer query for the type's groups is not paged. When withChildren is TRUE, each group
     * gets its own child query, limited to the first page of childrenCount rows. For example,
     * childrenCount 4 and three groups cause three extra queries, each giving at most 4 materials.
     * A null withChildren counts as false.
     */
    @Override
    public List<MaterialGroupDTO> listGroups(String typeId, Boolean withChildren, Integer childrenCount) {
        List<CmMaterial> cmMaterials = cmMaterialDao.selectByGroupId(typeId, null);
        List<MaterialGroupDTO> groupDTOS = new ArrayList<>();

        cmMaterials.forEach(m -> {
            MaterialGroupDTO groupDTO = new MaterialGroupDTO();
            BeanUtils.copyProperties(m, groupDTO);
            groupDTOS.add(groupDTO);

            if (Boolean.TRUE.equals(withChildren)) {
                // PageHelper.startPage applies only to the next query on this thread, so it must
                // stay directly before the child query, inside the loop.
                PageHelper.startPage(1, childrenCount);
                PageInfo<CmMaterial> children = new PageInfo<>(cmMaterialDao.selectByGroupId(groupDTO.getId(), null));
                groupDTO.setMaterials(ListUtil.convertAll(children.getList(), this::convert));
            }
        });

        return groupDTOS;
    }

    @Override
    public PageList<MaterialDTO> listMaterials(String groupId, String keyword, Integer pageIndex, Integer rows) {
        // pageIndex is zero-based but PageHelper pages start at 1, so pageIndex 0 with rows 20
        // returns rows 1 to 20. A null pageIndex fails on unboxing.
        PageHelper.startPage(pageIndex + 1, rows);
        PageInfo<CmMaterial> cmMaterialPageInfo = new PageInfo<>(cmMaterialDao.selectByGroupId(groupId, keyword));
        List<MaterialDTO> materialDTOS = ListUtil.convertAll(cmMaterialPageInfo.getList(), this::convert);
        return new PageList<>(materialDTOS, cmMaterialPageInfo.getTotal());
    }

    /**
     * An empty id means create and anything else means update. In both cases the parent type given
     * by groupId must exist, and the name must be unique among the rows under that same parent.
     */
    @Override
    public String saveGroup(MaterialGroupDTO group) {
        if (StringUtil.isEmptyOrWhiteSpace(group.getGroupId())) {
            throw new RuntimeException("未设置所属类型");
        }

        CmMaterial rootMaterial = cmMaterialDao.selectByPrimaryKey(group.getGroupId());
        if (rootMaterial == null) {
            throw new RuntimeException(group.getGroupId() + "类型不存在");
        }

        if (StringUtil.isEmpty(group.getId())) {
            // Assert.isTrue throws IllegalArgumentException, not RuntimeException, when the name
            // is already taken under this type.
            Assert.isTrue(cmMaterialDao.selectIdByName(group.getGroupId(), group.getName()).size() == 0, "分组名称[" + group.getName() + "]已存在");

            CmMaterial cmMaterial = new CmMaterial();
            // New groups get a snowflake id string; uploaded materials instead get a 32-character
            // UUID without dashes.
            cmMaterial.setId(IdUtil.getSnowflakeNextIdStr());
            cmMaterial.setName(group.getName());
            cmMaterial.setDesc(group.getDesc());
            cmMaterial.setGroupId(group.getGroupId());
            cmMaterial.setCreateTime(new Date());
            cmMaterialDao.insert(cmMaterial);

            return cmMaterial.getId();
        } else {
            CmMaterial cmMaterial = cmMaterialDao.selectByPrimaryKey(group.getId());
            if (cmMaterial == null) {
                log.error(group.getId());
                throw new RuntimeException("分组不存在");
            }

            List<String> existIds = cmMaterialDao.selectIdByName(group.getGroupId(), group.getName());
            // A rename is allowed when the name is free, or when the rows with that name include
            // this same group; only a name held by a different row is rejected.
            if (!existIds.isEmpty() && !existIds.contains(group.getId())) {
                throw new RuntimeException("分组名称[" + group.getName() + "]已存在");
            }

            // A fresh entity carrying only id, name and desc is passed to the selective update, so
            // the parent groupId and createTime are not given new values.
            cmMaterial = new CmMaterial();
            cmMaterial.setId(group.getId());
            cmMaterial.setName(group.getName());
            cmMaterial.setDesc(group.getDesc());
            cmMaterialDao.updateByPrimaryKeySelective(cmMaterial);

            return cmMaterial.getId();
        }
    }

    /**
     * Child materials are removed by groupId before the group row itself, and the cache is cleared
     * last. No check is made that the id exists.
     */
    @Override
    public void deleteGroup(String id) {
        cmMaterialDao.deleteByGroupId(id);
        cmMaterialDao.deleteByPrimaryKey(id);
        materialCacheManager.deleteGroup(id);
    }

    /**
     * Each file becomes one material row. For example, uploading road.png to a group that already
     * holds "road" gives the name road_1, a source name of road_1 + uid + ".png", and type png.
     * The uid is both the row id and part of the source name. Ids are returned in upload order.
     */
    @Override
    @SneakyThrows
    public List<String> uploadMaterial(String groupId, MultipartFile[] files) {
        CmMaterial groupMaterial = cmMaterialDao.selectByPrimaryKey(groupId);
        if (groupMaterial == null) {
            log.error(groupId);
            throw new RuntimeException("分组不存在");
        }

        List<String> ids = new ArrayList<>();
        for (MultipartFile file : files) {
            String ogrFileName = file.getOriginalFilename();
            String uid = UUID.randomUUID().toString().replace("-", "");
            String name = FileUtil.getFileNameWithoutExtension(ogrFileName);
            // The name check runs against rows inserted earlier in this same loop, so two files
            // with one base name in a batch get distinct names.
            name = getNewName(name, groupId);
            String srcName = name + uid + FileUtil.getExtension(ogrFileName);

            // 计算素材类型
            String type = StringUtil.trimStart(FileUtil.getExtension(srcName), ".").toLowerCase();

            // 读取素材
            byte[] content = file.getBytes();
            CmMaterial cmMaterial = new CmMaterial();

            cmMaterial.setId(uid);
            cmMaterial.setName(name);
            cmMaterial.setSourceName(srcName);
            cmMaterial.setGroupId(groupId);
            cmMaterial.setType(type);
            cmMaterial.setCreateTime(new Date());
            cmMaterial.setContent(content);
            // The thumbnail stays null unless the type is png, jpg or gif and the image is larger
            // than 58x48; for example, a .jpeg file gets no thumbnail.
            cmMaterial.setThumbnail(createThumbnailIfSupported(type, content));

            cmMaterialDao.insert(cmMaterial);
            // The cache copy is written only after the row insert succeeds, under the same group
            // id and source name that reads look up.
            materialCacheManager.saveMaterial(groupId, srcName, file);

            ids.add(cmMaterial.getId());
        }

        return ids;
    }

    @Override
    public void renameMaterial(String id, String name) {
        CmMaterial cmMaterial = cmMaterialDao.selectByPrimaryKey(id);
        if (cmMaterial == null) {
            log.error(id);
            throw new RuntimeException("素材不存在");
        }

        // Same uniqueness rule as for groups, checked within the material's own group. Only the
        // display name changes; sourceName, and so the cached file name, stays as it was.
        List<String> existIds = cmMaterialDao.selectIdByName(cmMaterial.getGroupId(), name);
        if (!existIds.isEmpty() && !existIds.contains(cmMaterial.getId())) {
            throw new RuntimeException("名称[" + name + "]已存在");
        }

        cmMaterial = new CmMaterial();
        cmMaterial.setId(id);
        cmMaterial.setName(name);
        cmMaterialDao.updateByPrimaryKeySelective(cmMaterial);
    }

    /**
     * Ids with no row are skipped without error. The row is loaded before deletion so the cache
     * manager still receives its group id and source name.
     */
    @Override
    public void deleteMaterial(String[] ids) {
        for (String id : ids) {
            CmMaterial cmMaterial = cmMaterialDao.selectByPrimaryKey(id);
            if (cmMaterial != null) {
                cmMaterialDao.deleteByPrimaryKey(id);
                materialCacheManager.deleteMaterial(cmMaterial);
            }
        }
    }

    /**
     * The target group must exist, and missing material ids are skipped. For example, material
     * ab12 named road with a .png source, moving into a group that already has "road", becomes
     * road_1 with source name road_1ab12.png.
     */
    @Override
    public void move2Group(String[] ids, String newGroupId) {
        CmMaterial newGroupMaterial = cmMaterialDao.selectByPrimaryKey(newGroupId);
        if (newGroupMaterial == null) {
            log.error(newGroupId);
            throw new RuntimeException("分组不存在");
        }

        for (String id : ids) {
            CmMaterial cmMaterial = cmMaterialDao.selectByPrimaryKey(id);
            if (cmMaterial != null) {
                String newName = getNewName(cmMaterial.getName(), newGroupId);
                String newSourceName = newName + cmMaterial.getId() + FileUtil.getExtension(cmMaterial.getSourceName());

                CmMaterial newMaterial = new CmMaterial();
                newMaterial.setId(id);
                newMaterial.setName(newName);
                newMaterial.setSourceName(newSourceName);
                newMaterial.setGroupId(newGroupId);
                cmMaterialDao.updateByPrimaryKeySelective(newMaterial);

                // The old group id and old source name come from the row read before the update,
                // because the cache must locate the file where it was stored.
                materialCacheManager.move2Group(newMaterial, cmMaterial.getGroupId(), cmMaterial.getSourceName());
            }
        }
    }

    @Override
    public MaterialDTO getMaterialDetail(String id) {
        CmMaterial cmMaterial = cmMaterialDao.selectByPrimaryKey(id);
        if (cmMaterial == null) {
            log.error(id);
            throw new RuntimeException("素材不存在");
        }

        return convert(cmMaterial);
    }

    /**
     * Returns null when the row is missing or no non-empty content exists; the caller owns and
     * closes the returned stream. Rows without a source name fall back to the id, or id.type, for
     * example ab12.png, as the cache key.
     */
    @Override
    public InputStream openMaterialContent(String id) {
        CmMaterial material = cmMaterialDao.selectByPrimaryKey(id);
        if (material == null) {
            return null;
        }
        String sourceName = material.getSourceName();
        if (StringUtil.isEmptyOrWhiteSpace(sourceName)) {
            sourceName = material.getId();
            if (StringUtil.isNotEmpty(material.getType())) {
                sourceName = material.getId() + "." + material.getType();
            }
        }

        if (StringUtil.isNotEmpty(material.getGroupId()) && StringUtil.isNotEmpty(sourceName)) {
            InputStream inputStream = materialCacheManager.getMaterialInputStream(material.getGroupId(), sourceName);
            if (inputStream != null) {
                return inputStream;
            }
        }

        // Content is used only when the DAO returns a non-empty byte array; it is then written
        // back to the cache so the next call is served from there.
        Object content = cmMaterialDao.selectContent(material.getId());
        if (content instanceof byte[] && ((byte[]) content).length != 0) {
            byte[] bytes = (byte[]) content;
            if (StringUtil.isNotEmpty(material.getGroupId()) && StringUtil.isNotEmpty(sourceName)) {
                materialCacheManager.saveMaterial(material.getGroupId(), sourceName, bytes);
            }
            return new ByteArrayInputStream(bytes);
        }
        return null;
    }

    /**
     * Serves two kinds of request. If the row has no source name, the id itself is used as the
     * group id and the sourceName argument picks the cached file. Otherwise the argument is
     * replaced by the row's own values. Assert.notNull throws IllegalArgumentException when the
     * row is missing.
     */
    @Override
    @SneakyThrows
    public void viewMaterial(String id, String sourceName, HttpServletRequest request, HttpServletResponse response) {
        CmMaterial cmMaterial = cmMaterialDao.selectByPrimaryKey(id);
        Assert.notNull(cmMaterial, "素材不存在");
        if (cmMaterial.getSourceName() == null) {
            String groupId = id;
            boolean success = materialCacheManager.viewMaterial(groupId, sourceName, request, response);
            if (!success) {
                response.setStatus(HttpStatus.NOT_FOUND.value());
            }
            return;
        }
        // 查询视图文件是否下载到本地
        String groupId = cmMaterial.getGroupId();
        sourceName = cmMaterial.getSourceName();
        // A true result means the cache manager has already written the response, so nothing more
        // may be written here.
        boolean success = materialCacheManager.viewMaterial(groupId, sourceName, request, response);
        if (success) {
            return;
        }

        //进行查询并返回
        try {
            // On a cache miss the stored bytes are cached and then streamed. Any failure,
            // including a cast of unexpected content, is logged and becomes a 404.
            byte[] content = (byte[]) cmMaterialDao.selectContent(cmMaterial.getId());
            if (content == null) {
                response.setStatus(HttpStatus.NOT_FOUND.value());
                return;
            }
            materialCacheManager.saveMaterial(groupId, sourceName, content);
            try (InputStream inputStream = new ByteArrayInputStream(content)) {
                FileViewerUtil.viewFileStream(inputStream, sourceName, content.length, request, response);
            }
        } catch (Exception e) {
            log.error(id + "/" + sourceName, e);
            response.setStatus(HttpStatus.NOT_FOUND.value());
        }
    }

    /**
     * ids is a comma-separated list of material ids; when it is empty, null is passed in place of
     * the array. Each material becomes one zip entry named by display name plus extension, with
     * GBK-encoded entry names.
     */
    @Override
    public void download(String groupId, String ids, HttpServletRequest request, HttpServletResponse response) {
        CmMaterial groupMaterial = cmMaterialDao.selectByPrimaryKey(groupId);
        Assert.notNull(groupMaterial, "素材分组不存在");
        List<CmMaterial> cmMaterials = cmMaterialDao.selectByIds(groupId, StringUtil.isEmpty(ids) ? null : ids.split(","));
        if (cmMaterials.size() == 0) {
            log.error(ids);
            throw new RuntimeException("素材不存在");
        }

        ZipOutputStream out = null;
        try {
            // Headers and the content type are set before getOutputStream, because they cannot
            // change once the body starts.
            DownloadUtil.setDownloadFileName(groupMaterial.getName() + ".zip", request, response);
            response.setContentType("application/x-download");
            response.setCharacterEncoding("UTF-8");
            OutputStream outputStream = response.getOutputStream();
            out = new ZipOutputStream(outputStream, Charset.forName("GBK"));
            List<String> zipPathList = new ArrayList<>();
            for (CmMaterial cmMaterial : cmMaterials) {
                // 路径名称使用名称
                String inZipPath = cmMaterial.getName() + FileUtil.getExtension(cmMaterial.getSourceName());
                // A path that is already used gets _1 before its extension: two materials named
                // road with .png sources give road.png and road_1.png.
                if (zipPathList.contains(inZipPath)) {
                    inZipPath = cmMaterial.getName() + "_1" + FileUtil.getExtension(cmMaterial.getSourceName());
                }
                out.putNextEntry(new ZipEntry(inZipPath));
                zipPathList.add(inZipPath);
                // Database content comes first and the cache is only the fallback. If both are
                // absent, the entry is still written, but empty.
                byte[] content = (byte[]) cmMaterialDao.selectContent(cmMaterial.getId());
                if (content == null) {
                    try (InputStream inputStream = materialCacheManager.getMaterialInputStream(groupId, cmMaterial.getSourceName())) {
                        if (inputStream != null) {
                            content = FileCopyUtils.copyToByteArray(inputStream);
                        }
                    } catch (Exception e) {
                        log.error(cmMaterial.getSourceName(), e);
                    }
                }
                if (content != null) {
                    out.write(content);
                }
                out.closeEntry();
            }
        } catch (Exception e) {
            throw new RuntimeException("素材下载失败：" + e.getMessage(), e);
        } finally {
            // Closing the zip stream writes the central directory; ZipOutputStream also closes the
            // response stream beneath it.
            ObjectCloseUtil.close(out);
        }
    }

    /**
     * Builds the file that importGroup reads: metadata.json comes first, then one entry per
     * material named display name plus extension, which is the name import looks for. An empty
     * group throws before any header is written.
     */
    @Override
    public void exportGroup(String groupId, HttpServletRequest request, HttpServletResponse response) {
        CmMaterial groupMaterial = cmMaterialDao.selectByPrimaryKey(groupId);
        Assert.notNull(groupMaterial, "素材分组不存在");
        List<CmMaterial> cmMaterials = cmMaterialDao.selectByGroupId(groupId, null);
        if (cmMaterials.size() == 0) {
            throw new RuntimeException("分组内不存在待导出素材");
        }

        ZipOutputStream out = null;
        try {
            DownloadUtil.setDownloadFileName(groupMaterial.getName() + ".gmt", request, response);
            response.setContentType("application/x-download");
            response.setCharacterEncoding("UTF-8");
            OutputStream outputStream = response.getOutputStream();
            out = new ZipOutputStream(outputStream, Charset.forName("GBK"));

            JSONObject jsonObject = new JSONObject();
            // The whole group row is serialized here; import reads back its id, name and desc.
            jsonObject.put("group", groupMaterial);
            // The material list is built by hand so that thumbnails travel as Base64 strings and
            // content stays out of the JSON.
            jsonObject.put("list", buildMaterialMetadataList(cmMaterials));
            byte[] metadata = jsonObject.toJSONString().getBytes("UTF-8");
            out.putNextEntry(new ZipEntry("metadata.json"));
            out.write(metadata);
            out.closeEntry();

            List<String> zipPathList = new ArrayList<>();
            for (CmMaterial cmMaterial : cmMaterials) {
                // 路径名称使用名称
                String inZipPath = cmMaterial.getName() + FileUtil.getExtension(cmMaterial.getSourceName());
                if (zipPathList.contains(inZipPath)) {
                    inZipPath = cmMaterial.getName() + "_1" + FileUtil.getExtension(cmMaterial.getSourceName());
                }
                out.putNextEntry(new ZipEntry(inZipPath));
                zipPathList.add(inZipPath);
                byte[] content = (byte[]) cmMaterialDao.selectContent(cmMaterial.getId());
                if (content == null) {
                    try (InputStream inputStream = materialCacheManager.getMaterialInputStream(groupId, cmMaterial.getSourceName())) {
                        if (inputStream != null) {
                            content = FileCopyUtils.copyToByteArray(inputStream);
                        }
                    } catch (Exception e) {
                        log.error(cmMaterial.getSourceName(), e);
                    }
                }
                if (content != null) {
                    out.write(content);
                }
                out.closeEntry();
            }
        } catch (Exception e) {
            throw new RuntimeException("素材导出失败：" + e.getMessage(), e);
        } finally {
            ObjectCloseUtil.close(out);
        }
    }

    /**
     * Unzips the uploaded package into a fresh temp directory, reads metadata.json, makes sure the
     * exported group exists under typeId, and then inserts or merges each material according to
     * importStrategy. Returns the group's name. Any failure is logged and rethrown wrapped in a
     * RuntimeException.
     */
    @Override
    public String importGroup(String typeId, Integer importStrategy, MultipartFile file) {
        CmMaterial typeMaterial = cmMaterialDao.selectByPrimaryKey(typeId);
        Assert.notNull(typeMaterial, typeId + "分类不存在");

        File tempDir = null;
        try {
            tempDir = FileUtil.createTempDir(UUID.randomUUID().toString());
            // The upload's own file name is resolved inside the temp directory, so a name such as
            // ../x.zip is rejected before anything is written.
            File localFile = resolveInDir(tempDir, file.getOriginalFilename());
            file.transferTo(localFile); //接收上传文件
            ZipAndRarUtil.unZipFiles(localFile, tempDir + File.separator); //解压上传压缩包

            //读取配置文件
            File metadataFile = new File(tempDir, "metadata.json");
            if (!metadataFile.exists()) {
                throw new RuntimeException("文件格式不正确");
            }
            byte[] data = Files.readAllBytes(metadataFile.toPath());
            JSONObject jsonObject = JSON.parseObject(data, JSONObject.class);
            CmMaterial group = jsonObject.getObject("group", CmMaterial.class);
            // The list is parsed twice, once as entities and once as raw objects, and the two are
            // matched by index. The raw form keeps the thumbnail as its exported Base64 string.
            List<CmMaterial> materialList = JSON.parseArray(jsonObject.getString("list"), CmMaterial.class);
            List<JSONObject> materialMetadataList = JSON.parseArray(jsonObject.getString("list"), JSONObject.class);
            if (materialList == null || materialList.size() == 0) {
                throw new RuntimeException("素材列表为空");
            }
            // The exported group id is kept. An existing group with that id is reused as it is,
            // without a new name, description or parent.
            String groupId = group.getId();
            CmMaterial groupMaterial = cmMaterialDao.selectByPrimaryKey(groupId);
            if (groupMaterial == null) {
                groupMaterial = new CmMaterial();
                groupMaterial.setId(groupId);
                groupMaterial.setName(group.getName());
                groupMaterial.setDesc(group.getDesc());
                groupMaterial.setGroupId(typeId);
                groupMaterial.setCreateTime(new Date());
                cmMaterialDao.insert(groupMaterial);
            }

            MaterialImportStrategy strategy = MaterialImportStrategy.getByValue(importStrategy);
            for (int index = 0; index < materialList.size(); index++) {
                CmMaterial material = materialList.get(index);
                JSONObject materialMetadata = materialMetadataList == null || materialMetadataList.size() <= index ? null : materialMetadataList.get(index);
                String materialId = material.getId();
                String name = material.getName();
                // The file is looked up by the same name + extension rule that exportGroup uses
                // for entry paths. A missing file is only logged and that material is skipped.
                String srcFileName = name + FileUtil.getExtension(material.getSourceName());
                String materialSrcName = material.getSourceName();
                String materialType = normalizeMaterialType(material.getType(), srcFileName);
                File srcFile = resolveInDir(tempDir, srcFileName);
                if (!srcFile.exists()) {
                    log.error(srcFileName + "文件不存在");
                } else {
                    byte[] fileContent = Files.readAllBytes(srcFile.toPath());
                    byte[] thumbnail = decodeThumbnail(materialMetadata == null ? null : materialMetadata.get("thumbnail"));
                    CmMaterial cmMaterial = cmMaterialDao.selectByPrimaryKey(materialId);
                    // An existing id is handled by strategy: Skip ignores it, Overwrite replaces
                    // content, thumbnail and type on the loaded row and refreshes the cache,
                    // Append inserts a copy under a new UUID, and any other value skips it.
                    if (cmMaterial != null) {
                        if (strategy == MaterialImportStrategy.Skip) {
                            continue;
                        } else if (strategy == MaterialImportStrategy.Overwrite) {
                            if (thumbnail == null) {
                                thumbnail = createThumbnailIfSupported(materialType, fileContent);
                            }
                            cmMaterial.setContent(fileContent);
                            cmMaterial.setThumbnail(thumbnail);
                            cmMaterial.setType(materialType);
                            cmMaterialDao.updateByPrimaryKey(cmMaterial);

                            materialCacheManager.saveMaterial(groupId, materialSrcName, fileContent);
                            continue;
                        } else if (strategy == MaterialImportStrategy.Append) {
                            materialId = UUID.randomUUID().toString().replace("-", "");
                        } else {
                            continue;
                        }
                    }

                    // New rows get a unique name in the group and a rebuilt source name, following
                    // the same name + id + extension pattern that uploadMaterial uses.
                    name = getNewName(name, groupId);
                    materialSrcName = name + materialId + FileUtil.getExtension(srcFileName);

                    // An exported thumbnail is reused; otherwise one is generated from the file
                    // bytes.
                    if (thumbnail == null) {
                        thumbnail = createThumbnailIfSupported(materialType, fileContent);
                    }

                    cmMaterial = new CmMaterial();
                    cmMaterial.setId(materialId);
                    cmMaterial.setName(name);
                    cmMaterial.setSourceName(materialSrcName);
                    cmMaterial.setGroupId(groupId);
                    cmMaterial.setType(materialType);
                    cmMaterial.setCreateTime(new Date());
                    cmMaterial.setContent(fileContent);
                    cmMaterial.setThumbnail(thumbnail);

                    cmMaterialDao.insert(cmMaterial);
                    materialCacheManager.saveMaterial(groupId, materialSrcName, fileContent);
                }
            }

            return groupMaterial.getName();
        } catch (Exception e) {
            log.error(file.getOriginalFilename() + "素材包导入失败");
            throw new RuntimeException(e);
        } finally {
            // The temp directory is removed whether the import succeeds or fails; Spring returns
            // false when tempDir is still null.
            FileSystemUtils.deleteRecursively(tempDir);
        }
    }

    /**
     * The URL path uses the id plus the display name with the source extension. For example, id
     * ab12, name road and source road_1ab12.png give /material/ab12/road.png. A stored thumbnail
     * is turned into a Base64 data URI.
     */
    private MaterialDTO convert(CmMaterial cmMaterial) {
        MaterialDTO materialDTO = new MaterialDTO();
        BeanUtils.copyProperties(cmMaterial, materialDTO);

        String name = cmMaterial.getName() + FileUtil.getExtension(cmMaterial.getSourceName());
        materialDTO.setUrl(String.format("/material/%s/%s", cmMaterial.getId(), name));

        if (cmMaterial.getThumbnail() != null) {
            // 缩略图转为Base64 Data URI
            String base64Str = ImageUtil.toBase64DataUri((byte[]) cmMaterial.getThumbnail(), null);
            materialDTO.setThumbnail(base64Str);
        }
        return materialDTO;
    }

    /**
     * Both paths are made canonical before the prefix check, so names with .. or links are
     * compared as real locations. For example, ../x.png resolves outside the directory and throws
     * IOException.
     */
    private File resolveInDir(File dir, String name) throws IOException {
        File baseDir = dir.getCanonicalFile();
        File target = new File(baseDir, name).getCanonicalFile();
        if (!target.toPath().startsWith(baseDir.toPath())) {
            throw new IOException(name + "路径不合法");
        }
        return target;
    }

    /**
     * The suffix is always added to the original name, never stacked on a previous try. If road
     * and road_1 exist, the result is road_2. Each try costs one query.
     */
    private String getNewName(String name, String groupId) {
        String newName = name;
        int i = 1;
        while (cmMaterialDao.selectIdByName(groupId, newName).size() > 0) {
            newName = name + "_" + i;
            i++;
        }
        return newName;
    }

    /**
     * Keys match CmMaterial property names so that importGroup can parse the same list back into
     * entities. The content bytes are left out because they go in separate zip entries.
     */
    private List<JSONObject> buildMaterialMetadataList(List<CmMaterial> cmMaterials) {
        List<JSONObject> materialMetadataList = new ArrayList<>();
        for (CmMaterial cmMaterial : cmMaterials) {
            JSONObject materialJson = new JSONObject();
            materialJson.put("id", cmMaterial.getId());
            materialJson.put("name", cmMaterial.getName());
            materialJson.put("groupId", cmMaterial.getGroupId());
            materialJson.put("type", cmMaterial.getType());
            materialJson.put("sourceName", cmMaterial.getSourceName());
            materialJson.put("createTime", cmMaterial.getCreateTime());
            materialJson.put("desc", cmMaterial.getDesc());
            materialJson.put("thumbnail", encodeThumbnail(cmMaterial.getThumbnail()));
            materialMetadataList.add(materialJson);
        }
        return materialMetadataList;
    }

    /**
     * Returns null for other types, empty or unreadable content, or images that already fit within
     * 58x48. Otherwise it scales the image by one ratio to fit the box and centers it on a
     * transparent PNG. For example, 200x100 gives scale min(0.29, 0.48) = 0.29 and a 58x29 image
     * at x 0, y 9.
     */
    private byte[] createThumbnailIfSupported(String type, byte[] content) throws IOException {
        if (type == null || !THUMBNAIL_IMAGE_TYPES.contains(type.toLowerCase())) {
            return null;
        }

        if (content == null || content.length == 0) {
            return null;
        }

        try (InputStream inputStream = new ByteArrayInputStream(content)) {
            BufferedImage sourceImage = ImageIO.read(inputStream);
            if (sourceImage == null) {
                return null;
            }

            // 原图不超过目标尺寸时不生成缩略图
            if (sourceImage.getWidth() <= THUMBNAIL_WIDTH && sourceImage.getHeight() <= THUMBNAIL_HEIGHT) {
                return null;
            }

            int targetWidth = THUMBNAIL_WIDTH;
            int targetHeight = THUMBNAIL_HEIGHT;

            BufferedImage thumbnailImage = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = thumbnailImage.createGraphics();
            try {
                // The Clear fill makes the canvas fully transparent, so the bands left around a
                // non-matching aspect ratio stay transparent after drawing.
                graphics.setComposite(AlphaComposite.Clear);
                graphics.fillRect(0, 0, targetWidth, targetHeight);
                graphics.setComposite(AlphaComposite.SrcOver);
                graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                double scale = Math.min(targetWidth / (double) sourceImage.getWidth(), targetHeight / (double) sourceImage.getHeight());

                // Rounding could reach zero for very thin images, so each side is kept at least
                // one pixel.
                int drawWidth = Math.max(1, (int) Math.round(sourceImage.getWidth() * scale));
                int drawHeight = Math.max(1, (int) Math.round(sourceImage.getHeight() * scale));

                // 等比缩放后居中绘制
                int x = (targetWidth - drawWidth) / 2;
                int y = (targetHeight - drawHeight) / 2;

                graphics.drawImage(sourceImage, x, y, drawWidth, drawHeight, null);
            } finally {
                graphics.dispose();
            }

            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                // The output is always PNG, whatever the source format was, so transparency is
                // kept.
                ImageIO.write(thumbnailImage, "png", outputStream);
                return outputStream.toByteArray();
            }
        }
    }

    /**
     * An explicit type wins after lower-casing, for example PNG gives png. Otherwise the file
     * extension is used, so road.JPG gives jpg.
     */
    private String normalizeMaterialType(String type, String fileName) {
        if (StringUtil.isNotEmpty(type)) {
            return type.toLowerCase();
        }
        return StringUtil.trimStart(FileUtil.getExtension(fileName), ".").toLowerCase();
    }

    /**
     * Goes through decodeThumbnail first, so both raw bytes and an already-encoded string are
     * accepted; a string is decoded and then encoded again.
     */
    private String encodeThumbnail(Object thumbnail) {
        byte[] thumbnailBytes = decodeThumbnail(thumbnail);
        if (thumbnailBytes == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(thumbnailBytes);
    }

    /**
     * Byte arrays are returned as they are and strings are Base64-decoded. Malformed Base64 is
     * logged and yields null, as does any other type, so the caller then generates a new
     * thumbnail.
     */
    private byte[] decodeThumbnail(Object thumbnail) {
        if (thumbnail == null) {
            return null;
        }

        if (thumbnail instanceof byte[]) {
            return (byte[]) thumbnail;
        }

        if (thumbnail instanceof String) {
            try {
                return Base64.getDecoder().decode((String) thumbnail);
            } catch (IllegalArgumentException e) {
                log.warn("素材缩略图元数据解析失败");
                return null;
            }
        }

        return null;
    }
}
