/*
 * Serves /dataField with paged and full listing, update, insert and delete of DataField records.
 * Each is delegated to DataFieldService and returned through Result.success. For the two GET
 * endpoints, query parameters bind onto a DataField probe that Wrappers.lambdaQuery turns into the
 * filter. The write endpoints take the record as a JSON body, with POST as the update by id and
 * PUT as the insert.
 */
package com.zalrelix.datadump.controller;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.zalrelix.datadump.entity.DataField;
import com.zalrelix.datadump.global.Result;
import com.zalrelix.datadump.service.DataFieldService;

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
@Api(value = "dataField", tags = "对象字段管理")
@RequestMapping("/dataField")
public class DataFieldController {

    @Autowired
    private DataFieldService dataFieldService;

    @GetMapping("/page")
    @ApiOperation("dataField page")
    public Result page(Page<DataField> page, DataField dataField) {
        // With no current or size parameter, the Page keeps the MyBatis-Plus defaults of page 1
        // with 10 rows.
        return Result.success(dataFieldService.page(page, Wrappers.lambdaQuery(dataField)));
    }

    @GetMapping
    @ApiOperation("dataField list")
    public Result list(DataField dataField) {
        return Result.success(dataFieldService.list(Wrappers.lambdaQuery(dataField)));
    }

    @PostMapping
    @ApiOperation("dataField update")
    public Result update(@RequestBody DataField dataField) {
        // updateById returns false when no row has the given id, and that false is still sent as a
        // success payload.
        return Result.success(dataFieldService.updateById(dataField));
    }

    @PutMapping
    @ApiOperation("dataField save")
    public Result save(@RequestBody DataField dataField) {
        return Result.success(dataFieldService.save(dataField));
    }

    @DeleteMapping
    @ApiOperation("dataField delete")
    public Result delete(@RequestBody DataField dataField) {
        return Result.success(dataFieldService.removeById(dataField));
    }

}
