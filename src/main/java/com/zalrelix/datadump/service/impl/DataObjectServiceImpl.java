package com.zalrelix.datadump.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zalrelix.datadump.entity.DataObject;
import com.zalrelix.datadump.mapper.DataObjectMapper;
import com.zalrelix.datadump.service.DataObjectService;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 对象 服务实现类
 * </p>
 */
@Service
public class DataObjectServiceImpl extends ServiceImpl<DataObjectMapper, DataObject> implements DataObjectService {

}
