/*
 * Provides page, list, update, insert and delete for OrgConfig entries under /orgConfig. Each is a
 * single call into OrgConfigService, and its return is wrapped in Result.success. For the reads,
 * query parameters fill an OrgConfig probe whose set fields Wrappers.lambdaQuery uses as filters;
 * the writes take the entry as JSON. Unlike the mail and system configuration controllers, updates
 * here trigger no side effect.
 */
package com.zalrelix.datadump.controller;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.zalrelix.datadump.entity.OrgConfig;
import com.zalrelix.datadump.global.Result;
import com.zalrelix.datadump.service.OrgConfigService;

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
@Api(value = "OrgConfig", tags = "org配置管理")
@RequestMapping("/orgConfig")
public class OrgConfigController {

    @Autowired
    private OrgConfigService orgConfigService;

    @GetMapping("/page")
    @ApiOperation("orgConfig page")
    public Result page(Page<OrgConfig> page, OrgConfig orgConfig) {
        // The page number and size come from the current and size query parameters.
        return Result.success(orgConfigService.page(page, Wrappers.lambdaQuery(orgConfig)));
    }

    @GetMapping
    @ApiOperation("orgConfig list")
    public Result list(OrgConfig orgConfig) {
        return Result.success(orgConfigService.list(Wrappers.lambdaQuery(orgConfig)));
    }

    @PostMapping
    @ApiOperation("orgConfig update")
    public Result update(@RequestBody OrgConfig orgConfig) {
        // A false from updateById, meaning no row changed, still comes back as a success result.
        return Result.success(orgConfigService.updateById(orgConfig));
    }

    @PutMapping
    @ApiOperation("orgConfig save")
    public Result save(@RequestBody OrgConfig orgConfig) {
        return Result.success(orgConfigService.save(orgConfig));
    }

    @DeleteMapping
    @ApiOperation("orgConfig delete")
    public Result delete(@RequestBody OrgConfig orgConfig) {
        return Result.success(orgConfigService.removeById(orgConfig));
    }

}
