/*
 * Request for a special dump: comma-separated apis, the field to page by, defaulting to Const.ID,
 * and a logical-delete flag.
 */
package com.zalrelix.datadump.param;

import com.zalrelix.datadump.global.Const;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("特殊迁移")
public class DataDumpSpecialParam {

    @ApiModelProperty("对象api，逗号分隔")
    private String api;
    @ApiModelProperty("分页id字段")
    private String field = Const.ID;
    @ApiModelProperty("逻辑删除")
    private Boolean isDeleted;
}
