/*
 * Maps one row of data_field, describing a single field of the object named in api: its field
 * name, display name, optional reference target, column positions, list visibility and type and
 * creation flags. Lombok generates only getters and setters, so equality stays identity-based.
 */
package com.zalrelix.datadump.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

@Getter
@Setter
@TableName("data_field")
@ApiModel(value = "对象字段")
public class DataField implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * AUTO lets the database generate the key, which MyBatis-Plus copies back into the entity
     * after insert.
     */
    @TableId(value = "id", type = IdType.AUTO)
    @ApiModelProperty("id")
    private Integer id;

    @TableField("api")
    @ApiModelProperty("对象名称")
    private String api;

    @TableField("field")
    @ApiModelProperty("字段api")
    private String field;

    @TableField("name")
    @ApiModelProperty("字段名称")
    private String name;

    @TableField("reference_to")
    @ApiModelProperty("目标对象")
    private String referenceTo;

    @TableField("left_index")
    @ApiModelProperty("左列序号")
    private Integer leftIndex;

    @TableField("right_index")
    @ApiModelProperty("右列序号")
    private Integer rightIndex;

    @TableField("on_list")
    @ApiModelProperty("是否列表展示")
    private Boolean onList;

    @TableField("sf_type")
    @ApiModelProperty("sf类别")
    private String sfType;

    /**
     * As boxed Booleans, these flags get Lombok accessors named getIsCreateable and
     * setIsCreateable, and so on, and each may be null when the column is unset; the explicit
     * TableField keeps the column name independent of that naming.
     */
    @TableField("is_createable")
    @ApiModelProperty("是否可编辑")
    private Boolean isCreateable;

    @TableField("is_nillable")
    @ApiModelProperty("是否为空")
    private Boolean isNillable;

    @TableField("is_defaulted_on_create")
    @ApiModelProperty("是否默认值")
    private Boolean isDefaultedOnCreate;

}
