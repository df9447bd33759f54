package com.zalrelix.datadump.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.zalrelix.datadump.entity.DataPicklist;

/**
 * <p>
 * 数据迁移选项集表 服务类
 * </p>
 *
 */
public interface DataPicklistService extends IService<DataPicklist> {

}
