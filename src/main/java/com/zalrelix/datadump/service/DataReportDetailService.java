package com.zalrelix.datadump.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.zalrelix.datadump.entity.DataReportDetail;

/**
 * <p>
 * 数据迁移校验结果 服务类
 * </p>
 *
 */
public interface DataReportDetailService extends IService<DataReportDetail> {

}
