/*
 * Maps a mail_config row as a code and value pair, one setting per row, read and written through
 * MailConfigMapper.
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

@Getter
@Setter
@TableName("mail_config")
@ApiModel(value = "邮件配置")
public class MailConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The code string is the primary key, so getById and updateById take the code.
     */
    @TableId(value = "code")
    @ApiModelProperty("编码")
    private String code;

    @TableField("value")
    @ApiModelProperty("值")
    private String value;
}
