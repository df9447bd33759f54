/*
 * Request for data verification: type 1 full or 2 incremental, comma-separated apis, and optional
 * mail, off by default, sending discrepancies, normal results or all (default 3) to
 * comma-separated recipients.
 */
package com.zalrelix.datadump.param;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("数据校验")
public class DataVerifyParam {

    @ApiModelProperty("类别 1存量 2增量")
    private Integer type;
    @ApiModelProperty("对象api，逗号分隔")
    private String api;
    @ApiModelProperty("是否发送邮件")
    private Boolean sendEmail = false;
    @ApiModelProperty("发送内容 1误差 2正常 3全部")
    private Integer sendType = 3;
    @ApiModelProperty("收件人，逗号分隔")
    private String sendTo;
}
