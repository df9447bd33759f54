/*
 * Copies whole Salesforce objects into local tables, one object per task on the shared Salesforce
 * executor. dataDumpSpecial either drains marked data_object rows in rounds of up to ten, locking
 * each row while its object is dumped, or dumps the comma-separated apis given in the parameter.
 * getData pages through one object with queryAll, saves each page through CommonService, retries a
 * failing page after a one-minute pause, and finishes by recording Salesforce and local counts
 * through updateDataBatch. One PartnerConnection, created per run, is shared by every task of that
 * run.
 */
package com.zalrelix.datadump.service.impl;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.zalrelix.datadump.config.SalesforceConnect;
import com.zalrelix.datadump.config.SalesforceExecutor;
import com.zalrelix.datadump.entity.DataBatch;
import com.zalrelix.datadump.entity.DataObject;
import com.zalrelix.datadump.global.Const;
import com.zalrelix.datadump.mapper.CustomMapper;
import com.zalrelix.datadump.param.DataDumpSpecialParam;
import com.zalrelix.datadump.param.SalesforceParam;
import com.zalrelix.datadump.service.CommonService;
import com.zalrelix.datadump.service.DataBatchService;
import com.zalrelix.datadump.service.DataDumpSpecialService;
import com.zalrelix.datadump.service.DataFieldService;
import com.zalrelix.datadump.service.DataObjectService;
import com.zalrelix.datadump.util.DataUtil;
import com.zalrelix.datadump.util.EmailUtil;
import com.zalrelix.datadump.util.SqlUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.sobject.SObject;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.log.XxlJobLogger;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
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
 * 数据转储，特殊处理，供全量刷数据使用
 * </p>
 */
@Service
public class DataDumpSpecialServiceImpl implements DataDumpSpecialService {
    private static final Logger log = LoggerFactory.getLogger(DataDumpSpecialServiceImpl.class);

    @Autowired
    private CommonService commonService;
    @Autowired
    private DataObjectService dataObjectService;
    @Autowired
    private DataFieldService dataFieldService;
    @Autowired
    private DataBatchService dataBatchService;
    @Autowired
    private CustomMapper customMapper;
    @Autowired
    private SalesforceConnect salesforceConnect;
    @Autowired
    private SalesforceExecutor salesforceExecutor;

    /**
     * With a blank api this repeats rounds until no row has data_work 1 and data_lock 0; otherwise
     * it dumps each distinct listed api in parallel and returns SUCCESS after all of them are
     * awaited.
     */
    @Override
    public ReturnT<String> dataDumpSpecial(DataDumpSpecialParam param) throws Throwable {
        // This single connection serves every task started below, including the getData tasks
        // nested inside the per-object tasks.
        PartnerConnection connect = salesforceConnect.createConnect();
        // 一次查10条
        if (StringUtils.isBlank(param.getApi())) {
            QueryWrapper<DataObject> qw = new QueryWrapper<>();
            // The wrapper is turned into SQL again on each list call, so rows whose flags changed
            // since the last round drop out; limit 10 caps a round at ten objects, lowest
            // data_index first.
            qw.eq("data_work", 1).eq("data_lock", 0).orderByAsc("data_index").last(" limit 10");
            while (true) {
                TimeUnit.MILLISECONDS.sleep(1);
                List<DataObject> list = dataObjectService.list(qw);
                // The loop exits only here. A task that fails leaves data_work at 1, while its
                // finally block resets data_lock to 0, so that row still matches the filter.
                if (CollectionUtils.isEmpty(list)) {
                    break;
                }
                List<Future<?>> futures = Lists.newArrayList();
                try {
                    for (DataObject dataObject : list) {
                        Future<?> future = salesforceExecutor.execute(() -> {
                            // update carries the row's name and the flags to change; it is written
                            // once to lock and once in finally.
                            DataObject update = new DataObject();
                            // Each task has its own param, so concurrent tasks do not take each
                            // other's api.
                            DataDumpSpecialParam dumpParam = new DataDumpSpecialParam();
                            dumpParam.setField(param.getField());
                            try {
                                // 判断表是否有IsDeleted字段
                                if (dataFieldService.hasDeleted(dataObject.getName())) {
                                    dumpParam.setIsDeleted(false);
                                } else {
                                    dumpParam.setIsDeleted(null);
                                }
                                // The name is set only after hasDeleted returns, so if that lookup
                                // throws, finally sees a blank name and writes nothing, which fits
                                // because no lock was taken yet.
                                update.setName(dataObject.getName());
                                String dumpApi = dataObject.getName();
                                log.info("dump apis: {}", dumpApi);
                                XxlJobLogger.log("dump apis: {}", dumpApi);
                                // 加锁
                                update.setDataLock(1);
                                // The lock is written before the dump starts, and the query above
                                // skips rows with data_lock 1.
                                dataObjectService.updateById(update);

                                dumpParam.setApi(dumpApi);
                                // Blocks this task until the object's dump, run as a separate task
                                // on the same executor, ends; data_work becomes 0 only after this
                                // wait returns normally.
                                salesforceExecutor.waitForFutures(getData(dumpParam, connect));
                                update.setDataWork(0);
                            } catch (Throwable e) {
                                // Wrapped so the lambda can pass on a checked Throwable; the
                                // failure is then carried by this task's Future.
                                throw new RuntimeException(e);
                            } finally {
                                // 解锁
                                if (StringUtils.isNotBlank(update.getName())) {
                                    update.setDataLock(0);
                                    dataObjectService.updateById(update);
                                }
                            }
                        }, 0, 0);
                        futures.add(future);
                    }
                    // All objects of the round are awaited before the next query; the finally
                    // block removes these futures from the executor even when waiting throws.
                    salesforceExecutor.waitForFutures(futures.toArray(new Future[0]));
                } finally {
                    salesforceExecutor.remove(futures.toArray(new Future[0]));
                }
            }
        } else {
            // 指定转储特定表数据
            Set<String> apis = Sets.newHashSet();
            // A comma-separated value is split by DataUtil.toIdList; the set drops repeated names,
            // so "Account,Account" is dumped once.
            if (param.getApi().contains(",")) {
                apis.addAll(DataUtil.toIdList(param.getApi()));
            } else {
                apis.add(param.getApi());
            }
            List<Future<?>> futures = Lists.newArrayList();
            try {
                for (String api : apis) {
                    // 数据转储
                    param.setApi(api);
                    futures.add(getData(param, connect));
                }
                salesforceExecutor.waitForFutures(futures.toArray(new Future[0]));
            } finally {
                salesforceExecutor.remove(futures.toArray(new Future[0]));
            }
        }
        return ReturnT.SUCCESS;
    }

