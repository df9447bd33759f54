/*
 * Declares a job entry that migrates data through parent-child object relations and returns an
 * XXL-JOB result.
 */
package com.zalrelix.datadump.service;

import com.zalrelix.datadump.param.DataDumpByParentParam;
import com.xxl.job.core.biz.model.ReturnT;

/**
 * 数据迁移（主子对象寻找策略）
 *
 */
public interface DataDumpByParentService {

    ReturnT<String> dataDumpByParent(DataDumpByParentParam param) throws Throwable;

}
