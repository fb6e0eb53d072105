/*
 * Holds a source path, a source name and a target name as a mutable, setter-filled object. Two
 * instances are equal when all three strings match, with null matching only null. The hash and the
 * text form read the same three fields through the getters, in the same order as equals.
 */
package com.garralin.adf.dms.datasource.dto.create;

import io.swagger.annotations.ApiModelProperty;

public class GroupTableCreateDTO {
    @ApiModelProperty("源数据路径")
    private String srcPath;
    @ApiModelProperty("源名称")
    private String srcName;
    @ApiModelProperty("目标名称")
    private String targetName;

    public String getSrcPath() {
        return srcPath;
    }

    public String getSrcName() {
        return srcName;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public void setSrcName(String srcName) {
        this.srcName = srcName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof GroupTableCreateDTO)) return false;
        final GroupTableCreateDTO other = (GroupTableCreateDTO) o;
        // The reverse canEqual check keeps equals symmetric: a subclass that overrides canEqual to
        // reject plain instances is then unequal in both directions.
        if (!other.canEqual((Object) this)) return false;
        final Object this$srcPath = this.getSrcPath();
        final Object other$srcPath = other.getSrcPath();
        // Null-safe comparison: two nulls count as equal, and null against a non-null value is
        // unequal, so no NullPointerException is raised.
        if (this$srcPath == null ? other$srcPath != null : !this$srcPath.equals(other$srcPath)) return false;
        final Object this$srcName = this.getSrcName();
        final Object other$srcName = other.getSrcName();
        if (this$srcName == null ? other$srcName != null : !this$srcName.equals(other$srcName)) return false;
        final Object this$targetName = this.getTargetName();
        final Object other$targetName = other.getTargetName();
        if (this$targetName == null ? other$targetName != null : !this$targetName.equals(other$targetName))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof GroupTableCreateDTO;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $srcPath = this.getSrcPath();
        // Each null field adds the constant 43. With all three null, the result goes 1*59+43=102,
        // then 102*59+43=6061, then 6061*59+43=357642.
        result = result * PRIME + ($srcPath == null ? 43 : $srcPath.hashCode());
        final Object $srcName = this.getSrcName();
        result = result * PRIME + ($srcName == null ? 43 : $srcName.hashCode());
        final Object $targetName = this.getTargetName();
        result = result * PRIME + ($targetName == null ? 43 : $targetName.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // String concatenation prints a null field as the text "null".
        return "GroupTableCreateDTO(srcPath=" + this.getSrcPath() + ", srcName=" + this.getSrcName() + ", targetName=" + this.getTargetName() + ")";
    }
}