    @Override
    public Future<?> getData(DataDumpSpecialParam param, PartnerConnection connect) {
        // Read before execute, so the task keeps this value even if the caller later changes
        // param.
        String api = param.getApi();
        return salesforceExecutor.execute(() -> {
            QueryResult queryResult;
            try {
                commonService.checkApi(api, true);
                log.info("dataDumpSpecial api: {}, field:{}", api, param.getField());
                Map<String, Object> map = Maps.newHashMap();
                SalesforceParam salesforceParam = new SalesforceParam();
                salesforceParam.setApi(api);
                salesforceParam.setIdField(param.getField());
                String maxId = null;
                List<String> fields = Lists.newArrayList();
                // describeSObject supplies both the select list and the Field metadata that
                // toJsonArray uses to convert each record.
                DescribeSObjectResult dsr = connect.describeSObject(api);
                Field[] dsrFields = dsr.getFields();
                for (Field field : dsrFields) {
                    // Base64 fields are left out of the select list.
                    if (!"base64".equalsIgnoreCase(field.getType().toString())) {
                        fields.add(field.getName());
                    }
                }
                salesforceParam.setSelect(StringUtils.join(fields, ","));
                // objects holds the page being saved and is reset to null after each saved page,
                // so the error log shows only the failing page, or null when the failure came
                // before conversion.
                JSONArray objects = null;
                int count = 0;
                int failCount = 0;
                while (true) {
                    try {
                        salesforceParam.setMaxId(maxId);
                        map.put("param", salesforceParam);
                        // Renders the mapper statement listOrderById with the param map into the
                        // query text sent to Salesforce; maxId is null for the first query and
                        // afterwards the Id of the last record saved.
                        String sql = SqlUtil.showSql("com.zalrelix.datadump.mapper.SalesforceMapper.listOrderById", map);
                        log.info("query sql: {}", sql);
                        XxlJobLogger.log("query sql: {}", sql);
                        // queryAll also returns deleted and archived records. Only this first
                        // batch is read; queryMore is never called, and the next page comes from
                        // the next query with a new maxId.
                        queryResult = connect.queryAll(sql);
                        if (!ObjectUtils.isEmpty(queryResult) && !ObjectUtils.isEmpty(queryResult.getRecords())) {
                            SObject[] records = queryResult.getRecords();
                            objects = DataUtil.toJsonArray(records, dsrFields);
                            JSONObject object = objects.getJSONObject(objects.size() - 1);
                            // The last converted record sets the next maxId, so the loop stops
                            // only when a query returns no records.
                            maxId = object.getString(Const.ID);
                            commonService.saveOrUpdate(api, fields, records, objects, true);
                            count += records.length;
                            TimeUnit.MILLISECONDS.sleep(1);
                            log.info("dump success count: {}", count);
                            XxlJobLogger.log("dump success count: {}", count);
                            // failCount counts consecutive failures only; each saved page resets
                            // it.
                            failCount = 0;
                            objects = null;
                        } else {
                            break;
                        }
                    } catch (InterruptedException e) {
                        // Interruption is not retried, so cancelling the task stops it at once
                        // instead of sleeping.
                        throw e;
                    } catch (Throwable throwable) {
                        // maxId is not advanced on failure, so the same page is queried again
                        // after the pause; MAX_FAIL_COUNT + 1 consecutive failures end the dump.
                        ++failCount;
                        log.error("dataDumpSpecial error api:{}, data:{}", api, JSON.toJSONString(objects), throwable);
                        if (failCount > Const.MAX_FAIL_COUNT) {
                            throwable.addSuppressed(new Exception("dataDumpSpecial error data:" + JSON.toJSONString(objects)));
                            throw throwable;
                        } else {
                            TimeUnit.MINUTES.sleep(1);
                        }
                    }
                }
                // Reached only after a query returns no records, so the counts are taken after a
                // finished pass.
                updateDataBatch(connect, api);
            } catch (Throwable throwable) {
                // Any failure in the task, including describe errors and exhausted retries, sends
                // one email for this api and is rethrown so the Future fails.
                String format = String.format("数据特殊表迁移 error, api name: %s, \nparam: %s, \ncause:\n%s", api, JSON.toJSONString(param), throwable);
                EmailUtil.send("DataDump ERROR", format);
                log.error("dataDumpSpecial error ", throwable);
                throw new RuntimeException(throwable);
            }

        }, 0, 0);
    }

