/*
 * Carries an edit to an existing feature dataset, which is located by id: a new alias, data phase
 * and feature class alias renames. Lombok supplies the accessors, equals, hashCode and toString.
 * No field has a default, so any field left unset stays null.
 */
package com.garralin.adf.dms.datasource.dto.create;

import com.garralin.adf.dms.common.dto.NameMapping;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@ApiModel("要素数据集修改对象")
@EqualsAndHashCode
@ToString
public class FeatureDatasetEditDTO {

    @Getter
    @Setter
    @ApiModelProperty(value = "数据集id")
    private String id;

    @Getter
    @Setter
    @ApiModelProperty(value = "别名")
    private String aliasName;

    @Getter
    @Setter
    @ApiModelProperty(value = "数据时相")
    private String dataPhase;

    @Getter
    @Setter
    @ApiModelProperty(value = "待修改的要素类别名")
    private List<NameMapping> featureClassAliasNameList;

}
