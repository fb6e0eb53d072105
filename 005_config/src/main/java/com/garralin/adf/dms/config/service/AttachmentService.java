/*
 * Declares the attachment operations: listing and fetching attachment DTOs, uploading multipart
 * files against a related type and id, deleting, and writing a file to the servlet response for
 * viewing or download.
 */
package com.garralin.adf.dms.config.service;

import com.garralin.adf.dms.config.dto.attachment.AttachmentDTO;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

public interface AttachmentService {

    List<AttachmentDTO> list(String bizType, String bizId);

    List<AttachmentDTO> getAttachments(String ids);

    /**
     * Takes an array of files and returns a list of DTOs, so one call can store several
     * attachments under the same related type and id.
     */
    List<AttachmentDTO> upload(String relatedType, String relatedId, MultipartFile[] files);

    void delete(String attachmentId);

    /**
     * This overload of delete takes the business type along with the business id.
     */
    void delete(String bizType, String relatedId);

    void view(String relatedType, String relatedId, String fileName, HttpServletRequest request, HttpServletResponse response);

    /**
     * 浏览指定附件
     * @param attachmentId
     *      附件id
     * */
    void view(String attachmentId, HttpServletRequest request, HttpServletResponse response);

    /**
     * 下载指定附件
     * @param attachmentId
     *      附件id
     * */
    void download(String attachmentId, HttpServletRequest request, HttpServletResponse response);
}
