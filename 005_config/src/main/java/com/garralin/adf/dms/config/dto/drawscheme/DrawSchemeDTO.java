/*
 * Extends the draw scheme entity with a list of child DTOs of the same type, so one scheme can
 * carry its whole subtree.
 */
package com.garralin.adf.dms.config.dto.drawscheme;

import com.garralin.adf.dms.config.entity.CmDrawScheme;

import io.swagger.annotations.ApiModel;

import java.util.List;

/**
 * 标绘方案DTO
 *
 */
@ApiModel(value = "标绘方案")
public class DrawSchemeDTO extends CmDrawScheme {
    /**
     * 子节点
     */
    private List<DrawSchemeDTO> children;

    public List<DrawSchemeDTO> getChildren() {
        return children;
    }

    /**
     * Stores the given list reference; children stays null until set.
     */
    public void setChildren(List<DrawSchemeDTO> children) {
        this.children = children;
    }
}
