/*
 * Declares system parameter management: parameters live in groups keyed by a group key, and each
 * parameter is addressed either by group key plus key or by its Long id. Whole groups are exported
 * by group key and imported from an uploaded file.
 */
package com.garralin.adf.dms.config.service;

import com.garralin.adf.dms.config.dto.sysparam.SysParamDTO;
import com.garralin.adf.dms.config.dto.sysparam.SysParamGroupDTO;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * <p/>Description:SysParamsService 系统参数接口
 */
public interface SysParamsService {
    List<SysParamGroupDTO> listGroupParams(String keyword);

    SysParamDTO getDetail(String groupKey, String key);

    SysParamGroupDTO getGroupDetail(String groupKey);

    Long addParamGroup(SysParamGroupDTO dto);

    void updateParamGroup(SysParamGroupDTO dto);

    Long addSysParam(SysParamDTO dto);

    void updateSysParam(SysParamDTO dto);

    void deleteSysParam(String groupKey, String key);

    void deleteSysParam(Long id);

    /**
     * Batch delete takes all its ids packed into one String.
     */
    void batchDeleteSysParam(String ids);

    void exportGroupParam(String groupKey);

    Boolean importGroupParam(MultipartFile file);
}
