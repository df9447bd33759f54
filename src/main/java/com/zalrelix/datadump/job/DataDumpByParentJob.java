/*
 * XXL-JOB handler that parses a DataDumpByParentParam from JSON and requires its four api and
 * field names. It strips whitespace from those names and passes the param to
 * DataDumpByParentService, whose result it returns.
 */
package com.zalrelix.datadump.job;

import com.alibaba.fastjson.JSON;
import com.zalrelix.datadump.param.DataDumpByParentParam;
import com.zalrelix.datadump.service.DataDumpByParentService;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.annotation.XxlJob;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Desc: data dump by parent job
 **/
@Component
public class DataDumpByParentJob {
    private static final Logger log = LoggerFactory.getLogger(DataDumpByParentJob.class);

    @Autowired
    private DataDumpByParentService dataDumpByParentService;

    @XxlJob("dataDumpByParentJob")
    public ReturnT<String> dataDumpByParentJob(String paramStr) throws Throwable {
        log.info("dataDumpByParentJob execute start ..................");
        DataDumpByParentParam param = new DataDumpByParentParam();
        try {
            if (StringUtils.isNotBlank(paramStr)) {
                param = JSON.parseObject(paramStr, DataDumpByParentParam.class);
            }
        } catch (Throwable t) {
            return new ReturnT<>(ReturnT.FAIL_CODE, "参数解析失败！");
        }
        // All four names must be non-blank; a null, empty or whitespace-only value fails here,
        // before any cleanup.
        if (StringUtils.isAnyBlank(param.getApi(), param.getField(), param.getParentApi(), param.getParentField())) {
            return new ReturnT<>(ReturnT.FAIL_CODE, "参数缺失！");
        }
        // deleteWhitespace also removes spaces inside a value, so "Account, Contact" becomes
        // "Account,Contact". The check above has already rejected any value that would strip down
        // to empty.
        param.setApi(StringUtils.deleteWhitespace(param.getApi()));
        param.setField(StringUtils.deleteWhitespace(param.getField()));
        param.setParentApi(StringUtils.deleteWhitespace(param.getParentApi()));
        param.setParentField(StringUtils.deleteWhitespace(param.getParentField()));

        return dataDumpByParentService.dataDumpByParent(param);
    }

}
