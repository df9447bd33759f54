/*
 * Declares MyBatis operations whose table and column names arrive as strings at call time:
 * listing, counting, reading columns, creating a table from column and index descriptions,
 * inserting and updating key-value rows, and deleting.
 */
package com.zalrelix.datadump.mapper;

import com.zalrelix.datadump.param.SalesforceParam;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * SQL on the per-object tables, whose names are known only at run time (mapper/CustomMapper.xml).
 */
@Mapper
public interface CustomMapper {

    /**
     * The select and where fragments go in as plain strings and each row comes back as a
     * column-name map, so results are untyped.
     */
    List<Map<String, Object>> list(@Param("select") String select, @Param("table") String table, @Param("where") String where);

    Integer count(SalesforceParam param);

    Integer countBySQL(@Param("table") String table, @Param("sql") String sql);

    /**
     * DataCheckDeletedServiceImpl upper-cases these names before passing them to
     * CommonService.saveOrUpdate.
     */
    List<String> getFields(@Param("table") String table);

    List<String> getIds(@Param("table") String table, @Param("ids") List<String> ids);

    /**
     * A blank or null result is read by DataCheckDeletedServiceImpl as the table not existing.
     */
    String checkTable(@Param("table") String table);

    void createTable(@Param("table") String table, @Param("label") String label, @Param("columns") List<Map<String, Object>> columns, @Param("indexes") List<Map<String, Object>> indexes);

    void save(@Param("table") String table, @Param("keyValues") List<Map<String, Object>> keyValues);

    void updateById(@Param("table") String table, @Param("keyValues") List<Map<String, Object>> keyValues, @Param("id") String id);

    void update(@Param("keyValues") List<Map<String, Object>> keyValues, @Param("table") String table, @Param("where") String where);

    Map<String, Object> getById(@Param("select") String select, @Param("table") String table, @Param("id") String id);

    void delete(@Param("table") String table, @Param("parentTypes") List<String> parentTypes);

    List<String> listById(@Param("column") String column, @Param("table") String table, @Param("sql") String sql);
}
