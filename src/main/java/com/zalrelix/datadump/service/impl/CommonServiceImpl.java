/*
 * Copies Salesforce objects into local database tables and keeps a record, per object and per
 * CreatedDate window, of how many rows each side holds. checkApi builds an object's table, its
 * field and picklist metadata and its DataBatch windows, once, when the table is missing. dump and
 * increment turn those windows, or a modification-date range, into SalesforceParam tasks on
 * salesforceExecutor. Each task runs dumpData, which counts in Salesforce, pages through the
 * records with getAllSfData, writes them with saveOrUpdate and closes the window with
 * updateDataBatch. DataObject rows carry the data_work and data_lock flags that the dump paths
 * read and write, and DataBatch rows are always matched by name plus exact window bounds.
 * getDocumentLink copies local ContentDocumentLink rows into a second org through
 * salesforceTargetConnect.
 */
package com.zalrelix.datadump.service.impl;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.zalrelix.datadump.config.SalesforceConnect;
import com.zalrelix.datadump.config.SalesforceExecutor;
import com.zalrelix.datadump.config.SalesforceTargetConnect;
import com.zalrelix.datadump.entity.DataBatch;
import com.zalrelix.datadump.entity.DataBatchHistory;
import com.zalrelix.datadump.entity.DataField;
import com.zalrelix.datadump.entity.DataObject;
import com.zalrelix.datadump.entity.DataPicklist;
import com.zalrelix.datadump.entity.DataReport;
import com.zalrelix.datadump.entity.DataReportDetail;
import com.zalrelix.datadump.global.Const;
import com.zalrelix.datadump.global.SystemConfigCode;
import com.zalrelix.datadump.global.TypeCode;
import com.zalrelix.datadump.mapper.CustomMapper;
import com.zalrelix.datadump.param.DataDumpParam;
import com.zalrelix.datadump.param.DataDumpSpecialParam;
import com.zalrelix.datadump.param.SalesforceParam;
import com.zalrelix.datadump.service.CommonService;
import com.zalrelix.datadump.service.DataBatchHistoryService;
import com.zalrelix.datadump.service.DataBatchService;
import com.zalrelix.datadump.service.DataDumpSpecialService;
import com.zalrelix.datadump.service.DataFieldService;
import com.zalrelix.datadump.service.DataObjectService;
import com.zalrelix.datadump.service.DataPicklistService;
import com.zalrelix.datadump.service.DataReportDetailService;
import com.zalrelix.datadump.service.DataReportService;
import com.zalrelix.datadump.service.FileService;
import com.zalrelix.datadump.util.DataUtil;
import com.zalrelix.datadump.util.EmailUtil;
import com.zalrelix.datadump.util.SqlUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeGlobalSObjectResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.PicklistEntry;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.sobject.SObject;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.log.XxlJobLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CommonServiceImpl implements CommonService {
    private static final Logger log = LoggerFactory.getLogger(CommonServiceImpl.class);

    /**
     * Source-org connections; every use calls createConnect, so each task, count and describe
     * works on a connection of its own.
     */
    @Autowired
    private SalesforceConnect salesforceConnect;
    @Autowired
    private CustomMapper customMapper;
    /**
     * Runs tasks and hands back Futures. Its waitForFutures and remove calls are how every dump
     * path blocks on, or drops, the tasks it queued.
     */
    @Autowired
    private SalesforceExecutor salesforceExecutor;
    @Autowired
    private DataBatchHistoryService dataBatchHistoryService;
    @Autowired
    private DataBatchService dataBatchService;
    @Autowired
    private DataObjectService dataObjectService;
    @Autowired
    private DataFieldService dataFieldService;
    @Autowired
    private FileService fileService;
    @Autowired
    private DataPicklistService dataPicklistService;
    @Autowired
    private DataDumpSpecialService dataDumpSpecialService;

    @Autowired
    private DataReportService dataReportService;

    @Autowired
    private DataReportDetailService dataReportDetailService;

    /**
     * Connection factory for the second org; getDocumentLink is the only method here that uses it.
     */
    @Autowired
    private SalesforceTargetConnect salesforceTargetConnect;

    /**
     * Refreshes objects by modification date: one task per DataObject row with need_update true
     * and a non-null last_update_date, optionally narrowed to a comma-separated list of names. A
     * single DataReport row is shared by all tasks. Returns FAIL without queuing anything when no
     * row matches; otherwise SUCCESS once every task and blob file step has finished.
     */
    @Override
    public ReturnT<String> increment(SalesforceParam param) throws Exception {
        QueryWrapper<DataObject> qw = new QueryWrapper<>();
        if (StringUtils.isNotBlank(param.getApi())) {
            List<String> apis = DataUtil.toIdList(param.getApi());
            qw.in("name", apis);
        }
        qw.eq("need_update", true);
        qw.isNotNull("last_update_date");

        List<DataObject> list = dataObjectService.list(qw);
        if (CollectionUtils.isEmpty(list)) {
            // param.getApi() is concatenated as is, so a blank or absent filter shows up in the
            // message as it was given.
            return new ReturnT<>(ReturnT.FAIL_CODE, "表" + param.getApi() + "不存在或未开启更新");
        }
        List<Future<?>> futures = Lists.newArrayList();
        try {
            // The report is saved before any task starts so that its id exists when getAllSfData
            // writes a DataReportDetail row for each object.
            DataReport dataReport = new DataReport();
            dataReport.setType(TypeCode.INCREMENT);
            dataReport.setApis(list.stream().map(DataObject::getName).collect(Collectors.joining(",")));
            dataReportService.save(dataReport);
            for (DataObject dataObject : list) {
                Future<?> future = salesforceExecutor.execute(() -> {
                    try {
                        // Taken before the fetch and stored as the next begin date, so a record
                        // changed while this fetch is still running falls inside the next run's
                        // range instead of between two runs.
                        Date updateTime = new Date();
                        SalesforceParam salesforceParam = new SalesforceParam();
                        salesforceParam.setApi(dataObject.getName());
                        salesforceParam.setBeginModifyDate(dataObject.getLastUpdateDate());
                        salesforceParam.setType(TypeCode.INCREMENT);
                        // Only a non-blank update field is copied; otherwise the new
                        // SalesforceParam keeps whatever it holds. getAllSfData reads this field
                        // as the cursor date for every non-STOCK run.
                        if (StringUtils.isNotBlank(dataObject.getUpdateField())) {
                            salesforceParam.setUpdateField(dataObject.getUpdateField());
                        }
                        // The connection that dumpData returns is reused for the Salesforce count
                        // below.
                        PartnerConnection connect = dumpData(salesforceParam, dataReport);
                        // Reached only when dumpData returned without throwing, so a failed object
                        // keeps its old date and the next run starts again from it.
                        dataObject.setLastUpdateDate(updateTime);
                        dataObjectService.updateById(dataObject);
                        QueryWrapper<DataBatch> queryWrapper = new QueryWrapper<>();
                        // Newest batch by window start; this is the window the modification run is
                        // folded into.
                        queryWrapper.eq("name", dataObject.getName()).orderByDesc("sync_start_date").last("limit 1");
                        DataBatch dataBatch = dataBatchService.getOne(queryWrapper);
                        // When the newest batch ends before this run, its end is moved up to
                        // updateTime and both counts are redone over the widened window. The row is
                        // matched on the old start and end values, because the update goes to a
                        // clone. A window without dates is left alone.
                        if (dataBatch != null && dataBatch.getSyncEndDate() != null && dataBatch.getSyncEndDate().before(updateTime)) {
                            DataBatch update = dataBatch.clone();
                            update.setSyncEndDate(updateTime);
                            // Retry loop for the recount: a failure waits one minute and tries
                            // again, and once failCount passes Const.MAX_FAIL_COUNT the error is
                            // rethrown. An InterruptedException skips the retries so a cancelled
                            // task stops at once.
                            int failCount = 0;
                            while (true) {
                                try {
                                    SalesforceParam countParam = new SalesforceParam();
                                    countParam.setApi(dataBatch.getName());
                                    countParam.setBeginCreateDate(dataBatch.getSyncStartDate());
                                    countParam.setEndCreateDate(update.getSyncEndDate());
                                    // Same isDeleted rule as in dumpData, so this count is built
                                    // the same way as the counts taken during a dump.
                                    if (dataFieldService.hasDeleted(countParam.getApi())) {
                                        countParam.setIsDeleted(false);
                                    } else {
                                        countParam.setIsDeleted(null);
                                    }
                                    Integer sfNum = countSfNum(connect, countParam);
                                    update.setSfNum(sfNum);
                                    // The local count uses the same countParam, so both numbers
                                    // cover the same window; syncStatus is 1 only when they are
                                    // equal.
                                    Integer dbNum = customMapper.count(countParam);
                                    update.setDbNum(dbNum);
                                    update.setSyncStatus(dbNum.equals(sfNum) ? 1 : 0);
                                    // The first-sync figures are overwritten with the widened
                                    // counts, and the first sync date becomes this run's start
                                    // time.
                                    update.setFirstDbNum(dbNum);
                                    update.setFirstSyncDate(updateTime);
                                    update.setFirstSfNum(sfNum);
                                    QueryWrapper<DataBatch> updateQw = new QueryWrapper<>();
                                    updateQw.eq("name", dataBatch.getName()).eq("sync_start_date", dataBatch.getSyncStartDate()).eq("sync_end_date", dataBatch.getSyncEndDate());
                                    dataBatchService.update(update, updateQw);
                                    break;
                                } catch (InterruptedException e) {
                                    throw e;
                                } catch (Throwable ex) {
                                    failCount++;
                                    log.error("verify error", ex);
                                    if (failCount > Const.MAX_FAIL_COUNT) {
                                        throw ex;
                                    }
                                    TimeUnit.MINUTES.sleep(1);
                                }
                            }
                        }
                    } catch (Throwable e) {
                        log.error("salesforceExecutor error", e);
                        // Wrapping in RuntimeException lets the checked error escape the Runnable
                        // so the Future carries it.
                        throw new RuntimeException(e);
                    }
                },0,0);
                futures.add(future);
            }
            // Every object's task must end before any blob files are dumped.
            salesforceExecutor.waitForFutures(futures.toArray(new Future[0]));
            // Only objects with a blob field have file content to fetch; each dumpFile failure is
            // wrapped and ends the loop.
            list.stream().filter(t -> StringUtils.isNotBlank(t.getBlobField())).forEach(t -> {
                try {
                    fileService.dumpFile(t.getName(), t.getBlobField(), true);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (Throwable throwable) {
            // On any failure the queued tasks are taken back out of the executor before the error
            // is rethrown.
            salesforceExecutor.remove(futures.toArray(new Future[0]));
            throw throwable;
        }
        return ReturnT.SUCCESS;
    }

    /**
     * With an api list the named objects are dumped at once (manualDump); with none, autoDump
     * works through every DataObject row flagged for work. manualDump returns a result only to
     * refuse a locked object; a null result falls through to SUCCESS.
     */
    @Override
    public ReturnT<String> dump(SalesforceParam param) throws Exception {
        List<Future<?>> futures = Lists.newArrayList();
        try {
            if (StringUtils.isNotBlank(param.getApi())) {
                ReturnT<String> result = manualDump(param, futures);
                if (result != null) return result;
            } else {
                autoDump(param, futures);
            }
        } catch (Throwable throwable) {
            // Shared futures list: whatever either path queued before failing is removed here.
            salesforceExecutor.remove(futures.toArray(new Future[0]));
            log.error("dump error", throwable);
            throw throwable;
        }
        return ReturnT.SUCCESS;
    }

    /**
     * Takes pages of up to 10 DataObject rows with data_work 1 and data_lock 0, lowest data_index
     * first, and dumps each one. The loop stops only when the query comes back empty, so each
     * processed row must leave that selection: a successful dump writes dataWork 0, and any
     * failure is thrown out of the loop.
     */
    private void autoDump(SalesforceParam param, List<Future<?>> futures) throws InterruptedException {
        QueryWrapper<DataObject> qw = new QueryWrapper<>();
        // last appends raw SQL after the generated WHERE and ORDER BY, which caps each page at 10
        // rows.
        qw.eq("data_work", 1).eq("data_lock", 0).orderByAsc("data_index").last(" limit 10");
        for (; ; ) {
            List<DataObject> dataObjects = dataObjectService.list(qw);
            if (CollectionUtils.isEmpty(dataObjects)) {
                break;
            }
            for (DataObject dataObject : dataObjects) {
                DataObject update = new DataObject();
                // TimeUnit.sleep throws InterruptedException on an interrupted thread, so a
                // cancelled job stops between objects.
                TimeUnit.MILLISECONDS.sleep(1);
                try {
                    String api = dataObject.getName();
                    log.info("dump apis: {}", api);
                    XxlJobLogger.log("dump apis: {}", api);
                    // Builds the table and batch windows when missing, and so also the data_field
                    // rows that hasCreatedDate reads on the next line.
                    checkApi(api, true);
                    if (!hasCreatedDate(api)) {
                        // An object without CreatedDate cannot be split into date windows. It is
                        // handed to the special dump as a whole, and the result is awaited inside
                        // the task.
                        // The task locks and unlocks the object itself, through its own update.
                        Future<?> future = salesforceExecutor.execute(() -> {
                            DataObject specialUpdate = new DataObject();
                            try {
                                DataDumpSpecialParam dataDumpSpecialParam = new DataDumpSpecialParam();
                                dataDumpSpecialParam.setApi(api);
                                specialUpdate.setName(dataObject.getName());
                                specialUpdate.setDataLock(1);
                                dataObjectService.updateById(specialUpdate);
                                param.setApi(api);
                                // The special dump runs on a fresh connection and is awaited
                                // inside this task, so the task ends only after its own future
                                // does.
                                salesforceExecutor.waitForFutures(dataDumpSpecialService.getData(dataDumpSpecialParam, salesforceConnect.createConnect()));
                                // Written by the finally block together with the unlock; a failed
                                // special dump leaves data_work at 1.
                                specialUpdate.setDataWork(0);
                            } catch (Throwable e) {
                                throw new RuntimeException(e);
                            } finally {
                                if (StringUtils.isNotBlank(specialUpdate.getName())) {
                                    specialUpdate.setDataLock(0);
                                    dataObjectService.updateById(specialUpdate);
                                }
                            }
                        },0,0);
                        futures.add(future);
                        continue;
                    }
                    // The lock is set before the batches are read. The finally block below writes
                    // the lock back to 0 once it was set here. dataWork becomes 0 only when the dump
                    // and the file step both succeeded.
                    update.setName(dataObject.getName());
                    update.setDataLock(1);
                    dataObjectService.updateById(update);
                    param.setApi(api);
                    QueryWrapper<DataBatch> dbQw = new QueryWrapper<>();
                    dbQw.eq("name", api);
                    // All windows of the object; only those without a first sync date are turned
                    // into tasks, numbered 1, 2, 3 in list order.
                    List<DataBatch> list = dataBatchService.list(dbQw);
                    AtomicInteger batch = new AtomicInteger(1);
                    List<SalesforceParam> salesforceParams;
                    if (CollectionUtils.isEmpty(list)) {
                        salesforceParams = DataUtil.splitTask(param);
                    } else {
                        salesforceParams = list.stream()
                                .filter(t -> t.getFirstSyncDate() == null)
                                .map(t -> {
                                    // Each task gets its own clone because dumpData and
                                    // getAllSfData write into the param (isDeleted, select,
                                    // timestamp, maxId); a shared param would let tasks overwrite
                                    // each other's cursor.
                                    SalesforceParam salesforceParam = param.clone();
                                    salesforceParam.setApi(t.getName());
                                    salesforceParam.setBeginCreateDate(t.getSyncStartDate());
                                    salesforceParam.setEndCreateDate(t.getSyncEndDate());
                                    salesforceParam.setBatch(batch.getAndIncrement());
                                    return salesforceParam;
                                })
                                .collect(Collectors.toList());
                    }
                    // Covers both an object with no windows and one whose windows all have a first
                    // sync date: the whole param is split again by DataUtil.splitTask.
                    if (CollectionUtils.isEmpty(salesforceParams)) {
                        salesforceParams = DataUtil.splitTask(param);
                    }
                    for (SalesforceParam salesforceParam : salesforceParams) {
                        Future<?> future = salesforceExecutor.execute(() -> {
                            try {
                                dumpData(salesforceParam);
                            } catch (Throwable throwable) {
                                log.error("salesforceExecutor error", throwable);
                                throw new RuntimeException(throwable);
                            }
                        },salesforceParam.getBatch(),0);
                        futures.add(future);
                    }
                    // futures also holds special-dump tasks queued earlier in this page, so this
                    // waits for those as well before the file step.
                    salesforceExecutor.waitForFutures(futures.toArray(new Future[0]));
                    if (StringUtils.isNotBlank(dataObject.getBlobField())) {
                        fileService.dumpFile(dataObject.getName(), dataObject.getBlobField(), true);
                    }
                    update.setDataWork(0);
                } catch (Throwable e) {
                    throw new RuntimeException(e);
                } finally {
                    if (StringUtils.isNotBlank(update.getName())) {
                        update.setDataLock(0);
                        dataObjectService.updateById(update);
                    }
                }
            }
            // Waits for any special-dump task queued after the last regular object, then clears
            // the list so the next page does not wait on finished tasks again.
            salesforceExecutor.waitForFutures(futures.toArray(new Future[0]));
            futures.clear();
        }
    }

    /**
     * A run with no begin date, end date or ids is full: it refuses to start when any listed
     * object is locked, locks each object while it runs and dumps only windows not yet synced.
     * Other runs skip the lock check and the flags and split param itself with DataUtil.splitTask.
     * Returns null after all listed objects are dumped.
     */
    private ReturnT<String> manualDump(SalesforceParam param, List<Future<?>> futures) throws InterruptedException {
        List<String> apis = DataUtil.toIdList(param.getApi());
        String join = StringUtils.join(apis, ",");
        log.info("dump apis: {}", join);
        XxlJobLogger.log("dump apis: {}", join);
        boolean isFull = param.getBeginDate() == null && param.getEndDate() == null && CollectionUtils.isEmpty(param.getIds());
        if (isFull) {
            QueryWrapper<DataObject> qw = new QueryWrapper<>();
            qw.eq("data_lock", 1).in("name", apis);
            List<DataObject> list = dataObjectService.list(qw);
            if (CollectionUtils.isNotEmpty(list)) {
                // joining() has no separator, so locked objects A and B are reported as "AB".
                String apiNames = list.stream().map(DataObject::getName).collect(Collectors.joining());
                return new ReturnT<>(ReturnT.FAIL_CODE, "api:" + apiNames + " is locked");
            }
        }
        for (String api : apis) {
            DataObject update = new DataObject();
            TimeUnit.MILLISECONDS.sleep(1);
            try {
                checkApi(api, true);
                // Objects without CreatedDate are dumped whole by the special service and awaited
                // right away; nothing is added to futures.
                if (!hasCreatedDate(api)) {
                    DataDumpSpecialParam dataDumpSpecialParam = new DataDumpSpecialParam();
                    dataDumpSpecialParam.setApi(api);
                    Future<?> future = dataDumpSpecialService.getData(dataDumpSpecialParam, salesforceConnect.createConnect());
                    salesforceExecutor.waitForFutures(future);
                    continue;
                }
                param.setApi(api);
                List<SalesforceParam> salesforceParams = null;
                if (isFull) {
                    update.setName(api);
                    update.setDataLock(1);
                    dataObjectService.updateById(update);
                    QueryWrapper<DataBatch> dbQw = new QueryWrapper<>();
                    // Unlike autoDump, the filter on first_sync_date is done in the query, and an
                    // empty result falls back to splitting the whole param.
                    dbQw.eq("name", api).isNull("first_sync_date");
                    List<DataBatch> list = dataBatchService.list(dbQw);
                    AtomicInteger batch = new AtomicInteger(1);
                    if (CollectionUtils.isNotEmpty(list)) {
                        salesforceParams = list.stream().map(t -> {
                            SalesforceParam salesforceParam = param.clone();
                            salesforceParam.setApi(t.getName());
                            salesforceParam.setBeginCreateDate(t.getSyncStartDate());
                            salesforceParam.setEndCreateDate(t.getSyncEndDate());
                            salesforceParam.setBatch(batch.getAndIncrement());
                            return salesforceParam;
                        }).collect(Collectors.toList());
                    } else {
                        salesforceParams = DataUtil.splitTask(param);
                    }
                } else {
                    salesforceParams = DataUtil.splitTask(param);
                }
                for (SalesforceParam salesforceParam : salesforceParams) {
                    Future<?> future = salesforceExecutor.execute(() -> {
                        try {
                            dumpData(salesforceParam);
                        } catch (Throwable throwable) {
                            log.error("salesforceExecutor error", throwable);
                            throw new RuntimeException(throwable);
                        }
                    },salesforceParam.getBatch(),1);
                    futures.add(future);
                }
                salesforceExecutor.waitForFutures(futures.toArray(new Future[0]));
                // The DataObject row is read again after the dump to find its blob field, which
                // checkApi may have set during this call.
                DataObject one = dataObjectService.getById(api);
                if (StringUtils.isNotBlank(one.getBlobField())) {
                    fileService.dumpFile(one.getName(), one.getBlobField(), true);
                }
                // Only the finally block writes update, and only for a full run, so this flag
                // reaches the table on full runs alone.
                update.setDataWork(0);
            } catch (Throwable e) {
                log.error("manualDump error", e);
                throw new RuntimeException(e);
            } finally {
                if (isFull) {
                    // The name is set again because an exception in checkApi or the special dump
                    // can arrive before it was set; a full run therefore always writes data_lock 0
                    // for each object it reached.
                    update.setName(api);
                    update.setDataLock(0);
                    dataObjectService.updateById(update);
                }
            }
        }
        return null;
    }

    /**
     * Variant without a report, so getAllSfData writes no DataReportDetail row.
     */
    private PartnerConnection dumpData(SalesforceParam param) throws Throwable {
        return dumpData(param,null);
    }

    /**
     * Dumps one window or range and returns its connection for reuse. It fixes the isDeleted flag,
     * counts in Salesforce with up to MAX_FAIL_COUNT + 1 quick attempts, fetches all pages and
     * then closes the batch. Any failure is logged, emailed with the filtered param and rethrown.
     */
    private PartnerConnection dumpData(SalesforceParam param, DataReport dataReport) throws Throwable {
        String api = param.getApi();
        PartnerConnection connect = null;
        try {
            DataBatchHistory dataBatchHistory = new DataBatchHistory();
            dataBatchHistory.setName(api);
            dataBatchHistory.setStartDate(new Date());
            dataBatchHistory.setSyncStartDate(param.getBeginCreateDate());
            if (param.getEndCreateDate() != null) {
                // The history end is stored one second before the window end, so an end at
                // midnight is recorded as 23:59:59 of the day before.
                dataBatchHistory.setSyncEndDate(DateUtils.addSeconds(param.getEndCreateDate(), -1));
            }
            dataBatchHistory.setBatch(param.getBatch());
            if (param.getBeginCreateDate() != null && param.getEndCreateDate() != null) {
                log.info("NO.{} dump {}, date: {} ~ {} start", param.getBatch(), param.getApi(),
                        DateFormatUtils.format(param.getBeginCreateDate(), "yyyy-MM-dd HH:mm:ss"),
                        DateFormatUtils.format(param.getEndCreateDate(), "yyyy-MM-dd HH:mm:ss"));
            }
            connect = salesforceConnect.createConnect();
            // 设置是否查询删除数据
            if (dataFieldService.hasDeleted(param.getApi())) {
                param.setIsDeleted(false);
            } else {
                param.setIsDeleted(null);
            }
            // 查询sf数量
            int failCount = 0;
            boolean isSuccess = false;
            // The count is retried with no pause and its errors are dropped; after MAX_FAIL_COUNT
            // + 1 failed tries the loop leaves isSuccess false.
            for (; ; ) {
                if (failCount > Const.MAX_FAIL_COUNT) {
                    break;
                }
                try {
                    Integer sfNum = countSfNum(connect, param);
                    dataBatchHistory.setSfNum(sfNum);
                    isSuccess = true;
                    break;
                } catch (Throwable throwable) {
                    failCount++;
                }
            }
            // If the count fails more than MAX_FAIL_COUNT times, the window is halved. When the
            // halves succeed, they have already fetched this range, so this call returns without
            // fetching it again; when a half fails, its error is thrown. When splitting is not
            // possible, the full fetch below still runs, with sfNum left null.
            if (!isSuccess) {
                if (splitTask(param)) {
                    return connect;
                }
            }
            // Fetch first, then record counts, so updateDataBatch compares against rows that are
            // already written.
            getAllSfData(param, connect,dataReport);
            updateDataBatch(param, dataBatchHistory);
            return connect;
        } catch (Throwable throwable) {
            log.error("dataDumpJob error api:{}", api, throwable);
            // Only TypeCode.STOCK gets the stock label; every other type is reported as
            // incremental.
            String type = param.getType() == TypeCode.STOCK ? "存量" : "增量";
            String format = String.format("%s数据迁移 error, api name: %s, \nparam: %s, \ncause:\n%s", type, api, JSON.toJSONString(param, DataDumpParam.getFilter(), new JSONWriter.Feature[0]), throwable);
            EmailUtil.send("DataDump ERROR", format);
            throw throwable;
        }
    }

    /**
     * Halves the batch window of param and dumps both halves. Returns true only when both halves
     * finished, and false when the window was not split. Once the window's row has been replaced
     * by the halves, a failure of either half is thrown.
     */
    private boolean splitTask(SalesforceParam param) throws Throwable {
        // futures stays empty until both halves are queued, so the remove in the catch only acts
        // once the halves exist.
        List<Future<?>> futures = Lists.newArrayList();
        boolean split = false;
        try {
            QueryWrapper<DataBatch> qw = new QueryWrapper<>();
            // The batch row must match this window exactly. When it is missing, getOne gives null,
            // the next line throws before anything is split, and the method returns false.
            qw.eq("name", param.getApi()).eq("sync_start_date", param.getBeginCreateDate()).eq("sync_end_date", param.getEndCreateDate());
            DataBatch dataBatch = dataBatchService.getOne(qw);
            // A window that starts and ends on the same calendar day is not split; the exception
            // is caught with split still false, so dumpData falls back to a full fetch.
            if (DateUtils.isSameDay(dataBatch.getSyncEndDate(), dataBatch.getSyncStartDate())) {
                throw new Exception("can't count sf num");
            }
            DataBatch dataBatch1 = dataBatch.clone();
            DataBatch dataBatch2 = dataBatch.clone();
            // Midpoint in milliseconds with integer division: a 48-hour window becomes two 24-hour
            // halves, and both rows share midDate as a bound.
            Date midDate = new Date(dataBatch.getSyncStartDate().getTime() + (dataBatch.getSyncEndDate().getTime() - dataBatch.getSyncStartDate().getTime()) / 2);
            dataBatch1.setSyncEndDate(midDate);
            dataBatch2.setSyncStartDate(midDate);
            // The old row is removed before the halves are saved; split turns true straight after,
            // so from here on any failure is rethrown instead of falling back.
            dataBatchService.remove(qw);
            split = true;
            dataBatchService.save(dataBatch1);
            dataBatchService.save(dataBatch2);
            SalesforceParam param1 = param.clone();
            SalesforceParam param2 = param.clone();
            param1.setEndCreateDate(midDate);
            // Each half runs dumpData again, so a half whose count still fails can be split
            // further, down to same-day windows.
            Future<?> future1 = salesforceExecutor.execute(() -> {
                try {
                    dumpData(param1);
                } catch (Throwable ex) {
                    log.error("salesforceExecutor error", ex);
                    throw new RuntimeException(ex);
                }
            },param1.getBatch(),0);
            param2.setBeginCreateDate(midDate);
            Future<?> future2 = salesforceExecutor.execute(() -> {
                try {
                    dumpData(param2);
                } catch (Throwable ex) {
                    log.error("salesforceExecutor error", ex);
                    throw new RuntimeException(ex);
                }
            },param2.getBatch(),0);
            futures = Lists.newArrayList(future1, future2);
            salesforceExecutor.waitForFutures(futures.toArray(new Future[0]));
            return true;
        } catch (Throwable throwable) {
            salesforceExecutor.remove(futures.toArray(new Future[0]));
            if (split) {
                throw throwable;
            }
        }
        return false;
    }

    /**
     * Pages through every record of param's range with a cursor of date plus Id, writing each page
     * through saveOrUpdate with inserts allowed. The selected columns are all non-base64 fields
     * plus extras. Errors pause one minute and retry from the last cursor, because lastCreatedDate
     * and maxId survive the catch; failCount is reset after each page, so only back-to-back
     * failures count toward MAX_FAIL_COUNT.
     */
    private void getAllSfData(SalesforceParam param, PartnerConnection connect,DataReport dataReport) throws Throwable {
        JSONArray objects = null;
        String api = param.getApi();

        Map<String, Object> map = Maps.newHashMap();
        // The cursor field is CreatedDate for stock runs and the object's update field for every
        // other type.
        String dateName = param.getType() == TypeCode.STOCK ? Const.CREATED_DATE : param.getUpdateField();
        int count = 0;
        Date lastCreatedDate = null;
        String maxId = null;
        List<String> fields = Lists.newArrayList();
        DescribeSObjectResult dsr = connect.describeSObject(api);
        Field[] dsrFields = dsr.getFields();
        for (Field field : dsrFields) {
            // base64 fields are left out of the select; their content is handled by the separate
            // file dump.
            if (!"base64".equalsIgnoreCase(field.getType().toString())) {
                fields.add(field.getName());
            }
        }
        // Attachment and FeedItem also fetch the parent's type through the relation.
        if("Attachment".equals(api) || "FeedItem".equals(api)){
            fields.add("Parent.type");
        }
        DataObject dataObject = dataObjectService.getById(api);
        if (dataObject != null && StringUtils.isNotBlank(dataObject.getExtraField())) {
            // Spaces are stripped and the list split on commas, so " Owner.Name, Foo" adds
            // "Owner.Name" and "Foo".
            fields.addAll(Arrays.asList(StringUtils.split(dataObject.getExtraField().replaceAll(" ", ""), ",")));
        }
        param.setSelect(StringUtils.join(fields, ","));
        // Column names are upper-cased; saveOrUpdate compares keys with equalsIgnoreCase, so case
        // never decides whether a value is written.
        List<String> tableFields = customMapper.getFields(api).stream().map(String::toUpperCase).collect(Collectors.toList());
        int failCount = 0;
        String sql;
        for (; ; ) {
            try {
                for (; ; ) {
                    // Both cursor values are null on the first page and carry the last page's
                    // values afterwards.
                    param.setTimestamp(lastCreatedDate);
                    param.setMaxId(maxId);
                    map.put("param", param);
                    if (param.getType() == TypeCode.STOCK) {
                        sql = SqlUtil.showSql("com.zalrelix.datadump.mapper.SalesforceMapper.list", map);
                    } else {
                        sql = SqlUtil.showSql("com.zalrelix.datadump.mapper.SalesforceMapper.listByModifyTime", map);
                    }
                    log.info("query sql: {}", sql);
                    XxlJobLogger.log("query sql: {}", sql);
                    // queryAll is used instead of query so deleted and archived records are
                    // returned too.
                    QueryResult queryResult = connect.queryAll(sql);
                    if (ObjectUtils.isEmpty(queryResult) || ObjectUtils.isEmpty(queryResult.getRecords())) {
                        break;
                    }
                    SObject[] records = queryResult.getRecords();
                    objects = DataUtil.toJsonArray(records, dsrFields);
                    // The date of the page's last record becomes the new cursor date, and maxId
                    // the largest Id among records with that exact date. Example: the page ends
                    // with three records at date T with Ids A1, A3 and A2, so maxId is A3.
                    Date maxDate = objects.getJSONObject(objects.size() - 1).getDate(dateName);
                    maxId = objects.stream()
                            .map(t -> (JSONObject) t)
                            .filter(t -> maxDate.equals(t.getDate(dateName)))
                            .map(t -> t.getString(Const.ID))
                            .max(String::compareTo)
                            .get();
                    lastCreatedDate = maxDate;
                    saveOrUpdate(api, tableFields, records, objects, true);
                    count += records.length;
                    TimeUnit.MILLISECONDS.sleep(1);
                    String format = DateFormatUtils.format(lastCreatedDate, "yyyy-MM-dd HH:mm:ss");
                    log.info("dump success count: {}, timestamp: {}", count, format);
                    XxlJobLogger.log("dump success count: {}, timestamp: {}", count, format);
                    failCount = 0;
                    // Cleared after each saved page so an error log shows only the page that
                    // failed, or null when the query itself failed.
                    objects = null;
                }
                // The inner loop ends only on an empty page; this break leaves the retry loop as
                // well.
                break;
            } catch (InterruptedException e) {
                throw e;
            } catch (Throwable throwable) {
                failCount++;
                log.error("dataDumpJob error api:{}, data:{}", api, JSON.toJSONString(objects), throwable);
                if (failCount > Const.MAX_FAIL_COUNT) {
                    throwable.addSuppressed(new Exception("dataDump error data:" + JSON.toJSONString(objects)));
                    throw throwable;
                }
                TimeUnit.MINUTES.sleep(1);
            }
        }
        // Report rows are written only on the increment path; num counts every fetched record,
        // updated ones included.
        if(ObjectUtils.isNotEmpty(dataReport)){
            DataReportDetail dataReportDetail = new DataReportDetail();
            dataReportDetail.setApi(param.getApi());
            dataReportDetail.setReportId(dataReport.getId());
            dataReportDetail.setNum(count);
            dataReportDetailService.save(dataReportDetail);
        }
    }

    /**
     * Finishes a window: counts local rows with the same param, sets syncStatus when a Salesforce
     * count exists, and fills the first-sync fields of the batch row that matches the exact window
     * and has no first sync date. When no such row exists, as on a re-run or an increment range,
     * it returns before the history row is saved.
     */
    private void updateDataBatch(SalesforceParam param, DataBatchHistory dataBatchHistory) {
        if (dataBatchHistory == null) {
            return;
        }
        dataBatchHistory.setEndDate(new Date());
        Integer num = customMapper.count(param);
        dataBatchHistory.setDbNum(num);
        // sfNum is null when every count attempt failed and the window could not be split;
        // syncStatus then stays unset.
        if (dataBatchHistory.getSfNum() != null) {
            dataBatchHistory.setSyncStatus(dataBatchHistory.getSfNum().equals(dataBatchHistory.getDbNum()) ? 1 : 0);
        }
        dataBatchHistory.setCost(DataUtil.calTime(dataBatchHistory.getEndDate(), dataBatchHistory.getStartDate()));
        QueryWrapper<DataBatch> qw = new QueryWrapper<>();
        qw.eq("name", param.getApi()).eq("sync_start_date", param.getBeginCreateDate()).eq("sync_end_date", param.getEndCreateDate()).isNull("first_sync_date");
        DataBatch dataBatch = dataBatchService.getOne(qw);
        if (dataBatch == null) {
            return;
        }
        dataBatch.setFirstSfNum(dataBatchHistory.getSfNum());
        dataBatch.setFirstDbNum(dataBatchHistory.getDbNum());
        dataBatch.setFirstSyncDate(dataBatchHistory.getStartDate());
        dataBatch.setSyncStatus(dataBatchHistory.getSyncStatus());
        // The same wrapper, including isNull on first_sync_date, selects the row to update.
        dataBatchService.update(dataBatch, qw);
        log.info("count db num: {}", num);
        XxlJobLogger.log("count db num: {}", num);
        dataBatchHistoryService.save(dataBatchHistory);
        log.info("dataDumpJob done api:{}, count:{}", dataBatchHistory.getName(), num);
    }

    /**
     * Renders the count statement for param, runs it through queryAll and returns the "num" field
     * of the first record; both dumpData and increment use it.
     */
    @Override
    public Integer countSfNum(PartnerConnection connect, SalesforceParam param) throws Exception {
        Map<String, Object> map = Maps.newHashMap();
        map.put("param", param);
        String sql = SqlUtil.showSql("com.zalrelix.datadump.mapper.SalesforceMapper.count", map);
        log.info("count sql: {}", sql);
        XxlJobLogger.log("count sql: {}", sql);
        QueryResult queryResult = connect.queryAll(sql);
        SObject record = queryResult.getRecords()[0];
        Integer num = (Integer) record.getField("num");
        log.info("count sf num: {}", num);
        XxlJobLogger.log("count sf num: {}", num);
        return num;
    }

    /**
     * Writes one page of records: each JSON key that matches a table column, ignoring case,
     * becomes a key/value pair. Records whose Id already exists locally are updated, others are
     * inserted only when insert is true. Returns how many of the page's Ids already existed
     * locally.
     */
    @Override
    public Integer saveOrUpdate(String api, List<String> fields, SObject[] records, JSONArray objects, boolean insert) throws Throwable {
        List<String> ids = Arrays.stream(records).map(SObject::getId).collect(Collectors.toList());
        DataObject one = dataObjectService.getById(api);
        // Existing Ids are looked up once for the whole page rather than per record.
        List<String> existsIds = customMapper.getIds(api, ids);
        for (int i = 0; i < objects.size(); i++) {
            JSONObject jsonObject = objects.getJSONObject(i);
            try {
                Set<String> keys = jsonObject.keySet();
                String id = jsonObject.getString(Const.ID);
                List<Map<String, Object>> maps = Lists.newArrayList();
                for (String key : keys) {
                    if (fields.stream().anyMatch(key::equalsIgnoreCase)) {
                        Map<String, Object> paramMap = Maps.newHashMap();
                        paramMap.put("key", key);
                        paramMap.put("value", jsonObject.get(key));
                        maps.add(paramMap);
                    }
                }
                // For objects with a blob field both file flags are reset to false on every write,
                // so changed records are picked up again by the file step.
                if (StringUtils.isNotBlank(one.getBlobField())) {
                    Map<String, Object> paramMap = Maps.newHashMap();
                    paramMap.put("key", "is_dump");
                    paramMap.put("value", false);
                    Map<String, Object> paramMap2 = Maps.newHashMap();
                    paramMap2.put("key", "is_upload");
                    paramMap2.put("value", false);
                    maps.add(paramMap);
                    maps.add(paramMap2);
                }
                if (existsIds.contains(id)) {
                    customMapper.updateById(api, maps, id);
                } else if (insert) {
                    customMapper.save(api, maps);
                }
                // The short sleep makes an interrupt surface between records.
                TimeUnit.MILLISECONDS.sleep(1);
            } catch (InterruptedException e) {
                throw e;
            } catch (Throwable throwable) {
                // Errors whose text mentions an interrupt are turned into InterruptedException so
                // callers rethrow them instead of retrying.
                if (throwable.toString().contains("interrupt")) {
                    log.error("may interrupt error:", throwable);
                    throw new InterruptedException();
                }
                // The failing record is attached as JSON so the error log shows the exact data.
                throwable.addSuppressed(new Exception("saveOrUpdate error data:" + JSON.toJSONString(jsonObject)));
                throw throwable;
            }
        }
        return existsIds.size();
    }


    /**
     * One lock for this singleton bean: checkApi runs for one object at a time, so a second caller
     * for the same object waits and then finds the table already in place.
     */
    private final ReentrantLock reentrantLock = new ReentrantLock();

    /**
     * Does nothing beyond opening a connection when the local table exists. Otherwise it describes
     * the object, builds the column, DataField and picklist lists, adds extra, blob, index and
     * fixed columns, creates the table and replaces the metadata rows. It then rebuilds the
     * DataBatch windows and saves the DataObject row.
     */
    @Override
    public void checkApi(String apiName, Boolean createBatch) throws Exception {
        reentrantLock.lock();
        log.info("check api:{}", apiName);
        try {
            boolean hasCreatedDate = false;
            PartnerConnection connection = salesforceConnect.createConnect();
            DataObject dataObject = dataObjectService.getById(apiName);
            Date now = new Date();
            String searchTable= customMapper.checkTable(apiName);
            if (StringUtils.isBlank(searchTable)) {
                log.info("api:{} doesn't exist create", apiName);
                List<Map<String, Object>> list = Lists.newArrayList();
                DescribeSObjectResult dsr = connection.describeSObject(apiName);
                String label = dsr.getLabel();
                List<DataField> fieldList = Lists.newArrayList();
                List<String> fields = Lists.newArrayList();
                String blobField = null;
                List<DataPicklist> dataPicklists = Lists.newArrayList();
                for (Field field : dsr.getFields()) {
                    // Fields in Const.TABLE_FILTERS get neither a column nor a DataField row.
                    if (!Const.TABLE_FILTERS.contains(field.getName())) {
                        if (Const.CREATED_DATE.equalsIgnoreCase(field.getName())) {
                            hasCreatedDate = true;
                        }
                        Map<String, Object> map = Maps.newHashMap();
                        String sfType = field.getType().toString();
                        // When an object has several base64 fields, the last one is kept as the
                        // blob field.
                        if ("base64".equalsIgnoreCase(sfType)) {
                            blobField = field.getName();
                        }
                        map.put("type", DataUtil.fieldTypeToMysql(field));
                        // Single quotes in labels get a backslash so the label can sit inside a
                        // quoted column comment: Owner's becomes Owner\'s.
                        map.put("comment", field.getLabel().replaceAll("'", "\\\\'"));
                        map.put("name", field.getName());
                        list.add(map);
                        DataField dataField = new DataField();
                        dataField.setApi(apiName);
                        dataField.setSfType(sfType);
                        dataField.setField(field.getName());
                        dataField.setName(field.getLabel());
                        dataField.setIsCreateable(field.getCreateable());
                        dataField.setIsNillable(field.getNillable());
                        dataField.setIsDefaultedOnCreate(field.getDefaultedOnCreate());
                        String join = null;
                        // Up to three reference targets are kept as a comma list; more than three
                        // store null. Picklists then override the value with data_picklist.
                        if (field.getReferenceTo().length <= 3) {
                            join = StringUtils.join(field.getReferenceTo(), ",");
                        } else {
                            log.warn("referenceTo too long set null, api:{}, field:{}, reference to:{}", apiName, field.getName(), StringUtils.join(field.getReferenceTo(), ","));
                        }
                        if ("picklist".equalsIgnoreCase(sfType)) {
                            join = "data_picklist";
                            PicklistEntry[] picklistValues = field.getPicklistValues();
                            if (ArrayUtils.isNotEmpty(picklistValues)) {
                                for (PicklistEntry picklistValue : picklistValues) {
                                    DataPicklist dataPicklist = new DataPicklist();
                                    dataPicklist.setApi(apiName);
                                    dataPicklist.setField(field.getName());
                                    dataPicklist.setLabel(picklistValue.getLabel());
                                    dataPicklist.setValue(picklistValue.getValue());
                                    dataPicklists.add(dataPicklist);
                                }
                            }
                        }
                        dataField.setReferenceTo(join);
                        fieldList.add(dataField);
                        fields.add(field.getName());
                    }
                }
                String extraField = "";
                if (dataObject != null && StringUtils.isNotBlank(dataObject.getExtraField())) {
                    extraField = dataObject.getExtraField();
                }
                // Any object with OwnerId also gets Owner.Type as an extra column.
                if (fields.stream().anyMatch(fieldName -> Const.OWNER_ID.equalsIgnoreCase(fieldName))) {
                    if (StringUtils.isNotBlank(extraField)) {
                        extraField = extraField + ",Owner.Type";
                    } else {
                        extraField = "Owner.Type";
                    }
                }
                if (StringUtils.isNotBlank(extraField)) {
                    // A set drops duplicate extras; dots become underscores, so Owner.Type becomes
                    // the varchar(255) column Owner_Type.
                    Set<String> extras = Arrays.stream(StringUtils.split(extraField.replaceAll(" ", ""), ",")).collect(Collectors.toSet());
                    for (String extra : extras) {
                        String fieldName = extra.replaceAll("\\.", "_");
                        DataField dataField = new DataField();
                        dataField.setApi(apiName);
                        dataField.setField(fieldName);
                        dataField.setName(extra);
                        fieldList.add(dataField);
                        fields.add(fieldName);
                        Map<String, Object> map = Maps.newHashMap();
                        map.put("type", "varchar(255)");
                        map.put("comment", extra);
                        map.put("name", fieldName);
                        list.add(map);
                    }
                }
                if (StringUtils.isNotBlank(blobField)) {
                    fileExtraFieldBuild(apiName, list, fieldList, fields);
                }
                List<Map<String,Object>> index = Lists.newArrayList();
                // Only indexes whose field is among this table's columns are created, named
                // IDX_<api>_<field>; the contains check is case-sensitive.
                for (String tableIndex : Const.TABLE_INDEX) {
                    if(!fields.contains(tableIndex)){
                        continue;
                    }
                    Map<String, Object> createDateMap = Maps.newHashMap();
                    createDateMap.put("field", tableIndex);
                    createDateMap.put("name", String.format("IDX_%s_%s", apiName, tableIndex));
                    index.add(createDateMap);
                }
                log.info("api {} not exist, create..", apiName);
                // new_id is a column only, with no DataField row; getDocumentLink reads and writes
                // it.
                Map<String, Object> map = Maps.newHashMap();
                map.put("type","varchar(255)");
                map.put("comment","新sfid");
                map.put("name","new_id");
                list.add(map);

                if("ContentDocumentLink".equals(apiName)){
                    Map<String, Object> linkedMap = Maps.newHashMap();
                    linkedMap.put("type","varchar(255)");
                    linkedMap.put("comment","关联对象");
                    linkedMap.put("name","LinkedEntity_Type");
                    list.add(linkedMap);
                }

                if("Attachment".equals(apiName) || "FeedComment".equals(apiName)|| "FeedItem".equals(apiName)){
                    Map<String, Object> linkedMap = Maps.newHashMap();
                    linkedMap.put("type","varchar(255)");
                    linkedMap.put("comment","关联对象");
                    linkedMap.put("name","Parent_Type");
                    list.add(linkedMap);
                    DataField dataField = new DataField();
                    dataField.setApi(apiName);
                    // Unlike the column Parent_Type, this DataField row keeps the dotted name
                    // Parent.Type.
                    dataField.setField("Parent.Type");
                    dataField.setName("关联对象");
                    fieldList.add(dataField);
                }

                customMapper.createTable(apiName, label, list, index);
                // Metadata rows are deleted and saved again, so they always mirror the table just
                // created.
                QueryWrapper<DataField> delfieldQw = new QueryWrapper<>();
                delfieldQw.eq("api", apiName);
                dataFieldService.remove(delfieldQw);
                dataFieldService.saveBatch(fieldList);
                QueryWrapper<DataPicklist> deldQw = new QueryWrapper<>();
                deldQw.eq("api", apiName);
                dataPicklistService.remove(deldQw);
                dataPicklistService.saveBatch(dataPicklists);
                Date startDate = DataUtil.DEFAULT_BEGIN_DATE;
                // Formatting to a date and parsing back drops the time of day, so windows end at
                // today's midnight.
                Date endCreateDate = DateUtils.parseDate(DateFormatUtils.format(now, "yyyy-MM-dd"), "yyyy-MM-dd");
                Date lastDay = null;
                QueryWrapper<DataBatch> delQw = new QueryWrapper<>();
                delQw.eq("name", apiName);
                // Old windows are removed even when createBatch is false.
                dataBatchService.remove(delQw);
                // A filter entry only excludes a name when found after its first character
                // (indexOf > 0). With a filter History, AccountHistory matches at position 7 and
                // gets no windows.
                if (createBatch && Const.BATCH_FILTERS.stream().noneMatch(t -> apiName.indexOf(t) > 0)) {
                    DataBatch one = new DataBatch();
                    one.setFirstDbNum(0);
                    one.setFirstSfNum(0);
                    one.setDbNum(0);
                    one.setSfNum(0);
                    one.setName(apiName);
                    one.setLabel(label);
                    if (hasCreatedDate) {
                        List<Map<String, Object>> batchList = customMapper.list("code,value","system_config","code ='BATCH_TYPE'");
                        // The first BATCH_TYPE row from system_config decides the window length.
                        String batchType = batchList.get(0).get("value").toString();
                        // Windows are laid end to end, each starting at the previous end, until
                        // one ends on or after today's midnight; the do-while always saves at
                        // least one window.
                        do {

                            lastDay = getLastDay(batchType,endCreateDate,startDate);
                            DataBatch dataBatch = one.clone();
                            dataBatch.setSyncStartDate(startDate);
                            dataBatch.setSyncEndDate(lastDay);
                            dataBatchService.save(dataBatch);
                            startDate = lastDay;
                        } while (lastDay.compareTo(endCreateDate) < 0);
                    } else {
                        // Without CreatedDate a single row without dates stands for the whole
                        // object.
                        dataBatchService.save(one);
                    }
                }
                DataObject update = new DataObject();
                update.setLabel(label);
                update.setName(apiName);
                // The increment path starts from today's midnight for newly created tables.
                update.setLastUpdateDate(endCreateDate);
                update.setBlobField(blobField);
                dataObjectService.saveOrUpdate(update);
            }
        } finally {
            reentrantLock.unlock();
        }

    }

    /**
     * Runs checkApi with batch creation, one object at a time, for every DataObject row when no
     * api is given, or for the listed names.
     */
    @Override
    public ReturnT<String> createApi(SalesforceParam param) throws Exception {
        List<String> apis;
        if (StringUtils.isBlank(param.getApi())) {
            apis = dataObjectService.list().stream().map(DataObject::getName).collect(Collectors.toList());
        } else {
            apis = DataUtil.toIdList(param.getApi());
        }
        log.info("打印所有待同步表："+apis.toString());
        for (String api : apis) {
            checkApi(api, true);
        }
        return ReturnT.SUCCESS;
    }

    /**
     * Lists every object the source org describes and saves one DataObject row per object with its
     * name and label.
     */
    @Override
    public ReturnT<String> getAllApi() throws Exception {
        PartnerConnection partnerConnection = salesforceConnect.createConnect();
        DescribeGlobalResult result = partnerConnection.describeGlobal();
        DescribeGlobalSObjectResult[] sobjects = result.getSobjects();
        List<DataObject> dataObjects = new ArrayList<>();
        // 遍历所有Sobject
        for (DescribeGlobalSObjectResult sobject : sobjects) {
            DataObject dataObject = new DataObject();
            dataObject.setName(sobject.getName());
            dataObject.setLabel(sobject.getLabel());
            dataObjects.add(dataObject);
        }
        dataObjectService.saveBatch(dataObjects);
        return ReturnT.SUCCESS;
    }

    /**
     * Reads the stored DataField rows, not Salesforce, so an object counts as having CreatedDate
     * only when checkApi stored that field.
     */
    private Boolean hasCreatedDate(String api) {
        QueryWrapper<DataField> qw = new QueryWrapper<>();
        qw.eq("api", api).eq("field", Const.CREATED_DATE).last("limit 1");
        DataField one = dataFieldService.getOne(qw);
        return one != null;
    }

    /**
     * Adds the url column (text) and the is_dump and is_upload flag columns (tinyint, default 0)
     * to the three lists checkApi passes in.
     */
    private static void fileExtraFieldBuild(String apiName, List<Map<String, Object>> list, List<DataField> fieldList, List<String> fields) {
        DataField dataField = new DataField();
        dataField.setApi(apiName);
        dataField.setField("url");
        dataField.setName("文件路径");
        fieldList.add(dataField);
        fields.add("url");
        Map<String, Object> map = Maps.newHashMap();
        map.put("type", "text");
        map.put("comment", "文件路径");
        map.put("name", "url");
        list.add(map);

        DataField dataField1 = new DataField();
        dataField1.setApi(apiName);
        dataField1.setField("is_dump");
        dataField1.setName("是否存储");
        fieldList.add(dataField1);
        fields.add("is_dump");
        Map<String, Object> map1 = Maps.newHashMap();
        map1.put("type", "tinyint(1) DEFAULT 0");
        map1.put("comment", "是否存储");
        map1.put("name", "is_dump");
        list.add(map1);

        DataField dataField2 = new DataField();
        dataField2.setApi(apiName);
        dataField2.setField("is_upload");
        dataField2.setName("是否上传");
        fieldList.add(dataField2);
        fields.add("is_upload");
        Map<String, Object> map2 = Maps.newHashMap();
        map2.put("type", "tinyint(1) DEFAULT 0");
        map2.put("comment", "是否上传");
        map2.put("name", "is_upload");
        list.add(map2);
    }

    /**
     * 将未迁移的V模式ContentDocumentLink在目标org中创建，并回写新id
     */
    @Override
    public ReturnT<String> getDocumentLink(String paramStr) throws Exception {
        String api = "ContentDocumentLink";
        PartnerConnection connection = salesforceTargetConnect.createConnect();
        // Links are copied only once some ContentDocument rows already have a new id in the target
        // org.
        List<Map<String, Object>> list = customMapper.list("Id", "ContentDocument", "new_id is not null");
        try {
            if (list != null && list.size() > 0) {
                // 筛选出V模式，且未迁移数据
                Integer count = customMapper.countBySQL(api, "where ShareType = 'V' and new_id = '0'");
                //分页编号 0 200 ...
                int page = count % 200 == 0 ? count / 200 : count / 200 + 1;
                // rows of earlier pages that are still at new_id '0' (skipped or refused)
                int skipped = 0;
                // Page count is the ceiling of count / 200: 450 rows give 3 pages.
                for (int i = 0; i < page; i++) {
                    // Every page takes the next 200 rows that are still at new_id '0', after the
                    // ones earlier pages left there. Rows created in the target org get a real
                    // new_id below, so they leave the selection.
                    List<Map<String, Object>> linkList = customMapper.list("Id,LinkedEntityId,ContentDocumentId,LinkedEntity_Type,ShareType,Visibility", api, "ShareType = 'V' and new_id = '0' order by Id asc limit " + skipped + ",200");
                    // skipped grows by each page's size and drops by one for each created link.
                    // Example: a page of 200 with 150 created leaves skipped at 50, so the next
                    // page starts at offset 50 in what is still at '0'.
                    skipped += linkList.size();
                    // Arrays are sized to the page but filled only for links that are sent; copyOf
                    // trims them to index entries.
                    SObject[] links = new SObject[linkList.size()];
                    String[] ids = new String[linkList.size()];
                    int index = 0;
                    for (Map<String, Object> map : linkList) {
                        String linkedEntityId = (String) map.get("LinkedEntityId");
                        String id = (String) map.get("Id");
                        String contentDocumentId = (String) map.get("ContentDocumentId");
                        String linkedEntityType = (String) map.get("LinkedEntity_Type");
                        String shareType = (String) map.get("ShareType");
                        String visibility = (String) map.get("Visibility");
                        /**
                         * 验证关联对象在对方org是否迁移
                         */
                        QueryWrapper<DataObject> qw = new QueryWrapper<>();
                        qw.eq("name", linkedEntityType);
                        List<DataObject> objects = dataObjectService.list(qw);
                        // A link is sent only when its linked object type is a configured object.
                        // Its new document id and its new linked id are read from the local
                        // tables; a link whose document or record has no new id yet is skipped.
                        if (objects.size() > 0) {
                            Map<String, Object> dMap = customMapper.getById("new_id", "ContentDocument", contentDocumentId);
                            Map<String, Object> lMap = customMapper.getById("new_id", linkedEntityType, linkedEntityId);
                            if (dMap == null || dMap.get("new_id") == null || lMap == null || lMap.get("new_id") == null) {
                                continue;
                            }
                            SObject link = new SObject();
                            link.setType(api);
                            link.setField("ContentDocumentId", dMap.get("new_id").toString());
                            link.setField("LinkedEntityId", lMap.get("new_id").toString());
                            link.setField("ShareType", shareType);
                            link.setField("Visibility", visibility);
                            // ids and links share the same index, so saveResults[j] writes back
                            // to the local row ids[j].
                            ids[index] = id;
                            links[index] = link;
                            index++;
                        }
                    }
                    try {
                        // The partner create call takes at most 200 records, which is why pages
                        // are 200 rows.
                        SaveResult[] saveResults = connection.create(Arrays.copyOf(links, index));
                        for (int j = 0; j < saveResults.length; j++) {
                            // A refused link is emailed and keeps new_id '0', so it stays among
                            // the rows later pages step past.
                            if (!saveResults[j].getSuccess()) {
                                String format = String.format("数据导入 error, api name: %s, \nparam: %s, \ncause:\n%s", api, JSON.toJSONString(DataDumpParam.getFilter()), com.alibaba.fastjson.JSON.toJSONString(saveResults[j]));
                                EmailUtil.send("DataDump ContentDocumentLink ERROR", format);
                            } else {
                                List<Map<String, Object>> dList = new ArrayList<>();
                                Map<String, Object> linkMap = new HashMap<>();
                                linkMap.put("key", "new_id");
                                linkMap.put("value", saveResults[j].getId());
                                dList.add(linkMap);
                                // 修改新sf id
                                customMapper.updateById("ContentDocumentLink", dList, ids[j]);
                                skipped--;
                            }
                        }
                    } catch (Exception e) {
                        // Links written back before the failure keep their new ids; the wrapped
                        // error reaches the outer catch, which returns FAIL.
                        log.error("getDocumentLink error api:{}, data:{}", api, JSON.toJSONString(links), e);
                        EmailUtil.send("-------测试-----------", JSON.toJSONString(links));
                        throw new RuntimeException(e);
                    }
                }
            }
            // Any exception ends in FAIL.
            return ReturnT.SUCCESS;
        } catch (Exception e) {
            log.error("getDocumentLink error api:{}, data:{}", api, JSON.toJSONString(list), e);
            return ReturnT.FAIL;
        }
    }

    /**
     * @Description: 查询sf,contentVersion的contentDocumentId
     * @Param: [contentVersionId] sf,contentVersion的id
     * @Return: java.lang.String ContentDocumentId
     */
    @Override
    public String getDocumentId(PartnerConnection partnerConnection, String contentVersionId) throws Exception{
        // 从salesforce加载数据
        String escapedId = StringUtils.replaceEach(contentVersionId, new String[]{"\\", "'"}, new String[]{"\\\\", "\\'"});
        // Backslashes and single quotes in the id are escaped before it is placed inside quotes,
        // so O'x is sent as O\'x. queryAll also matches deleted versions.
        QueryResult queryResult = partnerConnection.queryAll("SELECT Id, ContentDocumentId, IsDeleted FROM ContentVersion where Id = '" + escapedId + "'");
        DescribeSObjectResult dsr = partnerConnection.describeSObject(Const.CONTENT_VERSION);
        Field[] dsrFields = dsr.getFields();
        SObject[] records = queryResult.getRecords();
        // Returns the first record's ContentDocumentId, or null when no version matches.
        JSONArray objects = DataUtil.toJsonArray(records, dsrFields);
        if(objects!=null && objects.size()>0){
            JSONObject jsonObject = objects.getJSONObject(0);
            return jsonObject.getString("ContentDocumentId");
        }
        return null;
    }

    /**
     * 删除关联对象在本地无表的FeedItem、FeedComment数据
     */
    @Override
    public ReturnT<String> getChatter(SalesforceParam param) throws Exception{
        // Groups local FeedItem rows by parent type, and for each type that has no local table,
        // deletes FeedItem and FeedComment rows of that type. The method returns null.
        List<Map<String, Object>> feedList = customMapper.list("Parent_Type", "FeedItem", "1=1 GROUP BY Parent_Type");
        for(Map<String,Object> map : feedList){
            String parentType = map.get("Parent_Type").toString();
            List<String> types = new ArrayList<>();
            String searchTable= customMapper.checkTable(parentType);
            if(StringUtils.isBlank(searchTable)){
                types.add(parentType);
            }
            if(types.size() > 0){
                customMapper.delete("FeedItem", types);
                customMapper.delete("FeedComment", types);
            }
        }
        return null;
    }

    /**
     * 计算时间跨度
     */
    public Date getLastDay(String batchType,Date endDate, Date startDate) {
        // Picks the DataUtil helper that gives a window's end for the configured batch type; any
        // other type returns endDate, so checkApi then makes a single window.
        switch(batchType){
            case SystemConfigCode.BATCH_TYPE_WEEK :
                return DataUtil.getWeekLastDay(endDate,startDate);
            case SystemConfigCode.BATCH_TYPE_MONTH :
                return DataUtil.getMonthLastDay(endDate,startDate);
            case SystemConfigCode.BATCH_TYPE_YEAR :
                return DataUtil.getYearLastDay(endDate,startDate);
            default :
                return endDate;
        }
    }
}
