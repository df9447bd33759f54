/*
 * Declares the job entry that checks for deleted data and returns an XXL-JOB result.
 */
package com.zalrelix.datadump.service;

import com.zalrelix.datadump.param.DataCheckDeletedParam;
import com.xxl.job.core.biz.model.ReturnT;

/**
 * 检测数据删除
 */
public interface DataCheckDeletedService {

    ReturnT<String> checkDeletedData(DataCheckDeletedParam param) throws Throwable;
}
