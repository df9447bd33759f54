/*
 * Maps one data_report row recording the api list and report type, with Lombok getters and
 * setters.
 */
package com.zalrelix.datadump.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * <p>
 * 数据报表
 * </p>
 */
@Getter
@Setter
@TableName("data_report")
@ApiModel(value = "DataReport对象", description = "数据报表")
public class DataReport implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * AUTO leaves the key to the database, and MyBatis-Plus writes the generated value back after
     * insert.
     */
    @ApiModelProperty("id")
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;

    @ApiModelProperty("apis")
    @TableField("apis")
    private String apis;

    @ApiModelProperty("类别 1存量 2增量")
    @TableField("type")
    private Integer type;

    /**
     * MyBatis-Plus fill handling sets this value on insert only; the value is not refreshed on
     * update because the fill is INSERT, not INSERT_UPDATE.
     */
    @ApiModelProperty("创建时间")
    @TableField(value = "created_date", fill = FieldFill.INSERT)
    private LocalDateTime createdDate;

}
