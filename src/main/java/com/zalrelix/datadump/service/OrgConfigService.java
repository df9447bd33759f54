package com.zalrelix.datadump.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.zalrelix.datadump.entity.OrgConfig;

/**
 * <p>
 * salesforce账号配置 服务类
 * </p>
 *
 */
public interface OrgConfigService extends IService<OrgConfig> {

}
