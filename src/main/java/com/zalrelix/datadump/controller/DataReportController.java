/*
 * Offers read-only report queries under /dataReport, both paged and unpaged, each forwarded to
 * DataReportService with the bound probe. Unlike the CRUD controllers, this one builds no query
 * wrapper, so getPage and getList decide how the probe's fields filter rows.
 */
package com.zalrelix.datadump.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.zalrelix.datadump.entity.DataReport;
import com.zalrelix.datadump.global.Result;
import com.zalrelix.datadump.service.DataReportService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(value = "dataReport", tags = "报表")
@RequestMapping("/dataReport")
public class DataReportController {

    @Autowired
    private DataReportService dataReportService;

    @GetMapping("/page")
    @ApiOperation("dataReport page")
    public Result page(Page<DataReport> page, DataReport dataReport) {
        // The page number and size come from the current and size query parameters, as in the
        // other page endpoints.
        return Result.success(dataReportService.getPage(page, dataReport));
    }

    @GetMapping
    @ApiOperation("dataReport list")
    public Result list(DataReport dataReport) {
        return Result.success(dataReportService.getList(dataReport));
    }

}
