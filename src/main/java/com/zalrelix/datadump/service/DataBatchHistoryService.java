package com.zalrelix.datadump.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.zalrelix.datadump.entity.DataBatchHistory;

/**
 * <p>
 * 数据迁移历史记录 服务类
 * </p>
 *
 */
public interface DataBatchHistoryService extends IService<DataBatchHistory> {

}
