/*
 * Extends the MyBatis-Plus DataReport service with two queries that take a DataReport as criteria
 * and return DataReportVo views: getPage within one Page, getList unpaged.
 */
package com.zalrelix.datadump.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;
import com.zalrelix.datadump.entity.DataReport;
import com.zalrelix.datadump.vo.DataReportVo;

import java.util.Collection;

/**
 * <p>
 * 数据迁移校验
 * </p>
 *
 */
public interface DataReportService extends IService<DataReport> {

    Collection<DataReportVo> getPage(Page<DataReport> page, DataReport dataReport);

    Collection<DataReportVo> getList(DataReport dataReport);
}
