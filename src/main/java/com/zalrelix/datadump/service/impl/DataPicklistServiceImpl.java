package com.zalrelix.datadump.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zalrelix.datadump.entity.DataPicklist;
import com.zalrelix.datadump.mapper.DataPicklistMapper;
import com.zalrelix.datadump.service.DataPicklistService;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 字段选项 服务实现类
 * </p>
 */
@Service
public class DataPicklistServiceImpl extends ServiceImpl<DataPicklistMapper, DataPicklist> implements DataPicklistService {

}
