/*
 * Declares one verification job that takes a DataVerifyParam and returns an XXL-JOB result.
 */
package com.zalrelix.datadump.service;

import com.zalrelix.datadump.param.DataVerifyParam;
import com.xxl.job.core.biz.model.ReturnT;

public interface DataVerifyService {
    ReturnT<String> verify(DataVerifyParam param) throws Exception;
}
