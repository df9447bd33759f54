/*
 * MyBatis-Plus entity for the data_report_detail table, with Lombok generating its getters and
 * setters. Each row ties a report id to an api name and a count. It also carries a creation time
 * that MyBatis-Plus marks for automatic fill on insert.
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

@Getter
@Setter
@TableName("data_report_detail")
@ApiModel(value="DataReportDetail对象", description="数据报表详情")
public class DataReportDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Assigned by the database's auto-increment on insert, so it stays null on a new object until
     * it is saved.
     */
    @ApiModelProperty("id")
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;

    @ApiModelProperty("data_report id")
    @TableField("report_id")
    private Integer reportId;

    @ApiModelProperty("api")
    @TableField("api")
    private String api;

    @ApiModelProperty("数量")
    @TableField("num")
    private Integer num;

    @ApiModelProperty("创建时间")
    @TableField(value = "created_date", fill = FieldFill.INSERT)
    private LocalDateTime createdDate;

}
