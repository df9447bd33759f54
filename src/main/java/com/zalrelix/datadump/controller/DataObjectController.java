/*
 * Handles DataObject records under /dataObject: listing with or without paging, plus update,
 * insert and delete. All of these go through DataObjectService, and the results are wrapped by
 * Result.success. GET filters come from query parameters bound onto a DataObject, which
 * Wrappers.lambdaQuery uses as the condition set, so by default each non-null field adds an
 * equality test. Writes read the record from a JSON body.
 */
package com.zalrelix.datadump.controller;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.zalrelix.datadump.entity.DataObject;
import com.zalrelix.datadump.global.Result;
import com.zalrelix.datadump.service.DataObjectService;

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
@Api(value = "dataObject", tags = "对象管理")
@RequestMapping("/dataObject")
public class DataObjectController {

    @Autowired
    private DataObjectService dataObjectService;

    @GetMapping("/page")
    @ApiOperation("dataObject page")
    public Result page(Page<DataObject> page, DataObject dataObject) {
        return Result.success(dataObjectService.page(page, Wrappers.lambdaQuery(dataObject)));
    }

    @GetMapping
    @ApiOperation("dataObject list")
    public Result list(DataObject dataObject) {
        return Result.success(dataObjectService.list(Wrappers.lambdaQuery(dataObject)));
    }

    @PostMapping
    @ApiOperation("dataObject update")
    public Result update(@RequestBody DataObject dataObject) {
        // POST maps to the update by id and PUT to the insert, which is the reverse of a common
        // REST habit.
        return Result.success(dataObjectService.updateById(dataObject));
    }

    @PutMapping
    @ApiOperation("dataObject save")
    public Result save(@RequestBody DataObject dataObject) {
        return Result.success(dataObjectService.save(dataObject));
    }

    @DeleteMapping
    @ApiOperation("dataObject delete")
    public Result delete(@RequestBody DataObject dataObject) {
        // DELETE also takes its record from the request body, not from the path.
        return Result.success(dataObjectService.removeById(dataObject));
    }

}
