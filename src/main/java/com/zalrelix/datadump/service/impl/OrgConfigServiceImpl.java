/*
 * Spring service for OrgConfig records; every operation is inherited from MyBatis-Plus ServiceImpl
 * over OrgConfigMapper, and nothing is added.
 */
package com.zalrelix.datadump.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zalrelix.datadump.entity.OrgConfig;
import com.zalrelix.datadump.mapper.OrgConfigMapper;
import com.zalrelix.datadump.service.OrgConfigService;

import org.springframework.stereotype.Service;

@Service
public class OrgConfigServiceImpl extends ServiceImpl<OrgConfigMapper, OrgConfig> implements OrgConfigService {

}
