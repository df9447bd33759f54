/*
 * Declares import entry points; every method but autoImmigration returns an XXL-JOB result, and
 * manualImmigration and autoImmigration also take a Futures list supplied by the caller.
 */
package com.zalrelix.datadump.service;

import com.zalrelix.datadump.param.SalesforceParam;
import com.xxl.job.core.biz.model.ReturnT;

import java.util.List;
import java.util.concurrent.Future;

public interface DataImportService {

    ReturnT<String> manualImmigration(SalesforceParam param, List<Future<?>> futures) throws Exception;

    void autoImmigration(SalesforceParam param, List<Future<?>> futures) throws Exception;

    ReturnT<String> immigration(SalesforceParam param) throws Exception;

    ReturnT<String> immigrationUpdate(SalesforceParam param) throws Exception;

}
