/*
 * Static helpers for the dump: splitting comma lists, cutting a created-date range into month
 * windows, turning SOAP records into JSON objects with typed values, and mapping source field
 * types to MySQL column types, placeholder values and the text form the org accepts. Org datetimes
 * go through one shared UTC formatter; local dates are parsed in the default time zone.
 */
package com.zalrelix.datadump.util;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.zalrelix.datadump.entity.DataField;
import com.zalrelix.datadump.global.Const;
import com.zalrelix.datadump.param.SalesforceParam;
import com.google.common.collect.Lists;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.bind.XmlObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * @Desc: data util
 **/
public class DataUtil {

    /**
     * Start of the first batch window.
     */
    public static final Date DEFAULT_BEGIN_DATE = new Calendar.Builder().setDate(2000, Calendar.JANUARY, 1).build().getTime();

    /**
     * FastDateFormat is thread-safe, so one static instance serves all pool threads; it reads and
     * writes org datetimes in UTC.
     */
    private static final FastDateFormat SF_DATE = FastDateFormat.getInstance(Const.SF_DATE_FORMAT, TimeZone.getTimeZone("UTC"));

    /**
     * isUpdate excludes these names, which cover system audit fields and several lower-case local
     * column names.
     */
    private static final List<String> NOT_UPDATE_FIELDS = Lists.newArrayList(Const.ID, Const.CREATED_DATE, "CreatedById",
            "LastModifiedDate", "LastModifiedById", Const.LAST_MODIFIED_DATE, "IsDeleted", "LastActivityDate",
            "LastViewedDate", "LastReferencedDate", "new_id", "url", "is_dump", "is_upload");

