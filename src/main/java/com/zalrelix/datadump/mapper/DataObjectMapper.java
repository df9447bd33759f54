/*
 * Gives the DataObject entity the inherited MyBatis-Plus CRUD methods, adding no queries.
 */
package com.zalrelix.datadump.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zalrelix.datadump.entity.DataObject;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DataObjectMapper extends BaseMapper<DataObject> {

}
