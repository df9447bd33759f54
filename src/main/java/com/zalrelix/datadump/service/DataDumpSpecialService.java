/*
 * Declares migration driven by per-object conditions: dataDumpSpecial returns an XXL-JOB result,
 * and getData works on a supplied PartnerConnection and returns a Future to wait on.
 */
package com.zalrelix.datadump.service;

import com.zalrelix.datadump.param.DataDumpSpecialParam;
import com.sforce.soap.partner.PartnerConnection;
import com.xxl.job.core.biz.model.ReturnT;

import java.util.concurrent.Future;

/**
 * 数据迁移（对象Where条件迁移）
 *
 */
public interface DataDumpSpecialService {

    ReturnT<String> dataDumpSpecial(DataDumpSpecialParam param) throws Throwable;

    Future<?> getData(DataDumpSpecialParam param, PartnerConnection partnerConnection);

}
