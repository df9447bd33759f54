/*
 * Request for attachment dumping: comma-separated object apis and whether to run on one thread,
 * false by default.
 */
package com.zalrelix.datadump.param;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("附件迁移")
public class DumpFileParam {

    @ApiModelProperty("对象api，逗号分隔")
    private String api;
    @ApiModelProperty("是否单线程")
    private Boolean singleThread = false;
}
