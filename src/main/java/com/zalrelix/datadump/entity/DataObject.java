/*
 * Maps one row of data_object, a migratable object keyed by its api name, holding its enable flag,
 * ordering index, lock value, incremental-update settings and last update time, with Lombok
 * getters and setters.
 */
package com.zalrelix.datadump.entity;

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
@TableName("data_object")
@ApiModel(value = "迁移对象")
public class DataObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The primary key is the name string itself, so MyBatis-Plus looks up and updates rows by it;
     * there is no numeric id.
     */
    @TableId(value = "name")
    @ApiModelProperty("对象api")
    private String name;

    @TableField("label")
    @ApiModelProperty("对象名称")
    private String label;

    @TableField("data_work")
    @ApiModelProperty("是否启用")
    private Integer dataWork;

    @TableField("data_index")
    @ApiModelProperty("序号")
    private Integer dataIndex;

    /**
     * hidden keeps the lock value out of the generated Swagger model, while MyBatis-Plus still
     * maps the column.
     */
    @TableField("data_lock")
    @ApiModelProperty(value = "锁", hidden = true)
    private Integer dataLock;

    @TableField("need_update")
    @ApiModelProperty("需要增量")
    private Boolean needUpdate;

    @TableField("last_update_date")
    @ApiModelProperty("最后更新时间")
    private Date lastUpdateDate;

    @TableField("blob_field")
    @ApiModelProperty("二进制字段name")
    private String blobField;

    @TableField("extra_field")
    @ApiModelProperty("额外字段")
    private String extraField;

    @TableField("update_field")
    @ApiModelProperty("更新字段")
    private String updateField;
}
