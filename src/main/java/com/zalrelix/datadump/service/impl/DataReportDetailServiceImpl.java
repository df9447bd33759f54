package com.zalrelix.datadump.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zalrelix.datadump.entity.DataReportDetail;
import com.zalrelix.datadump.mapper.DataReportDetailMapper;
import com.zalrelix.datadump.service.DataReportDetailService;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 数据对比
 服务实现类
 * </p>
 */
@Service
public class DataReportDetailServiceImpl extends ServiceImpl<DataReportDetailMapper, DataReportDetail> implements DataReportDetailService {

}
