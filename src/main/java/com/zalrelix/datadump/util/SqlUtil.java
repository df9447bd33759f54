/*
 * Turns a MyBatis mapped statement into a single query string by binding the parameter object and
 * splicing each placeholder's value into the SQL text. Spring must call the injected setter before
 * showSql runs, because the static Configuration it fills is the only route to the mapped
 * statements. showSql walks the SQL one character at a time and hands each unquoted placeholder's
 * value to toLiteral.
 */
package com.zalrelix.datadump.util;

import com.zalrelix.datadump.global.Const;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Renders a mapper statement as SOQL, with each parameter written in as a literal.
 */
@Component
public class SqlUtil {

    /**
     * This field is static so the static showSql can reach it. It stays null until Spring calls
     * the setter below.
     */
    private static Configuration CONFIGURATION;

    @Autowired
    private void setSqlSessionFactory(SqlSessionFactory sqlSessionFactory) {
        CONFIGURATION = sqlSessionFactory.getConfiguration();
    }

    public static String showSql(String statementId, Object parameter) {
        BoundSql boundSql = CONFIGURATION.getMappedStatement(statementId).getBoundSql(parameter);
        MetaObject metaObject = CONFIGURATION.newMetaObject(parameter);
        // Runs of whitespace, including the mapper's line breaks, collapse to single spaces, so
        // the result is one line.
        String sql = boundSql.getSql().replaceAll("\\s+", " ").trim();
        StringBuilder result = new StringBuilder();
        int index = 0;
        // A question mark inside a quoted literal is text, not a placeholder, and quoted flips at
        // each single quote. Parameter mappings are matched in order, so index counts only
        // unquoted marks. For example, in Name = '?' AND X = ? only the last mark takes the first
        // mapping's value.
        boolean quoted = false;
        for (char c : sql.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == '?' && !quoted) {
                String property = boundSql.getParameterMappings().get(index++).getProperty();
                // Values from foreach or bind live as additional parameters on BoundSql. Any other
                // value is read from the parameter object by its property path.
                Object value = boundSql.hasAdditionalParameter(property) ? boundSql.getAdditionalParameter(property) : metaObject.getValue(property);
                result.append(toLiteral(value));
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    private static String toLiteral(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Date) {
            // A Date is written in UTC using Const.SF_DATE_FORMAT.
            return DateFormatUtils.formatUTC((Date) value, Const.SF_DATE_FORMAT);
        }
        if (value instanceof String) {
            // replaceEach escapes backslashes and single quotes in one pass before the value is
            // wrapped in quotes, so O'Neil becomes 'O\'Neil'.
            return "'" + StringUtils.replaceEach((String) value, new String[]{"\\", "'"}, new String[]{"\\\\", "\\'"}) + "'";
        }
        // Numbers, booleans and any other type are written unquoted through toString.
        return value.toString();
    }
}
