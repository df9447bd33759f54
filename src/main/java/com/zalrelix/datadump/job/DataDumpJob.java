/*
 * XXL-JOB handlers for the api-list, dump, increment, import and update jobs. Each handler parses
 * its JSON parameter into a SalesforceParam, keeps a default param when the string is blank, and
 * returns FAIL_CODE when parsing throws. It then sets the run type and date range where the job
 * needs them and returns the result of a CommonService or DataImportService call. The
 * document-link and all-api jobs skip parsing.
 */
package com.zalrelix.datadump.job;

import com.alibaba.fastjson.JSON;
import com.zalrelix.datadump.global.TypeCode;
import com.zalrelix.datadump.param.SalesforceParam;
import com.zalrelix.datadump.service.CommonService;
import com.zalrelix.datadump.service.DataImportService;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.annotation.XxlJob;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Desc: data dump job
 **/
@Component
public class DataDumpJob {
    private static final Logger log = LoggerFactory.getLogger(DataDumpJob.class);

    @Autowired
    private CommonService commonService;

    @Autowired
    private DataImportService dataImportService;

    @XxlJob("createApiJob")
    public ReturnT<String> createApiJob(String paramStr) throws Exception {
        log.info("createApiJob execute start ..................");
        SalesforceParam param = new SalesforceParam();
        try {
            if (StringUtils.isNotBlank(paramStr)) {
                param = JSON.parseObject(paramStr, SalesforceParam.class);
            }
        } catch (Throwable t) {
            return new ReturnT<>(ReturnT.FAIL_CODE, "参数解析失败！");
        }
        // No fields are set here; the param goes to createApi exactly as parsed.
        return commonService.createApi(param);
    }

    @XxlJob("dataDumpManualJob")
    public ReturnT<String> dataDumpManualJob(String paramStr) throws Exception {
        log.info("dataDumpManualJob execute start ..................");
        SalesforceParam param = new SalesforceParam();
        try {
            if (StringUtils.isNotBlank(paramStr)) {
                param = JSON.parseObject(paramStr, SalesforceParam.class);
            }
        } catch (Throwable t) {
            return new ReturnT<>(ReturnT.FAIL_CODE, "参数解析失败！");
        }
        // Stock runs get their create-date range from beginDate and endDate. The copy replaces any
        // beginCreateDate or endCreateDate sent in the JSON, and a missing beginDate leaves the
        // create-date start null.
        param.setType(TypeCode.STOCK);
        param.setBeginCreateDate(param.getBeginDate());
        param.setEndCreateDate(param.getEndDate());
        return commonService.dump(param);
    }

    @XxlJob("dataDumpIncrementJob")
    public ReturnT<String> dataDumpIncrementJob(String paramStr) throws Exception {
        log.info("dataDumpIncrementJob execute start ..................");
        SalesforceParam param = new SalesforceParam();
        try {
            if (StringUtils.isNotBlank(paramStr)) {
                param = JSON.parseObject(paramStr, SalesforceParam.class);
            }
        } catch (Throwable t) {
            return new ReturnT<>(ReturnT.FAIL_CODE, "参数解析失败！");
        }
        // Increment runs only get their type; their date fields are left as parsed, with no copy
        // into the create-date range.
        param.setType(TypeCode.INCREMENT);
        return commonService.increment(param);
    }

    @XxlJob("dataImportJob")
    public ReturnT<String> dataImportJob(String paramStr) throws Exception {
        log.info("dataImportJob execute start ..................");
        SalesforceParam param = new SalesforceParam();
        try {
            if (StringUtils.isNotBlank(paramStr)) {
                param = JSON.parseObject(paramStr, SalesforceParam.class);
            }
        } catch (Throwable t) {
            return new ReturnT<>(ReturnT.FAIL_CODE, "参数解析失败！");
        }
        // Same stock setup as the manual dump, so the import works on the creation-date window
        // given by beginDate and endDate.
        param.setType(TypeCode.STOCK);
        param.setBeginCreateDate(param.getBeginDate());
        param.setEndCreateDate(param.getEndDate());
        return dataImportService.immigration(param);
    }

    @XxlJob("dataUpdateJob")
    public ReturnT<String> dataUpdateJob(String paramStr) throws Exception {
        log.info("dataUpdateJob execute start ..................");
        SalesforceParam param = new SalesforceParam();
        try {
            if (StringUtils.isNotBlank(paramStr)) {
                param = JSON.parseObject(paramStr, SalesforceParam.class);
            }
        } catch (Throwable t) {
            return new ReturnT<>(ReturnT.FAIL_CODE, "参数解析失败！");
        }
        // Update uses the same stock type and creation-date window, but calls immigrationUpdate
        // instead of immigration.
        param.setType(TypeCode.STOCK);
        param.setBeginCreateDate(param.getBeginDate());
        param.setEndCreateDate(param.getEndDate());
        return dataImportService.immigrationUpdate(param);
    }

    @XxlJob("getDocumentLinkJob")
    public ReturnT<String> getDocumentLinkJob(String paramStr) throws Exception {
        log.info("getDocumentLinkJob execute start ..................");
        // The raw string is passed through unparsed, blank or not.
        return commonService.getDocumentLink(paramStr);
    }

    @XxlJob("getAllApiJob")
    public ReturnT<String> getAllApi(String paramStr) throws Exception {
        log.info("getAllApiJob execute start ..................");
        // The job parameter is ignored.
        return commonService.getAllApi();
    }
}
