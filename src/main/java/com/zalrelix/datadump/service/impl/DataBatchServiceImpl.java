package com.zalrelix.datadump.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zalrelix.datadump.entity.DataBatch;
import com.zalrelix.datadump.mapper.DataBatchMapper;
import com.zalrelix.datadump.service.DataBatchService;

import org.springframework.stereotype.Service;

/**
 * <p>
 *  服务实现类
 * </p>
 *
 */
@Service
public class DataBatchServiceImpl extends ServiceImpl<DataBatchMapper, DataBatch> implements DataBatchService {

}