    /**
     * Example: " a, ,b " gives [a, b], since blank entries vanish after trimming.
     */
    public static List<String> toIdList(String ids) {
        return Arrays.stream(StringUtils.split(ids, ","))
                .map(String::trim)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());
    }

    public static Date getWeekLastDay(Date endDate, Date startDate) {
        // Example: a Wednesday start gives (2 - 4 + 7) % 7 = 5 days ahead, the next Monday at
        // midnight; a Monday start gives 0, turned into 7, so the window never has zero length.
        Calendar calendar = DateUtils.toCalendar(DateUtils.truncate(startDate, Calendar.DATE));
        int days = (Calendar.MONDAY - calendar.get(Calendar.DAY_OF_WEEK) + 7) % 7;
        calendar.add(Calendar.DATE, days == 0 ? 7 : days);
        return min(calendar.getTime(), endDate);
    }

    public static Date getMonthLastDay(Date endDate, Date startDate) {
        // Returns the first instant of the following month, not its last day: a start on the 15th
        // gives the 1st of the next month at midnight, unless endDate comes first.
        return min(DateUtils.addMonths(DateUtils.truncate(startDate, Calendar.MONTH), 1), endDate);
    }

    public static Date getYearLastDay(Date endDate, Date startDate) {
        return min(DateUtils.addYears(DateUtils.truncate(startDate, Calendar.YEAR), 1), endDate);
    }

    private static Date min(Date date, Date endDate) {
        return date.after(endDate) ? endDate : date;
    }

    /**
     * Splits the param's created-date range into contiguous month windows, numbered from 1.
     */
    public static List<SalesforceParam> splitTask(SalesforceParam param) {
        // Missing bounds default to DEFAULT_BEGIN_DATE and to today at midnight.
        Date startDate = param.getBeginCreateDate() != null ? param.getBeginCreateDate() : DEFAULT_BEGIN_DATE;
        Date endDate = param.getEndCreateDate() != null ? param.getEndCreateDate() : DateUtils.truncate(new Date(), Calendar.DATE);
        List<SalesforceParam> list = Lists.newArrayList();
        int batch = 1;
        // Each window ends where the next starts. Example: from the 15th of one month to the 10th
        // two months later gives three batches: to the next 1st, a full month, then the 1st to the
        // 10th. A start not before the end returns an empty list.
        while (startDate.before(endDate)) {
            Date lastDay = getMonthLastDay(endDate, startDate);
            SalesforceParam salesforceParam = param.clone();
            salesforceParam.setBeginCreateDate(startDate);
            salesforceParam.setEndCreateDate(lastDay);
            salesforceParam.setBatch(batch++);
            list.add(salesforceParam);
            startDate = lastDay;
        }
        return list;
    }

    /**
     * One object per record keyed by field name, values typed by the describe type. A nested
     * relationship such as Owner.Type is flattened to Owner_Type.
     */
    public static JSONArray toJsonArray(SObject[] records, Field[] fields) throws ParseException {
        // Keyed by describe name; Collectors.toMap throws IllegalStateException if two fields
        // share a name.
        Map<String, Field> fieldMap = Arrays.stream(fields).collect(Collectors.toMap(Field::getName, Function.identity()));
        JSONArray array = new JSONArray();
        for (SObject record : records) {
            JSONObject object = new JSONObject();
            Iterator<XmlObject> children = record.getChildren();
            while (children.hasNext()) {
                XmlObject child = children.next();
                String name = child.getName().getLocalPart();
                Field field = fieldMap.get(name);
                // A described child is stored under its own name with a typed value; one not
                // described and without children of its own is dropped.
                if (field != null) {
                    object.put(name, toValue(field.getType().toString(), child.getValue()));
                } else if (child.hasChildren()) {
                    Iterator<XmlObject> nested = child.getChildren();
                    while (nested.hasNext()) {
                        XmlObject nestedChild = nested.next();
                        String nestedName = nestedChild.getName().getLocalPart();
                        // Only one level is flattened, nested values stay untyped, and the nested
                        // Const.TYPE_FILTER and Const.ID children are skipped.
                        if (!Const.TYPE_FILTER.equals(nestedName) && !Const.ID.equals(nestedName)) {
                            object.put(name + "_" + nestedName, nestedChild.getValue());
                        }
                    }
                }
            }
            array.add(object);
        }
        return array;
    }

    private static Object toValue(String sfType, Object value) throws ParseException {
        // Values that are not strings, including null and nested objects, pass through unchanged.
        if (!(value instanceof String)) {
            return value;
        }
        String text = (String) value;
        switch (sfType) {
            case "datetime":
                // Datetimes are parsed in UTC, dates in the default time zone; bad text throws
                // ParseException or NumberFormatException to the caller.
                return SF_DATE.parse(text);
            case "date":
                return DateUtils.parseDate(text, "yyyy-MM-dd");
            case "boolean":
                return Boolean.valueOf(text);
            case "int":
                return Integer.valueOf(text);
            case "double":
            case "currency":
            case "percent":
                return new BigDecimal(text);
            default:
                return text;
        }
    }

    public static String fieldTypeToMysql(Field field) {
        switch (field.getType().toString()) {
            case "id":
            case "reference":
                return "varchar(18)";
            case "boolean":
                return "tinyint(1)";
            case "int":
                return "int(11)";
            case "double":
            case "currency":
            case "percent":
                // Example: precision 18 and scale 2 give decimal(18,2); precision 0 falls back to
                // double.
                return field.getPrecision() > 0 ? String.format("decimal(%d,%d)", field.getPrecision(), field.getScale()) : "double";
            case "date":
                return "date";
            case "datetime":
                return "datetime";
            case "textarea":
            case "base64":
                return "longtext";
            default:
                return "text";
        }
    }

    public static String calTime(Date endDate, Date startDate) {
        // Example: 3,723,004 ms prints 01:02:03.004; hours keep counting past 24 since the pattern
        // has no day field.
        return DurationFormatUtils.formatDuration(endDate.getTime() - startDate.getTime(), "HH:mm:ss.SSS");
    }

    /**
     * A placeholder for a required field when a record is first created in the target org.
     */
    public static String fieldTypeToSf(DataField dataField) {
        // Example: a currency field gets "0", an email field a dummy address, and any unlisted
        // type the text temp.
        switch (dataField.getSfType()) {
            case "boolean":
                return "false";
            case "int":
            case "double":
            case "currency":
            case "percent":
                return "0";
            case "date":
                return DateFormatUtils.format(new Date(), "yyyy-MM-dd");
            case "datetime":
                return SF_DATE.format(new Date());
            case "email":
                return "temp@temp.com";
            default:
                return "temp";
        }
    }

    /**
     * False for fields that are never sent when a target record is updated.
     */
    public static boolean isUpdate(String field) {
        // Example: Name is sent, while Owner_Type and Account.Name are not, being flattened or
        // dotted relationship names.
        return !NOT_UPDATE_FIELDS.contains(field) && !field.endsWith("_Type") && !field.contains(".");
    }

    /**
     * A local column value as the org takes it.
     */
    public static String localDataToSfData(String sfType, String value) throws ParseException {
        switch (sfType) {
            case "datetime":
                // Up to 19 characters are kept, dropping fractions and offsets, then parsed in the
                // default zone with the listed patterns in turn and written back in UTC.
                return SF_DATE.format(DateUtils.parseDate(value.substring(0, Math.min(value.length(), 19)), "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm"));
            case "date":
                // Keeps the leading yyyy-MM-dd part and drops any time.
                return value.substring(0, 10);
            case "boolean":
                // Only true in any case or 1 become true; everything else, including yes, becomes
                // false.
                return String.valueOf("true".equalsIgnoreCase(value) || "1".equals(value));
            default:
                return value;
        }
    }
}