    /**
     * Records Salesforce and local row counts for the api in its data_batch row without dates. The
     * first* values are written once, when no row exists or it has no firstSyncDate. The current
     * counts are overwritten every run. An api whose rows are date windows keeps them as they are.
     */
    private void updateDataBatch(PartnerConnection connect, String api) throws Exception {
        // Returns when any entry of Const.BATCH_FILTERS occurs in the api name after its first
        // character; a match at index 0 does not count.
        if (Const.BATCH_FILTERS.stream().anyMatch(t -> api.indexOf(t) > 0)) {
            return;
        }
        QueryWrapper<DataBatch> qw = new QueryWrapper<>();
        qw.eq("name", api).isNull("sync_start_date");
        DataBatch dataBatch = dataBatchService.getOne(qw);
        // No undated row while other rows exist for the name means the api is tracked by date
        // windows.
        if (dataBatch == null && dataBatchService.count(new QueryWrapper<DataBatch>().eq("name", api)) > 0) {
            return;
        }
        DataBatch one = new DataBatch();
        SalesforceParam salesforceParam = new SalesforceParam();
        salesforceParam.setApi(api);
        // Deleted records are excluded from both counts only where the object has an IsDeleted
        // field.
        if (dataFieldService.hasDeleted(api)) {
            salesforceParam.setIsDeleted(false);
        } else {
            salesforceParam.setIsDeleted(null);
        }
        Integer sfNum = commonService.countSfNum(connect, salesforceParam);
        Integer dbNum = customMapper.count(salesforceParam);
        Date now = new Date();
        if (dataBatch != null) {
            // With the id set, saveOrUpdate updates the existing row; without it a new row is
            // inserted.
            one.setId(dataBatch.getId());
            if (dataBatch.getFirstSyncDate() == null) {
                one.setFirstDbNum(dbNum);
                one.setFirstSfNum(sfNum);
                one.setFirstSyncDate(now);
            }
        } else {
            one.setFirstDbNum(dbNum);
            one.setFirstSfNum(sfNum);
            one.setFirstSyncDate(now);
        }
        one.setDbNum(dbNum);
        one.setSfNum(sfNum);
        one.setName(api);
        // Status 1 means the counts match, e.g. sfNum 500 and dbNum 500; 500 against 498 gives 0.
        one.setSyncStatus(dbNum.equals(sfNum) ? 1 : 0);
        dataBatchService.saveOrUpdate(one);
    }
}
