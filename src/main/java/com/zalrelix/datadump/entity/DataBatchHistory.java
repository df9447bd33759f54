/*
 * Maps a data_batch_history row through MyBatis-Plus: one object's batch with its date window,
 * when its sync ran, how many records the source query returned against how many reached the
 * database, a status and the time taken.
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
import java.util.Date;

@Getter
@Setter
@TableName("data_batch_history")
@ApiModel(value = "批次历史")
public class DataBatchHistory implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Filled by the database's auto-increment on insert, so new rows leave it null.
     */
    @TableId(value = "id", type = IdType.AUTO)
    @ApiModelProperty("id")
    private Integer id;

    @TableField("name")
    @ApiModelProperty("对象api")
    private String name;

    @TableField("batch")
    @ApiModelProperty("批次")
    private Integer batch;

    @TableField("start_date")
    @ApiModelProperty("开始时间")
    private Date startDate;

    @TableField("end_date")
    @ApiModelProperty("结束时间")
    private Date endDate;

    @TableField("sync_start_date")
    @ApiModelProperty("开始同步时间")
    private Date syncStartDate;

    @TableField("sync_end_date")
    @ApiModelProperty("结束同步时间")
    private Date syncEndDate;

    @TableField("sf_num")
    @ApiModelProperty("查询数据量")
    private Integer sfNum;

    @TableField("db_num")
    @ApiModelProperty("同步数据量")
    private Integer dbNum;

    /**
     * Per the property note, 1 marks matching counts and 0 a discrepancy.
     */
    @TableField("sync_status")
    @ApiModelProperty("同步状态  1:正常 0:误差")
    private Integer syncStatus;

    /**
     * Held as text rather than a number, so the stored duration is whatever string the writer
     * formats.
     */
    @TableField("cost")
    @ApiModelProperty("耗时")
    private String cost;
}
