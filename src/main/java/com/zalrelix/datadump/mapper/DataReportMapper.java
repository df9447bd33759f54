/*
 * Gives the DataReport entity the inherited MyBatis-Plus CRUD methods, adding no queries.
 */
package com.zalrelix.datadump.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zalrelix.datadump.entity.DataReport;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DataReportMapper extends BaseMapper<DataReport> {

}
