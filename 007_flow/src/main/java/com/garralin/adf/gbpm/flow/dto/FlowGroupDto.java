/*
 * Carries a flow group's id, name, code and display order, with Bean Validation constraints and
 * Swagger descriptions on each field. The id is checked only when validation runs with
 * UpdateGroup, while name, code and order carry default-group constraints, so a new group can
 * arrive without an id. equals, hashCode and toString all use the same four fields, so two groups
 * with equal values are interchangeable as map keys or set members.
 */
package com.garralin.adf.gbpm.flow.dto;

import com.garralin.adf.gbpm.flow.validator.UpdateGroup;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

@ApiModel("流程分组的Dto对象")
public class FlowGroupDto implements Serializable {
    private static final long serialVersionUID = 7062462464283266416L;
    /**
     * Checked only under UpdateGroup, so default-group validation of a create request accepts a
     * null id.
     */
    @ApiModelProperty("主键ID")
    @NotNull(message = "数据验证失败，主键Id不能为空！", groups = UpdateGroup.class)
    private String id;
    @ApiModelProperty("分组名称")
    @NotBlank(message = "数据验证失败，分组名称不能为空！")
    private String groupName;
    @ApiModelProperty("分组编码")
    @NotBlank(message = "数据验证失败，分组编码不能为空！")
    private String groupCode;
    @ApiModelProperty("排序编号")
    @NotNull(message = "数据验证失败，排序编号不能为空！")
    private Integer showOrder;

	public String getId()
	{
		return id;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public String getGroupCode()
	{
		return groupCode;
	}

	public Integer getShowOrder()
	{
		return showOrder;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public void setGroupCode(String groupCode)
	{
		this.groupCode = groupCode;
	}

	public void setShowOrder(Integer showOrder)
	{
		this.showOrder = showOrder;
	}

	@Override
	public boolean equals(Object o)
	{
		if(o == this) return true;
		if(!(o instanceof FlowGroupDto)) return false;
		FlowGroupDto other = (FlowGroupDto) o;
		// Asking the other object's canEqual keeps equals symmetric if a subclass overrides
		// canEqual to refuse plain FlowGroupDto instances.
		if(!other.canEqual(this)) return false;
		Object this$showOrder = this.getShowOrder(), other$showOrder = other.getShowOrder();
		if(this$showOrder == null ? other$showOrder != null : !this$showOrder.equals(other$showOrder))
			return false;
		Object this$id = this.getId(), other$id = other.getId();
		if(this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
		Object this$groupName = this.getGroupName(), other$groupName = other.getGroupName();
		if(this$groupName == null ? other$groupName != null : !this$groupName.equals(other$groupName))
			return false;
		Object this$groupCode = this.getGroupCode(), other$groupCode = other.getGroupCode();
		if(this$groupCode == null ? other$groupCode != null : !this$groupCode.equals(other$groupCode))
			return false;
		return true;
	}

	protected boolean canEqual(Object other)
	{
		return other instanceof FlowGroupDto;
	}

	@Override
	public int hashCode()
	{
		// Each field folds in as result*59 plus its hash, with 43 for null; all four null gives
		// ((((1*59+43)*59+43)*59+43)*59+43) = 21100921.
		final int PRIME = 59;
		int result = 1;
		Object $showOrder = this.getShowOrder();
		result = result * PRIME + ($showOrder == null ? 43 : $showOrder.hashCode());
		Object $id = this.getId();
		result = result * PRIME + ($id == null ? 43 : $id.hashCode());
		Object $groupName = this.getGroupName();
		result = result * PRIME + ($groupName == null ? 43 : $groupName.hashCode());
		Object $groupCode = this.getGroupCode();
		result = result * PRIME + ($groupCode == null ? 43 : $groupCode.hashCode());
		return result;
	}

	@Override
	public String toString()
	{
		return "FlowGroupDto(id=" + this.getId() + ", groupName=" + this.getGroupName() + ", groupCode=" +
	           this.getGroupCode() + ", showOrder=" + this.getShowOrder() + ")";
	}
}
