/*
 * Request for attachment parsing: one object api and the file directory to read.
 */
package com.zalrelix.datadump.param;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("附件解析")
public class FileTransformParam {

    @ApiModelProperty("对象api")
    private String api;
    @ApiModelProperty("文件目录")
    private String path;
}
