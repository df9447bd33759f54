/*
 * Gives OrgConfig the inherited MyBatis-Plus CRUD methods over org_config, adding no queries.
 */
package com.zalrelix.datadump.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zalrelix.datadump.entity.OrgConfig;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface OrgConfigMapper extends BaseMapper<OrgConfig> {

}
