/*
 * Triggers the migration jobs over HTTP: attachment parsing, dumping and checking, data checks,
 * table creation, full and incremental dumps, and detection of deleted data. Six of the eight
 * endpoints pass the request body to a service that returns an xxl-job ReturnT. The success code
 * becomes Result.success(), and any other code becomes Result.fail carrying the ReturnT message.
 * The two attachment endpoints instead loop over object names and look each one up in
 * DataObjectService to find its blob field. Exceptions thrown by the services are not caught here
 * and propagate to Spring.
 */
package com.zalrelix.datadump.controller;

import com.zalrelix.datadump.entity.DataObject;
import com.zalrelix.datadump.global.Result;
import com.zalrelix.datadump.global.TypeCode;
import com.zalrelix.datadump.param.DataCheckDeletedParam;
import com.zalrelix.datadump.param.DataVerifyParam;
import com.zalrelix.datadump.param.DumpFileParam;
import com.zalrelix.datadump.param.FileTransformParam;
import com.zalrelix.datadump.param.SalesforceParam;
import com.zalrelix.datadump.service.CommonService;
import com.zalrelix.datadump.service.DataCheckDeletedService;
import com.zalrelix.datadump.service.DataObjectService;
import com.zalrelix.datadump.service.DataVerifyService;
import com.zalrelix.datadump.service.FileService;
import com.zalrelix.datadump.util.DataUtil;
import com.xxl.job.core.biz.model.ReturnT;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(value = "job", tags = "执行任务")
@RequestMapping("/job")
public class JobController {
    private static final Logger log = LoggerFactory.getLogger(JobController.class);

    @Autowired
    private DataVerifyService dataVerifyService;
    @Autowired
    private FileService fileService;
    @Autowired
    private DataObjectService dataObjectService;
    @Autowired
    private CommonService commonService;
    @Autowired
    private DataCheckDeletedService dataCheckDeletedService;

    @PostMapping("/fileTransform")
    @ApiOperation("附件解析")
    public Result transform(@RequestBody FileTransformParam param) {
        ReturnT<String> returnT = fileService.transform(param);
        if (returnT.getCode() == ReturnT.SUCCESS_CODE) {
            return Result.success();
        } else {
            return Result.fail(returnT.getMsg());
        }
    }

    @PostMapping("/dumpFile")
    @ApiOperation("附件迁移")
    public Result dumpFile(@RequestBody DumpFileParam param) {
        // The api field may name several objects, and DataUtil.toIdList turns it into the list of
        // ids looked up below; a blank value fails before any lookup.
        if (StringUtils.isBlank(param.getApi())) return Result.fail("api参数缺失！");
        for (String api : DataUtil.toIdList(param.getApi())) {
            // The object name serves as the DataObject primary key; an unknown name yields null,
            // which is treated like a missing blob field.
            DataObject dataObject = dataObjectService.getById(api);
            String blobField = dataObject == null ? null : dataObject.getBlobField();
            if (StringUtils.isBlank(blobField)) {
                log.error("api:{} does not have blob field", api);
                // Skipping rather than failing lets the remaining objects run, and the endpoint
                // still reports success even if every object was skipped.
                continue;
            }
            // The caller's singleThread choice is handed to the file service along with the blob
            // field name.
            fileService.dumpFile(api, blobField, param.getSingleThread());
        }
        return Result.success();
    }

    @PostMapping("/dumpFileVerify")
    @ApiOperation("附件校验")
    public Result dumpFileVerify(@RequestBody DumpFileParam param) {
        if (StringUtils.isBlank(param.getApi())) return Result.fail("api参数缺失！");
        for (String api : DataUtil.toIdList(param.getApi())) {
            DataObject dataObject = dataObjectService.getById(api);
            String blobField = dataObject == null ? null : dataObject.getBlobField();
            if (StringUtils.isBlank(blobField)) {
                log.error("api:{} does not have blob field", api);
                continue;
            }
            // Uses the same lookup and skipping as dumpFile, but calls verifyFile and has no
            // threading option.
            fileService.verifyFile(api, blobField);
        }
        return Result.success();
    }

    @PostMapping("/dataVerify")
    @ApiOperation("数据校验")
    public Result dataVerifyJob(@RequestBody DataVerifyParam param) throws Exception {
        // Only the presence of type is checked before the service runs.
        if (param.getType() == null) return Result.fail("参数缺失！");
        ReturnT<String> returnT = dataVerifyService.verify(param);
        if (returnT.getCode() == ReturnT.SUCCESS_CODE) {
            return Result.success();
        } else {
            return Result.fail(returnT.getMsg());
        }
    }

    @PostMapping("/createApi")
    @ApiOperation("创建表结构")
    public Result createApi(@RequestBody SalesforceParam param) throws Exception {
        if (param.getType() == null) return Result.fail("参数缺失！");
        ReturnT<String> returnT = commonService.createApi(param);
        if (returnT.getCode() == ReturnT.SUCCESS_CODE) {
            return Result.success();
        } else {
            return Result.fail(returnT.getMsg());
        }
    }


    @PostMapping("/dataDumpManual")
    @ApiOperation("存量任务")
    public Result dataDumpManual(@RequestBody SalesforceParam param) throws Exception {
        if (param.getType() == null) return Result.fail("参数缺失！");
        // The type must be present in the body but is then overwritten with STOCK, so any non-null
        // value selects this full dump.
        param.setType(TypeCode.STOCK);
        // The general begin and end dates are copied into the creation-date fields, so the service
        // sees the window as a creation-date range.
        param.setBeginCreateDate(param.getBeginDate());
        param.setEndCreateDate(param.getEndDate());
        ReturnT<String> returnT = commonService.dump(param);
        if (returnT.getCode() == ReturnT.SUCCESS_CODE) {
            return Result.success();
        } else {
            return Result.fail(returnT.getMsg());
        }
    }

    @PostMapping("/dataDumpIncrement")
    @ApiOperation("增量任务")
    public Result dataDumpIncrement(@RequestBody SalesforceParam param) throws Exception {
        if (param.getType() == null) return Result.fail("参数缺失！");
        // Type is forced to INCREMENT, and unlike dataDumpManual, the dates are not copied into
        // the creation-date fields.
        param.setType(TypeCode.INCREMENT);
        ReturnT<String> returnT = commonService.increment(param);
        if (returnT.getCode() == ReturnT.SUCCESS_CODE) {
            return Result.success();
        } else {
            return Result.fail(returnT.getMsg());
        }
    }


    @PostMapping("/dataCheckDeleted")
    @ApiOperation("检测删除数据")
    public Result dataCheckDeleted(@RequestBody DataCheckDeletedParam param) throws Throwable {
        // No parameter is checked before the service runs; the service may throw any Throwable,
        // which this method passes on.
        ReturnT<String> returnT = dataCheckDeletedService.checkDeletedData(param);
        if (returnT.getCode() == ReturnT.SUCCESS_CODE) {
            return Result.success();
        } else {
            return Result.fail(returnT.getMsg());
        }
    }

}
