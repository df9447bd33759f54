/*
 * Request for the deleted-record check: comma-separated object apis and a look-back in days,
 * default one.
 */
package com.zalrelix.datadump.param;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("检测删除数据")
public class DataCheckDeletedParam {

    @ApiModelProperty("对象api，逗号分隔")
    private String api;
    @ApiModelProperty("检测最近几天")
    private Integer beforeDay = 1;
}
