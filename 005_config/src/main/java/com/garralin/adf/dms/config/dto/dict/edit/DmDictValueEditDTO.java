/*
 * Input for editing an existing dictionary value's code, name and remark, found by id.
 */
package com.garralin.adf.dms.config.dto.dict.edit;

import com.garralin.adf.dms.common.util.StringUtil;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import org.springframework.util.Assert;

@Data
public class DmDictValueEditDTO {

    @ApiModelProperty(value = "字典值标识", required = true)
    private Long id;

    @ApiModelProperty(value = "编码", required = true)
    private String code;

    @ApiModelProperty(value = "名称", required = true)
    private String name;

    @ApiModelProperty(value = "备注")
    private String remark;

    /**
     * 校验必填项
     */
    public void check() {
        // Checked first, so a missing id is reported even when code and name are also blank.
        Assert.notNull(id, "字典值标识不能为空！");
        // Null, empty or whitespace-only text all fail, each with IllegalArgumentException.
        Assert.isTrue(!StringUtil.isEmptyOrWhiteSpace(code), "编码不能为空！");
        Assert.isTrue(!StringUtil.isEmptyOrWhiteSpace(name), "名称不能为空！");
    }
}
