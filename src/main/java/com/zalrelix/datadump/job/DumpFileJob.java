/*
 * XXL-JOB handlers for dumping, verifying and uploading stored files. Each handler parses a
 * DumpFileParam, requires its api value and turns it into a list of api names with
 * DataUtil.toIdList. It then looks up each name's DataObject by id to find its blob field. Apis
 * with a blob field are passed one at a time to FileService; the rest are logged to both the
 * application log and the XXL-JOB log and skipped.
 */
package com.zalrelix.datadump.job;

import com.alibaba.fastjson.JSON;
import com.zalrelix.datadump.entity.DataObject;
import com.zalrelix.datadump.param.DumpFileParam;
import com.zalrelix.datadump.service.DataObjectService;
import com.zalrelix.datadump.service.FileService;
import com.zalrelix.datadump.util.DataUtil;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.annotation.XxlJob;
import com.xxl.job.core.log.XxlJobLogger;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import java.util.List;

/**
 * @Desc: file dump job
 **/
@Component
public class DumpFileJob {
    private static final Logger log = LoggerFactory.getLogger(DumpFileJob.class);

    @Autowired
    private FileService fileService;

    @Autowired
    private DataObjectService dataObjectService;

    @XxlJob("dumpFileJob")
    public ReturnT<String> dumpFileJob(String paramStr) throws Exception {
        log.info("dumpFileJob execute start ..................");
        DumpFileParam param = new DumpFileParam();
        try {
            if (StringUtils.isNotBlank(paramStr)) {
                param = JSON.parseObject(paramStr, DumpFileParam.class);
            }
        } catch (Throwable t) {
            return new ReturnT<>(ReturnT.FAIL_CODE, "参数解析失败！");
        }
        // The check runs on the raw value, before it is split into names.
        if (StringUtils.isBlank(param.getApi())) {
            return new ReturnT<>(ReturnT.FAIL_CODE, "api参数缺失！");
        }
        List<String> apis = DataUtil.toIdList(param.getApi());
        for (String api : apis) {
            // The api name serves as the DataObject primary key. getById gives null when no row
            // exists, and the next line turns that into a null blob field.
            DataObject dataObject = dataObjectService.getById(api);
            String blobField = dataObject == null ? null : dataObject.getBlobField();
            // An api with no data_object row or no blob field is logged and skipped.
            if (StringUtils.isBlank(blobField)) {
                log.error("api:{} does not have blob field", api);
                XxlJobLogger.log("api:{} does not have blob field", api);
                continue;
            }
            // singleThread is passed through unchanged for FileService to use.
            fileService.dumpFile(api, blobField, param.getSingleThread());
        }
        // Success is returned even when every api was skipped, because skips are only logged.
        return ReturnT.SUCCESS;
    }

    @XxlJob("dumpFileVerifyJob")
    public ReturnT<String> dumpFileVerifyJob(String paramStr) throws Exception {
        log.info("dumpFileVerifyJob execute start ..................");
        DumpFileParam param = new DumpFileParam();
        try {
            if (StringUtils.isNotBlank(paramStr)) {
                param = JSON.parseObject(paramStr, DumpFileParam.class);
            }
        } catch (Throwable t) {
            return new ReturnT<>(ReturnT.FAIL_CODE, "参数解析失败！");
        }
        if (StringUtils.isBlank(param.getApi())) {
            return new ReturnT<>(ReturnT.FAIL_CODE, "api参数缺失！");
        }
        // The verify job builds its list the same way, so the same names are looked up.
        List<String> apis = DataUtil.toIdList(param.getApi());
        for (String api : apis) {
            DataObject dataObject = dataObjectService.getById(api);
            String blobField = dataObject == null ? null : dataObject.getBlobField();
            // As in the dump job, such an api is logged and skipped.
            if (StringUtils.isBlank(blobField)) {
                log.error("api:{} does not have blob field", api);
                XxlJobLogger.log("api:{} does not have blob field", api);
                continue;
            }
            // Verification takes no singleThread setting.
            fileService.verifyFile(api, blobField);
        }
        // As in the dump job, skipped apis do not change the SUCCESS result.
        return ReturnT.SUCCESS;
    }

    @XxlJob("uploadFileJob")
    public ReturnT<String> uploadJob(String paramStr) throws Exception {
        log.info("uploadFileJob execute start ..................");
        DumpFileParam param = new DumpFileParam();
        try {
            if (StringUtils.isNotBlank(paramStr)) {
                param = JSON.parseObject(paramStr, DumpFileParam.class);
            }
        } catch (Throwable t) {
            return new ReturnT<>(ReturnT.FAIL_CODE, "参数解析失败！");
        }
        // Same api requirement as the other two handlers.
        if (StringUtils.isBlank(param.getApi())) {
            return new ReturnT<>(ReturnT.FAIL_CODE, "api参数缺失！");
        }
        List<String> apis = DataUtil.toIdList(param.getApi());
        for (String api : apis) {
            DataObject dataObject = dataObjectService.getById(api);
            String blobField = dataObject == null ? null : dataObject.getBlobField();
            if (StringUtils.isBlank(blobField)) {
                log.error("api:{} does not have blob field", api);
                XxlJobLogger.log("api:{} does not have blob field", api);
                continue;
            }
            // Only the exact, case-sensitive name Attachment goes to uploadFileToAttachment; any
            // other api, including one spelled attachment, goes to uploadFile.
            if ("Attachment".equals(api)) {
                fileService.uploadFileToAttachment(api, blobField, param.getSingleThread());
            } else {
                fileService.uploadFile(api, blobField, param.getSingleThread());
            }
        }
        return ReturnT.SUCCESS;
    }
}
