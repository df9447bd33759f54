/*
 * Gives DataBatchHistory the inherited MyBatis-Plus CRUD methods over data_batch_history, adding
 * no queries.
 */
package com.zalrelix.datadump.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zalrelix.datadump.entity.DataBatchHistory;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DataBatchHistoryMapper extends BaseMapper<DataBatchHistory> {

}
