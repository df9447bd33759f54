/*
 * Gives DataPicklist the inherited MyBatis-Plus CRUD methods over data_picklist, adding no
 * queries.
 */
package com.zalrelix.datadump.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zalrelix.datadump.entity.DataPicklist;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DataPicklistMapper extends BaseMapper<DataPicklist> {

}
