/*
 * Request to dump a child object by its parent: the child api and link field, plus the parent api
 * and field.
 */
package com.zalrelix.datadump.param;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("按父对象迁移")
public class DataDumpByParentParam {

    @ApiModelProperty("子对象api")
    private String api;
    @ApiModelProperty("子对象关联字段")
    private String field;
    @ApiModelProperty("父对象api")
    private String parentApi;
    @ApiModelProperty("父对象字段")
    private String parentField;
}
