/*
 * XXL-JOB handler that parses a FileTransformParam from JSON and returns the result of
 * FileService.transform for it.
 */
package com.zalrelix.datadump.job;

import com.alibaba.fastjson.JSON;
import com.zalrelix.datadump.param.FileTransformParam;
import com.zalrelix.datadump.service.FileService;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.annotation.XxlJob;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Desc: file transform job
 **/
@Component
public class FileTransformJob {
    private static final Logger log = LoggerFactory.getLogger(FileTransformJob.class);

    @Autowired
    private FileService fileService;

    @XxlJob("fileTransformJob")
    public ReturnT<String> fileTransformJob(String paramStr) throws Exception {
        log.info("dumpFileJob execute start ..................");
        FileTransformParam param = new FileTransformParam();
        try {
            // A blank parameter keeps the default-constructed param and passes it on unchecked,
            // because this handler validates no fields.
            if (StringUtils.isNotBlank(paramStr)) {
                param = JSON.parseObject(paramStr, FileTransformParam.class);
            }
        } catch (Throwable t) {
            return new ReturnT<>(ReturnT.FAIL_CODE, "参数解析失败！");
        }
        return fileService.transform(param);
    }
}
