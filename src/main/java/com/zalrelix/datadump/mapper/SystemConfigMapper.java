/*
 * Gives SystemConfig the inherited MyBatis-Plus CRUD methods over system_config, adding no
 * queries.
 */
package com.zalrelix.datadump.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zalrelix.datadump.entity.SystemConfig;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SystemConfigMapper extends BaseMapper<SystemConfig> {

}
