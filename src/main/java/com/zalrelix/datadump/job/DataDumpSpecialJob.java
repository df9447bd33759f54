/*
 * XXL-JOB handler that parses a DataDumpSpecialParam and requires its field value. It strips
 * whitespace from api and field and returns the result of DataDumpSpecialService.
 */
package com.zalrelix.datadump.job;

import com.alibaba.fastjson.JSON;
import com.zalrelix.datadump.param.DataDumpSpecialParam;
import com.zalrelix.datadump.service.DataDumpSpecialService;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.annotation.XxlJob;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Desc: data dump special job
 **/
@Component
public class DataDumpSpecialJob {
    private static final Logger log = LoggerFactory.getLogger(DataDumpSpecialJob.class);

    @Autowired
    private DataDumpSpecialService dataDumpSpecialService;

    @XxlJob("dataDumpSpecialJob")
    public ReturnT<String> dataDumpSpecialJob(String paramStr) throws Throwable {
        log.info("dataDumpSpecialJob execute start ..................");
        // Starts from an empty param, which is used as is when no JSON is given.
        DataDumpSpecialParam param = new DataDumpSpecialParam();
        try {
            if (StringUtils.isNotBlank(paramStr)) {
                param = JSON.parseObject(paramStr, DataDumpSpecialParam.class);
            }
        } catch (Throwable t) {
            return new ReturnT<>(ReturnT.FAIL_CODE, "参数解析失败！");
        }
        // Only field is required; api may be blank or missing and still reaches the service.
        if (StringUtils.isAnyBlank(param.getField())) {
            return new ReturnT<>(ReturnT.FAIL_CODE, "参数缺失！");
        }
        // StringUtils.deleteWhitespace returns null for null, so a missing api stays null, while
        // "a, b" becomes "a,b".
        param.setApi(StringUtils.deleteWhitespace(param.getApi()));
        param.setField(StringUtils.deleteWhitespace(param.getField()));

        return dataDumpSpecialService.dataDumpSpecial(param);
    }

}
