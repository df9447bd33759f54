package com.zalrelix.datadump.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.zalrelix.datadump.entity.DataObject;

/**
 * 数据迁移对象（预设生成的对象） 服务类
 *
 */
public interface DataObjectService extends IService<DataObject> {

}
