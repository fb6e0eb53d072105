/*
 * Stores uploaded files on disk under a configured root, in one directory per related type and
 * related id, and keeps one database row per file that records its owner and name. Every disk path
 * passes through checkPath, which rejects any path that normalizes outside its parent directory.
 * Upload writes each file, reads duration and size from mp4 files into the tag, replaces any row
 * with the same name and inserts a new row. convert turns rows into DTOs with a view URL.
 */
package com.garralin.adf.dms.config.service.impl;

import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSONObject;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.garralin.adf.dms.common.util.DownloadUtil;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.FileViewerUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dao.CmAttachmentDao;
import com.garralin.adf.dms.config.dto.attachment.AttachmentDTO;
import com.garralin.adf.dms.config.entity.CmAttachment;
import com.garralin.adf.dms.config.service.AttachmentService;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.web.multipart.MultipartFile;

@Service
public class AttachmentServiceImpl implements AttachmentService {

    private static final Logger log = LoggerFactory.getLogger(AttachmentServiceImpl.class);

    @Resource
    private CmAttachmentDao attachmentDao;

    /**
     * Root directory for all attachments; it is null when the property is absent. Upload and view
     * then fail, and file deletion is skipped.
     */
    @Value("${project.attachment-path:#{null}}")
    private String attachment_path;


    @Override
    public List<AttachmentDTO> list(String relatedType, String relatedId) {
        List<CmAttachment> attachmentList = attachmentDao.selectByRelated(relatedType, relatedId);
        List<AttachmentDTO> attachmentDTOList = new ArrayList<>();
        attachmentList.forEach(a -> {
            attachmentDTOList.add(convert(a));
        });

        return attachmentDTOList;
    }

    @Override
    public List<AttachmentDTO> getAttachments(String ids) {
        Assert.isTrue(StringUtil.isNotEmpty(ids), "id不能为空");
        // Ids are split on commas without trimming, so "a,b" gives ["a","b"] while "a, b" gives
        // ["a"," b"].
        List<String> idList = Arrays.asList(ids.split(","));
        List<CmAttachment> attachmentList = attachmentDao.selectByIds(idList);
        List<AttachmentDTO> attachmentDTOList = new ArrayList<>();
        attachmentList.forEach(a -> {
            attachmentDTOList.add(convert(a));
        });

        return attachmentDTOList;
    }

    @Override
    @SneakyThrows
    public List<AttachmentDTO> upload(String relatedType, String relatedId, MultipartFile[] files) {
        // 路径校验
        File relatedPath = getAttachmentPath(relatedType, relatedId);
        List<AttachmentDTO> attachmentDTOList = new ArrayList<>();
        // 上传文件
        for (MultipartFile file : files) {
            // A name such as "../x.pdf" normalizes outside the id directory, so checkPath throws
            // before anything is written.
            File localFile = checkPath(relatedPath, new File(relatedPath, file.getOriginalFilename()));
            file.transferTo(localFile.getAbsoluteFile());

            // 保存到数据库
            CmAttachment attachment = new CmAttachment();
            attachment.setId(IdUtil.getSnowflakeNextIdStr());
            attachment.setRelatedType(relatedType);
            attachment.setRelatedId(relatedId);
            attachment.setFileName(file.getOriginalFilename());
            attachment.setCreateTime(new Date());
            // The extension is lowercased and includes the dot, so "clip.MP4" also takes the mp4
            // branch.
            String ext = FileUtil.getExtension(localFile.getName()).toLowerCase();
            if (ext.equals(".mp4")) {
                try (IsoFile isoFile = new IsoFile(localFile.getAbsolutePath())) {
                    JSONObject jsonObject = new JSONObject();

                    MovieBox movieBox = isoFile.getMovieBox();
                    MovieHeaderBox movieBoxMovieHeaderBox = movieBox.getMovieHeaderBox();
                    // Duration is stored in whole seconds by integer division, e.g. 95000 units at
                    // timescale 1000 gives 95.
                    jsonObject.put("duration", movieBoxMovieHeaderBox.getDuration() / movieBoxMovieHeaderBox.getTimescale());

                    // 仅取第一个轨道的宽高
                    for (TrackBox trackBox : movieBox.getBoxes(TrackBox.class)) {
                        TrackHeaderBox trackHeaderBox = trackBox.getTrackHeaderBox();
                        jsonObject.put("width", (int) trackHeaderBox.getWidth());
                        jsonObject.put("height", (int) trackHeaderBox.getHeight());
                        break;
                    }
                    attachment.setTag(jsonObject.toJSONString());
                } catch (Exception e) {
                    // A file whose mp4 data can't be read is still kept and recorded; only its tag
                    // stays unset.
                    log.error(localFile + " 读取mp4信息异常", e);
                }
            }
            // The row is inserted only after its file is written. If a later file in the array
            // fails, the earlier ones stay stored and recorded.
            // 同名文件已被覆盖，移除旧记录
            for (CmAttachment old : attachmentDao.selectByRelated(relatedType, relatedId)) {
                // Matching is by exact file name within the same type and id, mirroring the
                // overwrite on disk, so one row per name survives.
                if (attachment.getFileName().equals(old.getFileName())) {
                    attachmentDao.deleteByPrimaryKey(old.getId());
                }
            }
            attachmentDao.insert(attachment);
            attachmentDTOList.add(convert(attachment));
        }
        return attachmentDTOList;
    }

