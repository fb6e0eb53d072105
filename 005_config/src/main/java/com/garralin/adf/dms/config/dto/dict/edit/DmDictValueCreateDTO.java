/*
 * Input for creating a dictionary value. check() must be called before use to reject missing
 * required fields.
 */
package com.garralin.adf.dms.config.dto.dict.edit;

import com.garralin.adf.dms.common.util.StringUtil;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import org.springframework.util.Assert;

@Data
public class DmDictValueCreateDTO {

    @ApiModelProperty(value = "字典标识", required = true)
    private Long dictionaryId;

    @ApiModelProperty(value = "父级标识，顶层为-1或空")
    private Long fatherId;

    @ApiModelProperty(value = "编码", required = true)
    private String code;

    @ApiModelProperty(value = "名称", required = true)
    private String name;

    @ApiModelProperty(value = "备注")
    private String remark;

    @ApiModelProperty(value = "顺序，为空时排在最后")
    private Long order;

    /**
     * 校验必填项
     */
    public void check() {
        // Spring Assert throws IllegalArgumentException with the message. Checks stop at the first
        // failure, so only one message is reported.
        Assert.notNull(dictionaryId, "字典标识不能为空！");
        // Whitespace-only text fails like null. fatherId, remark and order are never checked and
        // may stay null.
        Assert.isTrue(!StringUtil.isEmptyOrWhiteSpace(code), "编码不能为空！");
        Assert.isTrue(!StringUtil.isEmptyOrWhiteSpace(name), "名称不能为空！");
    }
}
