/*
 * Manages SystemConfig rows under /systemConfig, and when the EXECUTOR_SIZE entry is updated, it
 * replaces the thread pool held in SalesforceExecutor's executorService field. Reads and the other
 * writes simply wrap the service result in Result.success. The pool size therefore changes only
 * through this update path.
 */
package com.zalrelix.datadump.controller;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.zalrelix.datadump.config.SalesforceExecutor;
import com.zalrelix.datadump.entity.SystemConfig;
import com.zalrelix.datadump.global.Result;
import com.zalrelix.datadump.global.SystemConfigCode;
import com.zalrelix.datadump.service.SystemConfigService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(value = "systemConfig", tags = "系统配置管理")
@RequestMapping("/systemConfig")
public class SystemConfigController {

    @Autowired
    private SystemConfigService systemConfigService;
    @Autowired
    private SalesforceExecutor salesforceExecutor;

    @GetMapping("/page")
    @ApiOperation("systemConfig page")
    public Result page(Page<SystemConfig> page, SystemConfig systemConfig) {
        return Result.success(systemConfigService.page(page, Wrappers.lambdaQuery(systemConfig)));
    }

    @GetMapping
    @ApiOperation("systemConfig list")
    public Result list(SystemConfig systemConfig) {
        return Result.success(systemConfigService.list(Wrappers.lambdaQuery(systemConfig)));
    }

    @PostMapping
    @ApiOperation("systemConfig update")
    public Result update(@RequestBody SystemConfig systemConfig) {
        // The pool swap below depends only on the code sent in the body, not on whether this
        // update matched a row; the update result is returned either way.
        boolean result = systemConfigService.updateById(systemConfig);
        // rebuild the dump thread pool with the new size
        if(SystemConfigCode.EXECUTOR_SIZE.equals(systemConfig.getCode())){
            ThreadPoolExecutor old = salesforceExecutor.executorService;
            // The value must parse as an int: a null or non-numeric value throws
            // NumberFormatException after the row has already been updated, and the old pool stays
            // in place. Assigning the new pool before shutting down the old one keeps the field
            // pointing at a live pool throughout.
            salesforceExecutor.executorService = SalesforceExecutor.newPool(Integer.parseInt(systemConfig.getValue()));
            // the old pool finishes the tasks it holds, then its threads end
            old.shutdown();
        }
        return Result.success(result);
    }

    @PutMapping
    @ApiOperation("systemConfig save")
    public Result save(@RequestBody SystemConfig systemConfig) {
        // Inserting or deleting an EXECUTOR_SIZE row leaves the running pool unchanged.
        return Result.success(systemConfigService.save(systemConfig));
    }

    @DeleteMapping
    @ApiOperation("systemConfig delete")
    public Result delete(@RequestBody SystemConfig systemConfig) {
        return Result.success(systemConfigService.removeById(systemConfig));
    }

}
