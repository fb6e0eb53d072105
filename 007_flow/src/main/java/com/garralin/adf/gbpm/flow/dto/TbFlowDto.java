/*
 * Holds one process design record: definition name and key, owning group, published main version
 * id, latest publish time, status, BPMN XML text, diagram type and version number. Request
 * validation requires name, key and XML, and requires the id only under UpdateGroup, leaving
 * group, publish id, time, status, type and version unconstrained. The publish time is read and
 * written as "yyyy-MM-dd HH:mm:ss" text for JSON and for Spring form binding. equals, hashCode and
 * toString each use all ten fields, so records differing only in XML text or publish time are
 * unequal.
 */
package com.garralin.adf.gbpm.flow.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.garralin.adf.gbpm.flow.validator.UpdateGroup;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.springframework.format.annotation.DateTimeFormat;

@ApiModel("流程设计对象DTO")
public class TbFlowDto implements Serializable {
    private static final long serialVersionUID = -3931421144223882351L;
    /**
     * Required only when validation runs with UpdateGroup; a create request validated with the
     * default group may leave it null.
     */
    @ApiModelProperty("主键ID")
    @NotNull(message = "数据验证失败，主键Id不能为空！", groups = UpdateGroup.class)
    private String id;
    /**
     * Name and key must hold at least one non-whitespace character; the XML field further down
     * only has to be non-null.
     */
    @ApiModelProperty("流程定义名称")
    @NotBlank(message = "数据验证失败，流程定义名称不能为空！")
    private String procDefName;
    @ApiModelProperty("流程定义KEY")
    @NotBlank(message = "数据验证失败，流程定义KEY不能为空！")
    private String procDefKey;
    /**
     * No constraint here, so a flow may be sent with no group at all.
     */
    @ApiModelProperty("流程分组ID")
    private String groupId;
    @ApiModelProperty("工作流部署的发布主版本Id")
    private String mainPublishId;
    @ApiModelProperty("最新发布时间")
    @Temporal(TemporalType.TIMESTAMP)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date latestPublishTime;
    @ApiModelProperty("流程状态: 0 未发布 1 已发布 2 挂起")
    private Integer status;
    @ApiModelProperty("流程定义的xml")
    @NotNull(message = "数据验证失败，流程定义的xml不能为空！")
    private String bpmnXml;
    /**
     * Integer rather than int, so a request that omits the type or version leaves it null instead
     * of zero.
     */
    @ApiModelProperty("流程图类型")
    private Integer flowType;
    @ApiModelProperty("版本号")
    private Integer versionNum;

	public String getId()
	{
		return id;
	}

	public String getProcDefName()
	{
		return procDefName;
	}

	public String getProcDefKey()
	{
		return procDefKey;
	}

	public String getGroupId()
	{
		return groupId;
	}

	public String getMainPublishId()
	{
		return mainPublishId;
	}

	public Date getLatestPublishTime()
	{
		return latestPublishTime;
	}

	public Integer getStatus()
	{
		return status;
	}

	public String getBpmnXml()
	{
		return bpmnXml;
	}

	public Integer getFlowType()
	{
		return flowType;
	}