    /**
     * Accepts one id or several separated by commas; unknown ids are skipped. deleteFile catches
     * its own errors, so the row is deleted even when the file cannot be.
     */
    @Override
    public void delete(String id) {
        String[] idList = id.split(",");
        for (String attId : idList) {
            CmAttachment attachment = attachmentDao.selectByPrimaryKey(attId);
            if (attachment != null) {
                this.deleteFile(attachment.getRelatedType(), attachment.getRelatedId(), attachment.getFileName());
                attachmentDao.deleteByPrimaryKey(attId);
            }
        }

    }

    /**
     * With a related id, removes that id's directory; without one, removes the whole related-type
     * directory. File errors are logged and don't stop the row deletion that follows.
     */
    @Override
    public void delete(String relatedType, String relatedId) {
        // 删除物理文件
        File relatedPath = this.getRelatedTypePath(relatedType);
        if (relatedPath != null) {
            try {
                // 删除指定的关联目录
                if (StringUtil.isNotEmpty(relatedId)) {
                    relatedPath = checkPath(relatedPath, new File(relatedPath, relatedId));
                }
                if (relatedPath.exists()) {
                    FileUtil.deleteDir(relatedPath.getAbsolutePath());
                }
            } catch (Exception e) {
                log.error(relatedPath.getAbsolutePath() + " 附件删除失败", e);
            }
        }

        // 删除数据库
        attachmentDao.deleteByRelated(relatedType, relatedId);
    }

    /**
     * Resolves the file from the three path parts, creating the id directory if absent; a fileName
     * that climbs out with ".." makes checkPath throw.
     */
    @Override
    public void view(String relatedType, String relatedId, String fileName, HttpServletRequest request, HttpServletResponse response) {
        File schemePath = getAttachmentPath(relatedType, relatedId);
        File file = checkPath(schemePath, new File(schemePath, fileName));
        // 使用view容器打开
        FileViewerUtil.viewFile(file, request, response);
    }

    /**
     * Takes type, id and file name from the stored row; a missing row fails the Assert with
     * IllegalArgumentException.
     */
    @Override
    public void view(String id, HttpServletRequest request, HttpServletResponse response) {
        CmAttachment attachment = attachmentDao.selectByPrimaryKey(id);
        Assert.notNull(attachment, "附件不存在");

        File schemePath = getAttachmentPath(attachment.getRelatedType(), attachment.getRelatedId());
        File file = checkPath(schemePath, new File(schemePath, attachment.getFileName()));
        // 使用view容器打开
        FileViewerUtil.viewFile(file, request, response);
    }

