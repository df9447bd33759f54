/*
 * Holds one row of the data_batch table and also serves as the row model for an EasyExcel export,
 * so most fields carry both a column mapping and a spreadsheet column. Lombok's @Data supplies
 * accessors, equals and hashCode. clone gives a shallow copy of a batch.
 */
package com.zalrelix.datadump.entity;

import com.alibaba.excel.annotation.ExcelIgnore;
import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.format.DateTimeFormat;
import com.alibaba.excel.annotation.write.style.ColumnWidth;
import com.alibaba.excel.annotation.write.style.ContentRowHeight;
import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.zalrelix.datadump.config.excel.SyncStatusConverter;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.ToString;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Date;

/**
 * ContentRowHeight and ColumnWidth set at class level apply to every exported column, since no
 * field overrides them.
 */
@Data
@ToString
@TableName("data_batch")
@ContentRowHeight(20)
@ColumnWidth(25)
@ApiModel(value = "对象批次")
public class DataBatch implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    /**
     * AUTO leaves the key to the database's auto-increment, and MyBatis-Plus writes the generated
     * value back into this field after insert, so it is null before the first save.
     */
    @TableId(value = "id", type = IdType.AUTO)
    @ApiModelProperty("id")
    private Integer id;

    @TableField(value = "name")
    @ExcelProperty(value = "api", index = 1)
    @ApiModelProperty("记录类型")
    private String name;

    /**
     * The Excel index, not declaration order, places the columns: label is written in column 0 and
     * name in column 1, although name is declared first.
     */
    @TableField(value = "label")
    @ExcelProperty(value = "记录类型", index = 0)
    @ApiModelProperty("名称")
    private String label;

    /**
     * This pattern formats the date as spreadsheet text only; MyBatis-Plus maps the database
     * column independently of it.
     */
    @TableField(value = "sync_start_date")
    @DateTimeFormat("yyyy-MM-dd HH:mm:ss")
    @ExcelProperty(value = "同步时间范围（起始时间）", index = 2)
    @ApiModelProperty("开始同步时间")
    private Date syncStartDate;

    @TableField(value = "sync_end_date")
    @DateTimeFormat("yyyy-MM-dd HH:mm:ss")
    @ExcelProperty(value = "同步时间范围（截止时间）", index = 3)
    @ApiModelProperty("结束同步时间")
    private Date syncEndDate;

    @TableField(value = "first_db_num")
    @ExcelProperty(value = "同步数据量（本地数据库）首次", index = 4)
    @ApiModelProperty("首次同步数据量")
    private Integer firstDbNum;

    @TableField(value = "first_sf_num")
    @ExcelProperty(value = "参照数据量（CRM系统）首次", index = 5)
    @ApiModelProperty("首次查询数据量")
    private Integer firstSfNum;

    @TableField(value = "db_num")
    @ExcelProperty(value = "同步数据量（本地数据库）最新", index = 6)
    @ApiModelProperty("同步数据量")
    private Integer dbNum;

    @TableField(value = "sf_num")
    @ExcelProperty(value = "参照数据量（CRM系统）最新", index = 7)
    @ApiModelProperty("查询数据量")
    private Integer sfNum;

    /**
     * When the sheet is written, the value passes through SyncStatusConverter rather than
     * appearing as the raw integer.
     */
    @TableField(value = "sync_status")
    @ExcelProperty(value = "数据核实情况", index = 8, converter = SyncStatusConverter.class)
    @ApiModelProperty("同步状态  1:正常 0:误差")
    private Integer syncStatus;

    @TableField(value = "first_sync_date")
    @ExcelIgnore
    @ApiModelProperty("首次同步时间")
    private Date firstSyncDate;

    /**
     * FieldFill.INSERT leaves this value to MyBatis-Plus fill handling on insert; lastModifiedDate
     * uses INSERT_UPDATE, so it is filled again on every update.
     */
    @TableField(value = "created_date", fill = FieldFill.INSERT)
    @ExcelIgnore
    @ApiModelProperty("创建时间")
    private LocalDateTime createdDate;

    @TableField(value = "last_modified_date", fill = FieldFill.INSERT_UPDATE)
    @ExcelIgnore
    @ApiModelProperty("最后更新时间")
    private LocalDateTime lastModifiedDate;

    /**
     * Unlike the unexported fields above, these two carry no ExcelIgnore, so EasyExcel's default
     * treatment of unannotated fields decides whether they reach the sheet.
     */
    @TableField(value = "sf_add_num")
    private Integer sfAddNum;

    @TableField(value = "sf_update_num")
    private Integer sfUpdateNum;

    @Override
    public DataBatch clone() {
        // super.clone copies fields shallowly: syncStartDate, syncEndDate and firstSyncDate are
        // mutable Date objects shared with the original, while the Integer, String and
        // LocalDateTime values are immutable.
        try {
            return (DataBatch) super.clone();
        } catch (CloneNotSupportedException e) {
            // This branch cannot run because the class implements Cloneable; the AssertionError
            // makes a broken assumption fail loudly.
            throw new AssertionError();
        }
    }

}
