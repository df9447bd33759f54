/*
 * Gives MailConfig the inherited MyBatis-Plus CRUD methods over mail_config, adding no queries.
 */
package com.zalrelix.datadump.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zalrelix.datadump.entity.MailConfig;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MailConfigMapper extends BaseMapper<MailConfig> {

}
