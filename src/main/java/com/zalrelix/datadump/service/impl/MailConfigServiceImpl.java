package com.zalrelix.datadump.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zalrelix.datadump.entity.MailConfig;
import com.zalrelix.datadump.mapper.MailConfigMapper;
import com.zalrelix.datadump.service.MailConfigService;

import org.springframework.stereotype.Service;

/**
 * @Description 邮件服务
 */
@Service
public class MailConfigServiceImpl extends ServiceImpl<MailConfigMapper, MailConfig> implements MailConfigService {
}
