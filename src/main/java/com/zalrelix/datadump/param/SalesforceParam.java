/*
 * Holds the query settings for one migration run, adding select fields, creation and modification
 * time windows, an id cursor, raw sql, batch number, deletion flag and row limit to the inherited
 * DataDumpParam. Every field is hidden from the Swagger model, and Lombok @Data supplies
 * accessors, equals, hashCode and toString.
 */
package com.zalrelix.datadump.param;

import com.zalrelix.datadump.global.Const;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

@Data
@ApiModel("数据迁移")
public class SalesforceParam extends DataDumpParam implements Cloneable{

    @ApiModelProperty(value = "查询参数", hidden = true)
    private String select;
    @ApiModelProperty(value = "开始创建时间", hidden = true)
    private Date beginCreateDate;
    @ApiModelProperty(value = "结束创建时间", hidden = true)
    private Date endCreateDate;
    @ApiModelProperty(value = "开始修改时间", hidden = true)
    private Date beginModifyDate;
    @ApiModelProperty(value = "结束修改时间", hidden = true)
    private Date endModifyDate;
    @ApiModelProperty(value = "最大Id", hidden = true)
    private String maxId;
    /**
     * Names the id column and defaults to Const.ID.
     */
    @ApiModelProperty(value = "id字段", hidden = true)
    private String idField = Const.ID;
    @ApiModelProperty(value = "sql", hidden = true)
    private String sql;
    @ApiModelProperty(value = "LastModifiedDate", hidden = true)
    private Date timestamp;
    /**
     * Batch numbering starts at 1 when unset.
     */
    @ApiModelProperty(value = "批次", hidden = true)
    private Integer batch = 1;
    @ApiModelProperty(value = "逻辑删除", hidden = true)
    private Boolean isDeleted;
    @ApiModelProperty(value = "更新字段", hidden = true)
    private String updateField = Const.LAST_MODIFIED_DATE;
    @ApiModelProperty(value = "查询限制数量", hidden = true)
    private Integer limit;

    @Override
    public SalesforceParam clone(){
        try {
            return (SalesforceParam) super.clone();
        }catch (CloneNotSupportedException e) {
            // Rethrown unchecked, so clone declares no checked exception.
            throw new AssertionError();
        }
    }
}
