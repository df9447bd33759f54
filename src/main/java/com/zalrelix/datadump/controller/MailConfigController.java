/*
 * Manages MailConfig rows under /mailConfig with the same page, list, update, insert and delete
 * pattern as the other configuration controllers. Update also keeps EmailUtil.SEND_TO, a static
 * array shared by the whole process, in step with the MAIL_SEND_TO entry.
 */
package com.zalrelix.datadump.controller;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.zalrelix.datadump.entity.MailConfig;
import com.zalrelix.datadump.global.Result;
import com.zalrelix.datadump.global.SystemConfigCode;
import com.zalrelix.datadump.service.MailConfigService;
import com.zalrelix.datadump.util.EmailUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(value = "MailConfig", tags = "邮件配置管理")
@RequestMapping("/mailConfig")
public class MailConfigController {

    @Autowired
    private MailConfigService mailConfigService;

    @GetMapping("/page")
    @ApiOperation("mailConfig page")
    public Result page(Page<MailConfig> page, MailConfig mailConfig) {
        return Result.success(mailConfigService.page(page, Wrappers.lambdaQuery(mailConfig)));
    }

    @GetMapping
    @ApiOperation("mailConfig list")
    public Result list(MailConfig mailConfig) {
        return Result.success(mailConfigService.list(Wrappers.lambdaQuery(mailConfig)));
    }

    @PostMapping
    @ApiOperation("mailConfig update")
    public Result update(@RequestBody MailConfig mailConfig) {
        // The refresh below needs three things: the update matched a row, the body's own code is
        // MAIL_SEND_TO, and the value is not null. A body that omits code still updates the row
        // but leaves the array as it was.
        boolean result = mailConfigService.updateById(mailConfig);
        // refresh the in-memory recipient list from the comma-separated value of a saved MAIL_SEND_TO
        if (result && SystemConfigCode.MAIL_SEND_TO.equals(mailConfig.getCode()) && mailConfig.getValue() != null) {
            // For example, the value "a, b,c" becomes ["a","b","c"]. A trailing comma adds no
            // empty entry, but an empty value gives a single empty string.
            EmailUtil.SEND_TO = mailConfig.getValue().replaceAll(" ","").split(",");
        }
        return Result.success(result);
    }

    @PutMapping
    @ApiOperation("mailConfig save")
    public Result save(@RequestBody MailConfig mailConfig) {
        // Inserting or deleting a MAIL_SEND_TO row does not touch EmailUtil.SEND_TO; only update
        // refreshes it.
        return Result.success(mailConfigService.save(mailConfig));
    }

    @DeleteMapping
    @ApiOperation("mailConfig delete")
    public Result delete(@RequestBody MailConfig mailConfig) {
        return Result.success(mailConfigService.removeById(mailConfig));
    }

}
