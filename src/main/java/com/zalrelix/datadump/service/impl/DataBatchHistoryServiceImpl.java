package com.zalrelix.datadump.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zalrelix.datadump.entity.DataBatchHistory;
import com.zalrelix.datadump.mapper.DataBatchHistoryMapper;
import com.zalrelix.datadump.service.DataBatchHistoryService;

import org.springframework.stereotype.Service;

/**
 * <p>
 *  服务实现类
 * </p>
 *
 */
@Service
public class DataBatchHistoryServiceImpl extends ServiceImpl<DataBatchHistoryMapper, DataBatchHistory> implements DataBatchHistoryService {

}
