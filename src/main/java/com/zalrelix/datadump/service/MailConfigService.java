package com.zalrelix.datadump.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.zalrelix.datadump.entity.MailConfig;

/**
 * <p>
 * 邮件配置表 服务类
 * </p>
 *
 */
public interface MailConfigService extends IService<MailConfig> {

}
