/*
 * Fills audit timestamps through MyBatis-Plus: on insert, createdDate and lastModifiedDate each
 * get the current time, with no need for column names.
 */
package com.zalrelix.datadump.config.mybatis;

import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;

import java.time.LocalDateTime;

import org.apache.ibatis.reflection.MetaObject;
import org.springframework.stereotype.Component;

/**
 * 插入或修改操作时，以公共字段进行自动填充
 *
 */
@Component
public class MyMetaObjectHandler implements MetaObjectHandler {


    /**
     * 公共字段填充（插入时）
     * @param metaObject
     */
    @Override
    public void insertFill(MetaObject metaObject) {
        // 精确设置值，可以直接设置类属性名，无需设置库表字段名
        this.strictInsertFill(metaObject, "createdDate", LocalDateTime.class, LocalDateTime.now());
        // Strict fill sets a field only when it exists, is marked for fill and is still null, so
        // values the caller set are kept; each call takes its own now(), so the two times can
        // differ slightly.
        this.strictInsertFill(metaObject, "lastModifiedDate", LocalDateTime.class, LocalDateTime.now());
    }


    /**
     * 公共字段填充（更新时）
     * @param metaObject
     */
    @Override
    public void updateFill(MetaObject metaObject) {
        this.strictInsertFill(metaObject, "lastModifiedDate", LocalDateTime.class, LocalDateTime.now());

    }
}
