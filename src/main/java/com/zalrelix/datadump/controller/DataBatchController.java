/*
 * Exposes CRUD over HTTP for DataBatch rows under /dataBatch. Each call goes to DataBatchService,
 * and its return value is wrapped in Result.success. The two GET endpoints bind query parameters
 * onto a DataBatch probe (and, for paging, a Page), and Wrappers.lambdaQuery turns that probe into
 * the filter. POST updates by id, PUT inserts and DELETE removes, and all three read the record
 * from a JSON body.
 */
package com.zalrelix.datadump.controller;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.zalrelix.datadump.entity.DataBatch;
import com.zalrelix.datadump.global.Result;
import com.zalrelix.datadump.service.DataBatchService;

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
@Api(value = "dataBatch", tags = "批次管理")
@RequestMapping("/dataBatch")
public class DataBatchController {

    @Autowired
    private DataBatchService dataBatchService;

    @GetMapping("/page")
    @ApiOperation("dataBatch page")
    public Result page(Page<DataBatch> page, DataBatch dataBatch) {
        // Spring binds the current and size query parameters onto the Page; when neither is given,
        // MyBatis-Plus's defaults of page 1 with 10 rows apply.
        return Result.success(dataBatchService.page(page, Wrappers.lambdaQuery(dataBatch)));
    }

    @GetMapping
    @ApiOperation("dataBatch list")
    public Result list(DataBatch dataBatch) {
        return Result.success(dataBatchService.list(Wrappers.lambdaQuery(dataBatch)));
    }

    @PostMapping
    @ApiOperation("dataBatch update")
    public Result update(@RequestBody DataBatch dataBatch) {
        // A false result, meaning no row matched the id, is still sent as a success with false as
        // the data.
        return Result.success(dataBatchService.updateById(dataBatch));
    }

    @PutMapping
    @ApiOperation("dataBatch save")
    public Result save(@RequestBody DataBatch dataBatch) {
        return Result.success(dataBatchService.save(dataBatch));
    }

    @DeleteMapping
    @ApiOperation("dataBatch delete")
    public Result delete(@RequestBody DataBatch dataBatch) {
        // DELETE reads its record from the request body, so clients must send JSON rather than a
        // path or query id.
        return Result.success(dataBatchService.removeById(dataBatch));
    }

}
