/*
 * Tests attachment upload and deletion with a mocked DAO and a temporary directory as the storage
 * root. An upload writes each file to root/type/id/original name, inserts one row, and returns
 * DTOs carrying that row's id and a view URL. Delete loads the row by id, then removes both the
 * file and the row. A .. segment in either the id or the file name is refused before any row is
 * inserted, and a root that does not exist is refused too.
 */
package com.garralin.adf.dms.config.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garralin.adf.dms.config.dao.CmAttachmentDao;
import com.garralin.adf.dms.config.dto.attachment.AttachmentDTO;
import com.garralin.adf.dms.config.entity.CmAttachment;
import com.garralin.adf.dms.config.service.impl.AttachmentServiceImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.multipart.MultipartFile;

/** Attachments: stored under root/type/id, recorded, deleted, and kept inside the root. */
class AttachmentServiceImplTest {

    @TempDir
    Path root;
    private CmAttachmentDao dao;
    private AttachmentServiceImpl service;

    @BeforeEach
    void setUp() {
        dao = mock(CmAttachmentDao.class);
        service = new AttachmentServiceImpl();
        ReflectionTestUtils.setField(service, "attachmentDao", dao);
        // attachment_path is a private field, set by reflection to the temporary directory.
        ReflectionTestUtils.setField(service, "attachment_path", root.toString());
    }

    @Test
    void uploadsAreStoredRecordedAndDeleted() {
        List<AttachmentDTO> stored = service.upload("meta", "42", new MultipartFile[]{
                new MockMultipartFile("files", "说明.pdf", "application/pdf", new byte[]{1, 2})});

        // The non-ASCII file name is kept exactly as uploaded in the stored path.
        assertThat(root.resolve("meta/42/说明.pdf")).hasBinaryContent(new byte[]{1, 2});
        ArgumentCaptor<CmAttachment> row = ArgumentCaptor.forClass(CmAttachment.class);
        verify(dao).insert(row.capture());
        assertThat(row.getValue().getRelatedType()).isEqualTo("meta");
        assertThat(row.getValue().getCreateTime()).isNotNull();
        // The mock insert assigns no id, so the id matching the DTO must be the one the service
        // put on the row before inserting it.
        assertThat(stored.get(0).getId()).isEqualTo(row.getValue().getId());
        // The view URL is /attachment/view/ followed by type/id/name, with the name left
        // unencoded.
        assertThat(stored.get(0).getUrl()).isEqualTo("/attachment/view/meta/42/说明.pdf");

        // Delete first looks the row up by id, so the mock must return the inserted row.
        when(dao.selectByPrimaryKey(row.getValue().getId())).thenReturn(row.getValue());
        service.delete(row.getValue().getId());
        assertThat(root.resolve("meta/42/说明.pdf")).doesNotExist();
        verify(dao).deleteByPrimaryKey(row.getValue().getId());
    }

    @Test
    void namesLeavingTheRootAreRefused() throws Exception {
        // An id of ../../outside would leave the root, and it gets the same message as a bad file
        // name.
        assertThatThrownBy(() -> service.upload("meta", "../../outside", new MultipartFile[]{
                new MockMultipartFile("files", "a.pdf", "application/pdf", new byte[]{1})}))
                .hasMessage("附件路径超出存储目录");
        assertThatThrownBy(() -> service.upload("meta", "42", new MultipartFile[]{
                new MockMultipartFile("files", "../../a.pdf", "application/pdf", new byte[]{1})}))
                .hasMessage("附件路径超出存储目录");
        // Neither refusal may insert a row or write a file next to the root.
        verify(dao, never()).insert(any());
        assertThat(Files.exists(root.getParent().resolve("a.pdf"))).isFalse();

        ReflectionTestUtils.setField(service, "attachment_path", root.resolve("missing").toString());
        // A missing root is refused even when no files are given.
        assertThatThrownBy(() -> service.upload("meta", "42", new MultipartFile[0])).hasMessage("附件存储目录不存在");
    }
}
