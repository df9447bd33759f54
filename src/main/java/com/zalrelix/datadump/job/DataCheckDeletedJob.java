/*
 * XXL-JOB handler that parses its JSON parameter into a DataCheckDeletedParam, hands it to
 * DataCheckDeletedService and returns the service's result to the scheduler.
 */
package com.zalrelix.datadump.job;

import com.alibaba.fastjson.JSON;
import com.zalrelix.datadump.param.DataCheckDeletedParam;
import com.zalrelix.datadump.service.DataCheckDeletedService;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.annotation.XxlJob;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Desc: data check deleted job
 **/
@Component
public class DataCheckDeletedJob {
    private static final Logger log = LoggerFactory.getLogger(DataCheckDeletedJob.class);

    @Autowired
    private DataCheckDeletedService dataCheckDeletedService;

    @XxlJob("dataCheckDeletedJob")
    public ReturnT<String> dataCheckDeletedJob(String paramStr) throws Throwable {
        log.info("dataCheckDeletedJob execute start ..................");
        DataCheckDeletedParam param = new DataCheckDeletedParam();
        try {
            // A blank parameter skips parsing and keeps the default-constructed param, so the
            // service still runs, with the param's default field values instead of a failure.
            if (StringUtils.isNotBlank(paramStr)) {
                param = JSON.parseObject(paramStr, DataCheckDeletedParam.class);
            }
        } catch (Throwable t) {
            return new ReturnT<>(ReturnT.FAIL_CODE, "参数解析失败！");
        }
        return dataCheckDeletedService.checkDeletedData(param);
    }

}
