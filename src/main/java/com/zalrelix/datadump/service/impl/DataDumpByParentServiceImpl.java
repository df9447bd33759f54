/*
 * Copies child Salesforce records into local storage, selecting them by parent ids already held in
 * a local table. It first checks that the local parent table and field exist, opens a partner
 * connection and checks the target api through commonService. It then reads parent ids 100 at a
 * time and, for each page, queries the child object with an IN filter on the given field. Each
 * query passes the last record's Id as maxId into the next one, and every batch is saved through
 * commonService.saveOrUpdate. Consecutive failures are retried after a minute up to
 * Const.MAX_FAIL_COUNT; any error that escapes sends an email and is rethrown.
 */
package com.zalrelix.datadump.service.impl;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.zalrelix.datadump.config.SalesforceConnect;
import com.zalrelix.datadump.global.Const;
import com.zalrelix.datadump.mapper.CustomMapper;
import com.zalrelix.datadump.param.DataDumpByParentParam;
import com.zalrelix.datadump.param.SalesforceParam;
import com.zalrelix.datadump.service.CommonService;
import com.zalrelix.datadump.service.DataDumpByParentService;
import com.zalrelix.datadump.util.DataUtil;
import com.zalrelix.datadump.util.EmailUtil;
import com.zalrelix.datadump.util.SqlUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.sobject.SObject;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.log.XxlJobLogger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 *  服务实现类
 * </p>
 *
 */
@Service
public class DataDumpByParentServiceImpl implements DataDumpByParentService {
    private static final Logger log = LoggerFactory.getLogger(DataDumpByParentServiceImpl.class);

    @Autowired
    private CustomMapper customMapper;

    @Autowired
    private CommonService commonService;
    @Autowired
    private SalesforceConnect salesforceConnect;

    @Override
    public ReturnT<String> dataDumpByParent(DataDumpByParentParam param) throws Throwable {
        try {
            int startPage =1;
            int size = 100;
            int offset = 0;

            // A blank result means the table is missing; this returns a fail code rather than
            // throwing, so the outer catch sends no email.
            if (StringUtils.isBlank(customMapper.checkTable(param.getParentApi()))) {
                return new ReturnT<>(ReturnT.FAIL_CODE, "表" + param.getParentApi() + "不存在");
            }
            // The match ignores case, and the column name keeps its stored spelling for the query
            // below.
            String parentField = customMapper.getFields(param.getParentApi()).stream()
                    .filter(f -> StringUtils.equalsIgnoreCase(f, param.getParentField()))
                    .findFirst()
                    .orElse(null);
            if (StringUtils.isBlank(parentField)) {
                return new ReturnT<>(ReturnT.FAIL_CODE, "字段" + param.getParentField() + "不存在");
            }
            PartnerConnection connect = salesforceConnect.createConnect();
            commonService.checkApi(param.getApi(), false);

            while (true) {
                // The limit clause is appended as raw "offset,size" text; the first page reads
                // rows 0 to 99 in ascending parent order.
                List<String> parentIds = customMapper.listById(parentField, param.getParentApi(), "order by " + parentField + " asc limit " + offset + "," + size);
                if (CollectionUtils.isEmpty(parentIds)) {
                    break;
                }
                log.info("dataDumpByParent api: {}, field:{}, parentApi: {}, parentField:{}, page:{}", param.getApi(), param.getField(), param.getParentApi(), param.getParentField(), offset);

                Map<String, Object> map = Maps.newHashMap();
                SalesforceParam salesforceParam = new SalesforceParam();
                salesforceParam.setApi(param.getApi());
                // For ids a and b this gives "Field IN ('a','b')"; the list is never empty here
                // because an empty page ends the loop above.
                salesforceParam.setSql(param.getField() + " IN ('" + StringUtils.join(parentIds, "','") + "')");

                // maxId starts at null for each parent page, so each page's child query begins
                // with no Id bound.
                String maxId = null;
                List<String> fields = Lists.newArrayList();
                DescribeSObjectResult dsr = connect.describeSObject(param.getApi());
                Field[] dsrFields = dsr.getFields();
                for (Field field : dsrFields) {
                    // Base64 fields are left out of the select list and the saved field list, but
                    // dsrFields passed to toJsonArray still holds them.
                    if ("base64".equalsIgnoreCase(field.getType().toString())) {
                        continue;
                    }
                    fields.add(field.getName());
                }
                salesforceParam.setSelect(StringUtils.join(fields, ","));
                int count = 0;
                JSONArray objects = null;

                int failCount = 0;
                while (true) {
                    try {
                        salesforceParam.setMaxId(maxId);
                        map.put("param", salesforceParam);
                        String sql = SqlUtil.showSql("com.zalrelix.datadump.mapper.SalesforceMapper.listOrderById", map);
                        log.info("query sql: {}", sql);
                        XxlJobLogger.log("query sql: {}", sql);
                        QueryResult queryResult = connect.queryAll(sql);
                        // A query with no records ends the inner loop and moves on to the next
                        // parent page.
                        if (ObjectUtils.isEmpty(queryResult) || ObjectUtils.isEmpty(queryResult.getRecords())) {
                            break;
                        }
                        SObject[] records = queryResult.getRecords();
                        objects = DataUtil.toJsonArray(records, dsrFields);

                        // The last element's Id becomes the bound for the next query in this page.
                        maxId = objects.getJSONObject(objects.size() - 1).getString(Const.ID);

                        commonService.saveOrUpdate(param.getApi(), fields, records, objects, true);
                        count += records.length;
                        TimeUnit.MILLISECONDS.sleep(1);


                        log.info("dump success count: {}", count);
                        XxlJobLogger.log("dump success count: {}", count);

                        // Resetting here means only consecutive failures count toward the limit;
                        // clearing objects keeps the error log to the failing batch only.
                        failCount = 0;
                        objects = null;
                    } catch (InterruptedException e) {
                        throw e;
                    } catch (Throwable throwable) {
                        failCount++;
                        log.error("dataDumpByParent error api:{}, data:{}", param.getApi(), JSON.toJSONString(objects), throwable);
                        // If the limit were 3, the fourth failure in a row would throw, carrying
                        // the failing batch as a suppressed exception.
                        if (failCount > Const.MAX_FAIL_COUNT) {
                            throwable.addSuppressed(new Exception("dataDumpByParent error data:" + JSON.toJSONString(objects)));
                            throw throwable;
                        }
                        // After the wait the loop retries with the same maxId, so the failed batch
                        // is queried again.
                        TimeUnit.MINUTES.sleep(1);
                    }
                }
                startPage++;
                // Page 2 gives offset 100, page 3 gives 200.
                offset = (startPage - 1) * size;
            }

            return ReturnT.SUCCESS;
        } catch (Throwable throwable) {
            String format = String.format("数据子表迁移 error, api name: %s, \nparam: %s, \ncause:\n%s", param.getApi(), JSON.toJSONString(param), throwable);
            EmailUtil.send("DataDump ERROR", format);
            log.error("dataDumpByParent error ", throwable);
            throw throwable;
        }
    }
}
