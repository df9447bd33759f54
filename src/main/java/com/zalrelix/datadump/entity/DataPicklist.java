/*
 * Maps a data_picklist row: one selectable option of a picklist field, identified by object api
 * and field api, with its display label and stored value.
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
@TableName("data_picklist")
@ApiModel(value = "字段选项")
public class DataPicklist implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Auto-increment key; one object and field pair can own many rows, one per option.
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

    @TableField("label")
    @ApiModelProperty("选项名称")
    private String label;

    @TableField("value")
    @ApiModelProperty("选项值")
    private String value;
}
