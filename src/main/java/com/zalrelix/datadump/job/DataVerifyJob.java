/*
 * XXL-JOB handler that parses a DataVerifyParam from JSON and, once its type is set, returns
 * DataVerifyService's verify result.
 */
package com.zalrelix.datadump.job;

import com.alibaba.fastjson.JSON;
import com.zalrelix.datadump.param.DataVerifyParam;
import com.zalrelix.datadump.service.DataVerifyService;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.annotation.XxlJob;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Desc: data check job
 **/
@Component
public class DataVerifyJob {
    private static final Logger log = LoggerFactory.getLogger(DataVerifyJob.class);

    @Autowired
    private DataVerifyService dataVerifyService;

    @XxlJob("dataVerifyJob")
    public ReturnT<String> dataVerifyJob(String paramStr) throws Exception {
        log.info("dataVerifyJob execute start ..................");
        DataVerifyParam param = new DataVerifyParam();
        try {
            if (StringUtils.isNotBlank(paramStr)) {
                param = JSON.parseObject(paramStr, DataVerifyParam.class);
            }
        } catch (Throwable t) {
            return new ReturnT<>(ReturnT.FAIL_CODE, "参数解析失败！");
        }
        // type is the only required field. A missing type returns FAIL_CODE with the
        // missing-parameter message, and nothing else is checked before the service call.
        if (param.getType() == null) {
            return new ReturnT<>(ReturnT.FAIL_CODE, "参数缺失！");
        }
        return dataVerifyService.verify(param);
    }

}
