package com.zalrelix.datadump.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.zalrelix.datadump.entity.DataField;

/**
 * <p>
 * 数据迁移对象字段 服务类
 * </p>
 *
 */
public interface DataFieldService extends IService<DataField> {

    /**
     * 是否有IsDeleted字段
     * @param api
     * @return
     */
    Boolean hasDeleted(String api);

    /**
     * 主子对象的关系
     */
    void tableRelation();
}
