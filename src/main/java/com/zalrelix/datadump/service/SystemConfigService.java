package com.zalrelix.datadump.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.zalrelix.datadump.entity.SystemConfig;

/**
 * <p>
 * 系统配置 服务类
 * </p>
 *
 */
public interface SystemConfigService extends IService<SystemConfig> {

}