	public Integer getVersionNum()
	{
		return versionNum;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setProcDefName(String procDefName)
	{
		this.procDefName = procDefName;
	}

	public void setProcDefKey(String procDefKey)
	{
		this.procDefKey = procDefKey;
	}

	public void setGroupId(String groupId)
	{
		this.groupId = groupId;
	}

	public void setMainPublishId(String mainPublishId)
	{
		this.mainPublishId = mainPublishId;
	}

	/**
	 * Repeats the field's pattern on the setter so Jackson parses incoming text with the same
	 * format and zone it writes out.
	 */
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
	public void setLatestPublishTime(Date latestPublishTime)
	{
		this.latestPublishTime = latestPublishTime;
	}

	public void setStatus(Integer status)
	{
		this.status = status;
	}

	public void setBpmnXml(String bpmnXml)
	{
		this.bpmnXml = bpmnXml;
	}

	public void setFlowType(Integer flowType)
	{
		this.flowType = flowType;
	}

	public void setVersionNum(Integer versionNum)
	{
		this.versionNum = versionNum;
	}

	@Override
	public boolean equals(Object o)
	{
		if(o == this) return true;
		if(!(o instanceof TbFlowDto)) return false;
		TbFlowDto other = (TbFlowDto) o;
		// Delegating to the other object's canEqual keeps a.equals(b) and b.equals(a) in agreement
		// when a subclass narrows canEqual.
		if(!other.canEqual(this)) return false;
		// The three Integer fields are compared first, before the string fields that may hold long
		// XML text.
		Object this$status = this.getStatus(), other$status = other.getStatus();
		if(this$status == null ? other$status != null : !this$status.equals(other$status))
			return false;
		Object this$flowType = this.getFlowType(), other$flowType = other.getFlowType();
		if(this$flowType == null ? other$flowType != null : !this$flowType.equals(other$flowType))
			return false;
		Object this$versionNum = this.getVersionNum(), other$versionNum = other.getVersionNum();
		if(this$versionNum == null ? other$versionNum != null
			: !this$versionNum.equals(other$versionNum)) return false;
		Object this$id = this.getId(), other$id = other.getId();
		if(this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
		Object this$procDefName = this.getProcDefName(), other$procDefName = other.getProcDefName();
		if(this$procDefName == null ? other$procDefName != null
			: !this$procDefName.equals(other$procDefName)) return false;
		Object this$procDefKey = this.getProcDefKey(), other$procDefKey = other.getProcDefKey();
		if(this$procDefKey == null ? other$procDefKey != null
			: !this$procDefKey.equals(other$procDefKey)) return false;
		Object this$groupId = this.getGroupId(), other$groupId = other.getGroupId();
		if(this$groupId == null ? other$groupId != null : !this$groupId.equals(other$groupId))
			return false;
		Object this$mainPublishId = this.getMainPublishId(), other$mainPublishId = other.getMainPublishId();
		if(this$mainPublishId == null ? other$mainPublishId != null
			: !this$mainPublishId.equals(other$mainPublishId)) return false;
		// Date equality compares millisecond instants, so two times printing the same at second
		// precision can still differ.
		Object this$latestPublishTime = this.getLatestPublishTime(), other$latestPublishTime = other.getLatestPublishTime();
		if(this$latestPublishTime == null ? other$latestPublishTime != null
			: !this$latestPublishTime.equals(other$latestPublishTime)) return false;
		Object this$bpmnXml = this.getBpmnXml(), other$bpmnXml = other.getBpmnXml();
		if(this$bpmnXml == null ? other$bpmnXml != null : !this$bpmnXml.equals(other$bpmnXml))
			return false;
		return true;
	}

	protected boolean canEqual(Object other)
	{
		return other instanceof TbFlowDto;
	}

	@Override
	public int hashCode()
	{
		// Each of the ten fields folds in as result*59 plus its hash, using 43 for null; int
		// overflow wraps silently, which leaves the result usable as a hash.
		final int PRIME = 59;
		int result = 1;
		Object $status = this.getStatus();
		result = result * PRIME + ($status == null ? 43 : $status.hashCode());
		Object $flowType = this.getFlowType();
		result = result * PRIME + ($flowType == null ? 43 : $flowType.hashCode());
		Object $versionNum = this.getVersionNum();
		result = result * PRIME + ($versionNum == null ? 43 : $versionNum.hashCode());
		Object $id = this.getId();
		result = result * PRIME + ($id == null ? 43 : $id.hashCode());
		Object $procDefName = this.getProcDefName();
		result = result * PRIME + ($procDefName == null ? 43 : $procDefName.hashCode());
		Object $procDefKey = this.getProcDefKey();
		result = result * PRIME + ($procDefKey == null ? 43 : $procDefKey.hashCode());
		Object $groupId = this.getGroupId();
		result = result * PRIME + ($groupId == null ? 43 : $groupId.hashCode());
		Object $mainPublishId = this.getMainPublishId();
		result = result * PRIME + ($mainPublishId == null ? 43 : $mainPublishId.hashCode());
		Object $latestPublishTime = this.getLatestPublishTime();
		result = result * PRIME + ($latestPublishTime == null ? 43 : $latestPublishTime.hashCode());
		Object $bpmnXml = this.getBpmnXml();
		result = result * PRIME + ($bpmnXml == null ? 43 : $bpmnXml.hashCode());
		return result;
	}

	@Override
	public String toString()
	{
		// The output includes the whole BPMN XML text, so its length grows with the process
		// definition.
		return "TbFlowDto(id=" + this.getId() + ", procDefName=" + this.getProcDefName() +
	           ", procDefKey=" + this.getProcDefKey() + ", groupId=" + this.getGroupId() +
	           ", mainPublishId=" + this.getMainPublishId() + ", latestPublishTime=" +
	           this.getLatestPublishTime() + ", status=" + this.getStatus() + ", bpmnXml=" +
	           this.getBpmnXml() + ", flowType=" + this.getFlowType() + ", versionNum=" +
	           this.getVersionNum() + ")";
	}
}
