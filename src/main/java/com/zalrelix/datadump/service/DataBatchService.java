package com.zalrelix.datadump.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.zalrelix.datadump.entity.DataBatch;

/**
 * <p>
 * 数据迁移批次 服务类
 * </p>
 *
 */
public interface DataBatchService extends IService<DataBatch> {

}