    /**
     * When the file is gone from disk, only an error is logged and this method sends nothing.
     */
    @Override
    public void download(String id, HttpServletRequest request, HttpServletResponse response) {
        CmAttachment attachment = attachmentDao.selectByPrimaryKey(id);
        Assert.notNull(attachment, "附件不存在");

        File schemePath = getAttachmentPath(attachment.getRelatedType(), attachment.getRelatedId());
        File file = checkPath(schemePath, new File(schemePath, attachment.getFileName()));
        if (file.exists()) {
            DownloadUtil.downloadFile(file.getAbsolutePath());
        } else {
            log.error(file.getAbsolutePath() + " 附件已不存在");
        }
    }

    /**
     * 删除附件文件
     */
    private void deleteFile(String relatedType, String relatedId, String fileName) {
        // Any failure, including a path rejected by checkPath, is logged and swallowed, so callers
        // carry on with the database side.
        try {
            File schemePath = this.getRelatedTypePath(relatedType);
            if (schemePath == null) return;

            File file = checkPath(schemePath, Paths.get(schemePath.getAbsolutePath(), relatedId, fileName).toFile());
            if (file.exists()) {
                file.delete();
            } else {
                log.error(file.getAbsolutePath() + " 附件已不存在");
            }
        } catch (Exception e) {
            log.error(fileName + " 附件删除失败", e);
        }
    }

    /**
     * Returns the related-type directory without creating it, or null when no root is configured.
     */
    private File getRelatedTypePath(String relatedType) {
        if (StringUtil.isEmptyOrWhiteSpace(attachment_path)) {
            return null;
        }
        File rootPath = new File(attachment_path);

        return checkPath(rootPath, new File(rootPath, relatedType));
    }

    /**
     * 校验路径位于指定目录之内
     */
    private File checkPath(File base, File file) {
        Path basePath = base.toPath().toAbsolutePath().normalize();
        Path filePath = file.toPath().toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so base /data/att accepts /data/att/x but
        // not /data/attic. With base /data/att/doc/1, "../2/a.pdf" becomes /data/att/doc/2/a.pdf
        // and is rejected.
        if (!filePath.startsWith(basePath)) {
            throw new RuntimeException("附件路径超出存储目录");
        }
        return file;
    }

    /**
     * 获取关联对象的附件目录，不存在时创建
     */
    private File getAttachmentPath(String relatedType, String relatedId) {
        // Unlike getRelatedTypePath, this throws when the root is unset or missing, so upload and
        // view fail before touching the disk.
        if (StringUtil.isEmptyOrWhiteSpace(attachment_path)) {
            throw new RuntimeException("未配置附件存储位置！");
        }
        if(!FileUtil.isDirExsit(attachment_path)){
            throw new RuntimeException("附件存储目录不存在");
        }
        File relatedTypePath = getRelatedTypePath(relatedType);
        File relatedPath = checkPath(relatedTypePath, new File(relatedTypePath, relatedId));
        if (!relatedPath.isDirectory() || !relatedPath.exists()) {
            relatedPath.mkdirs();
        }
        return relatedPath;
    }

    /**
     * 转换为DTO
     */
    private AttachmentDTO convert(CmAttachment cmAttachment) {
        // The URL joins the raw type, id and file name without encoding, e.g. "doc", "7" and
        // "a.pdf" give "/attachment/view/doc/7/a.pdf".
        AttachmentDTO attachmentDTO = new AttachmentDTO();
        BeanUtils.copyProperties(cmAttachment, attachmentDTO);
        // 生成访问地址
        attachmentDTO.setUrl(String.format("/attachment/view/%s/%s/%s", cmAttachment.getRelatedType(), cmAttachment.getRelatedId(), cmAttachment.getFileName()));
        return attachmentDTO;
    }
}
