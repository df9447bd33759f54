/*
 * Pushes rows stored in a local database into a Salesforce org through the Partner SOAP API, in
 * two phases. The create phase sends records and saves each returned id in the row's new_id
 * column. The update phase then updates those records by new_id with converted column values. Each
 * phase has a manual path for the object names given in the parameter and an automatic path that
 * takes objects with data_work = 1 and data_lock = 0 in data_index order. Both paths turn each
 * object's data_batch rows into cloned parameters, one per date window, submit them to the
 * executor and wait on the collected futures. The per-window workers page through matching rows
 * 200 at a time and write counts back to the batch and batch-history rows.
 */
package com.zalrelix.datadump.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.zalrelix.datadump.config.SalesforceExecutor;
import com.zalrelix.datadump.config.SalesforceTargetConnect;
import com.zalrelix.datadump.entity.DataBatch;
import com.zalrelix.datadump.entity.DataBatchHistory;
import com.zalrelix.datadump.entity.DataField;
import com.zalrelix.datadump.entity.DataObject;
import com.zalrelix.datadump.global.Const;
import com.zalrelix.datadump.global.TypeCode;
import com.zalrelix.datadump.mapper.CustomMapper;
import com.zalrelix.datadump.param.DataDumpParam;
import com.zalrelix.datadump.param.SalesforceParam;
import com.zalrelix.datadump.service.CommonService;
import com.zalrelix.datadump.service.DataBatchHistoryService;
import com.zalrelix.datadump.service.DataBatchService;
import com.zalrelix.datadump.service.DataFieldService;
import com.zalrelix.datadump.service.DataImportService;
import com.zalrelix.datadump.service.DataObjectService;
import com.zalrelix.datadump.util.DataUtil;
import com.zalrelix.datadump.util.EmailUtil;
import com.google.common.collect.Lists;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.sobject.SObject;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.log.XxlJobLogger;
import com.xxl.job.core.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no mutable fields besides injected collaborators; each entry call builds its own futures
 * list and connection, so concurrent job runs meet only in the data_object flags, the executor and
 * the tables.
 */
@Service
public class DataImportServiceImpl implements DataImportService {
    private static final Logger log = LoggerFactory.getLogger(DataImportServiceImpl.class);
    /**
     * createConnect is called once per entry call, and the one PartnerConnection it returns is
     * handed to every window task of that call.
     */
    @Autowired
    private SalesforceTargetConnect salesforceTargetConnect;

    /**
     * Each call site passes the batch number and 1 on manual paths or 0 on automatic ones, then
     * blocks in waitForFutures; remove gets the collected futures when an entry method fails.
     */
    @Autowired
    private SalesforceExecutor salesforceExecutor;

    @Autowired
    private DataObjectService dataObjectService;

    @Autowired
    private DataBatchService dataBatchService;

    @Autowired
    private DataFieldService dataFieldService;

    /**
     * Takes the object name as a table name and SQL fragments built here as strings, so the column
     * names in those fragments must match the local table layout.
     */
    @Autowired
    private CustomMapper customMapper;

    @Autowired
    private DataBatchHistoryService dataBatchHistoryService;

    @Autowired
    private CommonService commonService;

    /**
     * Picks the path by whether api is blank; a non-null result from the manual path is a lock
     * refusal and is returned as is. The futures list is created here and filled by the called
     * path, so on any exception the futures gathered so far are passed to remove before the
     * exception is rethrown.
     */
    @Override
    public ReturnT<String> immigration(SalesforceParam param) throws Exception {
        List<Future<?>> futures = Lists.newArrayList();
        try {
            // 判断是手动同步还是自动同步
            if (StringUtils.isNotBlank(param.getApi())) {
                // 手动
                ReturnT<String> result = manualImmigration(param, futures);
                if (result != null) return result;
            } else {
                // 自动
                autoImmigration(param, futures);
            }
            return ReturnT.SUCCESS;
        } catch (Exception exception) {
            salesforceExecutor.remove(futures.toArray(new Future[0]));
            log.error("immigration error", exception);
            throw exception;
        }
    }

    /**
     * Works through the names from DataUtil.toIdList one at a time. Every data_batch row of a name
     * becomes a cloned parameter numbered from 1, and each runs manualCreatedNewId on the
     * executor. The method waits for them before the next name starts.
     */
    @Override
    public ReturnT<String> manualImmigration(SalesforceParam param, List<Future<?>> futures) throws Exception {
        List<String> apis = DataUtil.toIdList(param.getApi());
        String join = StringUtils.join(apis, ",");
        log.info("immigration apis: {}", join);
        XxlJobLogger.log("immigration apis: {}", join);
        // sleep(1) throws InterruptedException when the thread has been interrupted, so a stopped
        // job ends here before any lock is read or written.
        TimeUnit.MILLISECONDS.sleep(1);
        // A run is full when ids is null or empty. Only full runs check the lock first, set it, and
        // release it in the finally block.
        boolean isFull = CollectionUtils.isEmpty(param.getIds());
        if (isFull) {
            // 全量, 校验当前同步的任务是否已经锁定
            QueryWrapper<DataObject> qw = new QueryWrapper<>();
            // The check covers all names at once, before any is locked, so a single locked name
            // refuses the whole call and nothing is changed.
            qw.eq("data_lock", 1).in("name", apis);
            List<DataObject> list = dataObjectService.list(qw);
            if (CollectionUtils.isNotEmpty(list)) {
                String apiNames = list.stream().map(DataObject::getName).collect(Collectors.joining());
                return new ReturnT<>(ReturnT.FAIL_CODE, "api:" + apiNames + " is locked");
            }
        }
        PartnerConnection partnerConnection = salesforceTargetConnect.createConnect();
        for (String api : apis) {
            // update collects what is written to this name's data_object row; name and updateById
            // are only used in full runs, so a run with ids never writes data_object.
            DataObject update = new DataObject();
            TimeUnit.MILLISECONDS.sleep(1);
            try {
                List<SalesforceParam> salesforceParams = Lists.newArrayList();
                // 手动单元
                if (isFull) {
                    update.setName(api);
                    // Locked per name inside the loop, so names later in the list stay unlocked
                    // until their turn comes.
                    update.setDataLock(1);  // 锁定
                    dataObjectService.updateById(update);
                }

                QueryWrapper<DataBatch> dbQw = new QueryWrapper<>();
                dbQw.eq("name", api);
                List<DataBatch> list = dataBatchService.list(dbQw);

                // Numbers the windows 1, 2, 3 in the order data_batch returns them; example: three
                // batch rows give batches 1, 2 and 3, and each number goes both into the clone and
                // to the executor.
                AtomicInteger batch = new AtomicInteger(1);
                if (CollectionUtils.isNotEmpty(list)) {
                    // Each window gets its own clone, into which the object name, the window dates
                    // and the batch number are written.
                    salesforceParams = list.stream().map(t -> {
                        SalesforceParam salesforceParam = param.clone();
                        salesforceParam.setApi(t.getName());
                        salesforceParam.setBeginCreateDate(t.getSyncStartDate());
                        salesforceParam.setEndCreateDate(t.getSyncEndDate());
                        salesforceParam.setBatch(batch.getAndIncrement());
                        return salesforceParam;
                    }).collect(Collectors.toList());
                }

                for (SalesforceParam salesforceParam : salesforceParams) {
                    Future<?> future = salesforceExecutor.execute(() -> {
                        try {
                            manualCreatedNewId(salesforceParam, partnerConnection);
                        } catch (Throwable throwable) {
                            log.error("salesforceExecutor error", throwable);
                            throw new RuntimeException(throwable);
                        }
                    }, salesforceParam.getBatch(), 1);
                    futures.add(future);
                }

                // futures holds the futures of every name processed so far in this call, so this
                // wait also covers earlier names; it returns before this name's lock is released.
                salesforceExecutor.waitForFutures(futures.toArray(new Future[0]));
                // data_work 0 reaches the database only through the finally block, so only full
                // runs persist it, and only after every window ended without an exception.
                update.setDataWork(0);
            } catch (InterruptedException e) {
                throw e;
            } catch (Throwable e) {
                log.error("manualImmigration error", e);
                throw new RuntimeException(e);
            } finally {
                // Runs on success and failure alike, so a failed full run leaves the name unlocked
                // and, with data_work never set, still marked for work.
                if (isFull) {
                    // 全量释放
                    update.setName(api);
                    update.setDataLock(0);
                    dataObjectService.updateById(update);
                }
            }
        }
        // null tells immigration that every name was processed; it then answers success.
        return null;
    }

    /**
     * Repeats rounds of at most 10 objects with data_work = 1 and data_lock = 0, lowest data_index
     * first, until the query comes back empty. Each processed object leaves that set when
     * data_work is written as 0. An object put off for a missing reference keeps data_work = 1;
     * the run ends when a round holds only objects put off since the last one that went through.
     * A failure throws out of the loop instead.
     */
    @Override
    public void autoImmigration(SalesforceParam param, List<Future<?>> futures) throws Exception {
        //  自动单元
        QueryWrapper<DataObject> qw = new QueryWrapper<>();
        // Each round takes the ten lowest data_index rows; objects locked by a manual run are left
        // out, and an object whose data_index is raised during a round sorts later in the next
        // query.
        qw.eq("data_work", 1).eq("data_lock", 0).orderByAsc("data_index").last(" limit 10");

        PartnerConnection partnerConnection = salesforceTargetConnect.createConnect();
        // Example: round [A, B]; A is put off, giving {A}, and then B completes and clears the
        // set. Round [A]: A is put off again, giving {A}. The next round [A] matches every name in
        // the set, so the method returns.
        Set<String> putOff = new HashSet<>();

        while (true) {
            List<DataObject> dataObjects = dataObjectService.list(qw);
            if (CollectionUtils.isEmpty(dataObjects)) return;
            if (dataObjects.stream().allMatch(t -> putOff.contains(t.getName()))) return;
            for (DataObject dataObject : dataObjects) {
                DataObject update = new DataObject();
                // One flag per object, shared by all its window tasks; AtomicBoolean because those
                // tasks set it from executor threads.
                AtomicBoolean missingReference = new AtomicBoolean(false);
                TimeUnit.MILLISECONDS.sleep(1);
                try{
                    String api = dataObject.getName();
                    update.setName(dataObject.getName());
                    // Locked before its batches are read, so a manual full run on this name is
                    // refused while the object is being processed.
                    update.setDataLock(1);  // 锁定
                    dataObjectService.updateById(update);

                    List<SalesforceParam> salesforceParams = Lists.newArrayList();

                    QueryWrapper<DataBatch> dbQw = new QueryWrapper<>();
                    dbQw.eq("name", api);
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
                    }

                    for (SalesforceParam salesforceParam : salesforceParams) {
                        Future<?> future = salesforceExecutor.execute(() -> {
                            try {
                                // false from autoCreatedNewId means that window stopped at a
                                // reference with no new_id; the other windows of the same object
                                // still run.
                                if (!autoCreatedNewId(salesforceParam, partnerConnection)) {
                                    missingReference.set(true);
                                }
                            } catch (Throwable throwable) {
                                log.error("salesforceExecutor error", throwable);
                                throw new RuntimeException(throwable);
                            }
                        }, salesforceParam.getBatch(), 0);
                        futures.add(future);
                    }

                    // Waits on all futures gathered in this round, including those of objects
                    // processed before this one.
                    salesforceExecutor.waitForFutures(futures.toArray(new Future[0]));
                    // Written by the finally block below. A failed pass releases the lock but
                    // leaves data_work as it was, and so does a pass put off for a reference.
                    if (missingReference.get()) {
                        // The object keeps data_work = 1 and comes back in a later round, ordered
                        // by the data_index that autoCreatedNewId wrote.
                        putOff.add(api);
                    } else {
                        update.setDataWork(0);
                        // A completed object empties the set, so objects put off earlier get
                        // another try in later rounds.
                        putOff.clear();
                    }
                }  catch (InterruptedException e) {
                    throw e;
                } catch (Throwable e) {
                    // Unlike the manual path, the failure is wrapped without logging here; the
                    // finally block still clears the lock before the exception leaves the while
                    // loop.
                    throw new RuntimeException(e);
                }finally {
                    if (dataObject != null) {
                        // 全量释放
                        update.setDataLock(0);
                        dataObjectService.updateById(update);
                    }
                }

            }
            // Every future was already awaited after its own object; clearing keeps the next round
            // from waiting on finished ones again.
            salesforceExecutor.waitForFutures(futures.toArray(new Future[0]));
            futures.clear();
        }
    }


    /**
     * 向salesforce创建数据，并更新new_id
     *
     * @param param
     * @param partnerConnection
     * @throws Exception
     */
    private void manualCreatedNewId(SalesforceParam param, PartnerConnection partnerConnection) throws Exception {
        // Creates target records for one window: it counts local rows with null new_id and
        // CreatedDate in [begin, end), sends them to create 200 per page, and writes each returned
        // id into new_id of the row with the matching Id. It then counts target records for the
        // window and stores that number on the batch and history rows.
        String api = param.getApi();

        // 根据api查询字段
        QueryWrapper<DataField> dbQw = new QueryWrapper<>();
        // Field metadata decides what is sent; an object with no data_field rows sends records
        // that hold only the type and any Task or Event subtype fields.
        dbQw.eq("api", api);
        List<DataField> list = dataFieldService.list(dbQw);

        TimeUnit.MILLISECONDS.sleep(1);

        Date beginDate = param.getBeginCreateDate();
        Date endDate = param.getEndCreateDate();
        // The dates become text compared in SQL, so the window is begin inclusive and end
        // exclusive, to the second.
        String beginDateStr = DateUtil.format(beginDate, "yyyy-MM-dd HH:mm:ss");
        String endDateStr = DateUtil.format(endDate, "yyyy-MM-dd HH:mm:ss");

        // 根据api查询数据
        Integer count = customMapper.countBySQL(api, "where new_id is null and CreatedDate >= '" + beginDateStr + "' and CreatedDate < '" + endDateStr + "'");
        // With no row to create, the method returns before any counter update, so sf_add_num and
        // target_sf_num keep their old values for this window.
        if (count == 0) {
            log.error("无数据同步 api:{}", api);
            return;
        }
        // Ceiling of count / 200; example: 450 rows give 450 % 200 = 50, so 450 / 200 + 1 = 3
        // pages of 200, 200 and 50.
        int page = count % 200 == 0 ? count / 200 : count / 200 + 1;

        DataObject update = new DataObject();
        update.setName(api);

        int i = 0;
        // Rows the target refused keep new_id null and come first in Id order; each page starts
        // after them.
        int refused = 0;
        while (i < page) {
            // 分页查询数据
            List<Map<String, Object>> data = customMapper
                    .list("*", api
                            , "new_id is null  and CreatedDate >= '" + beginDateStr + "' and CreatedDate < '" + endDateStr + "' order by Id asc limit " + refused + ",200");

            // A page can hold fewer rows than planned, for example when new_id was written
            // elsewhere in between; the arrays follow the real size.
            int size = data.size();
            SObject[] sObjects = new SObject[size];
            String[] ids = new String[size];
            for (int j = 1; j <= size; j++) {
                SObject sObject = new SObject();
                sObject.setType(api);
                for (DataField dataField : list) {
                    // Owner and Id columns are never sent on create.
                    if (Const.OWNER_ID.equals(dataField.getField())
                            || "Owner_Type".equals(dataField.getField())
                            || Const.ID.equals(dataField.getField())) {
                        continue;
                    }
                    // Only createable fields the metadata marks as neither nillable nor defaulted
                    // on create are filled.
                    if (!dataField.getIsCreateable()
                            || dataField.getIsNillable()
                            || dataField.getIsDefaultedOnCreate()) {
                        continue;
                    }
                    // 如果是references
                    if ("reference".equals(dataField.getSfType())) {
                        log.info("----------" + dataField.getField() + " ------------" + dataField.getSfType());
                        // 查询new_id
                        String reference = dataField.getReferenceTo();
                        if (reference == null) {
                            // With no referenceTo on the field, the row's Parent_Type column names
                            // the referenced table.
                            reference = data.get(j - 1).get("Parent_Type").toString();
                        }
                        // Takes the new_id of any one created row of the referenced table, not of
                        // the row the source record pointed to, so every record of the page gets
                        // that same id.
                        List<Map<String, Object>> referenceMap = customMapper
                                .list("new_id", reference
                                        , "new_id is not null limit 1");
                        if (referenceMap.isEmpty()) {
                            // 无依赖数据, 将当前对象排到最后
                            QueryWrapper<DataObject> maxIndex = new QueryWrapper<>();
                            maxIndex.select("IFNULL(max(data_index),0) as data_index");
                            maxIndex.ne("name", api);
                            Map<String, Object> map = dataObjectService.getMap(maxIndex);
                            // Example: other objects at data_index 0 to 7 give 8; with no other
                            // object, IFNULL yields 0 and the result is 1. The window then ends
                            // without sending this page or writing counters, and pages already
                            // sent stay created.
                            update.setDataIndex(Integer.parseInt(map.get("data_index").toString()) + 1);
                            dataObjectService.updateById(update);
                            return;
                        }
                        sObject.setField(dataField.getField(), referenceMap.get(0).get("new_id"));
                    } else if ("picklist".equals(dataField.getSfType())) {
                        // Requires a data_picklist row for this object and field; the first row's
                        // value is sent for every record.
                        List<Map<String, Object>> pickList = customMapper
                                .list("value", "data_picklist"
                                        , "api = '" + api + "' and field = '" + dataField.getField() + "' limit 1");
                        sObject.setField(dataField.getField(), pickList.get(0).get("value"));
                    } else {
                        // Other required fields get a value from DataUtil.fieldTypeToSf, which is
                        // given the field metadata and no row data; manualUpdateSfData later sends
                        // the row's own values by new_id.
                        sObject.setField(dataField.getField(), DataUtil.fieldTypeToSf(dataField));
                    }
                }

                // Task and Event subtype columns are copied from the row on top of the
                // metadata-derived fields; the Event values go through String.valueOf, so a null
                // column is sent as the text "null".
                if (api.equals("Task")) {
                    sObject.setField("TaskSubtype", data.get(j - 1).get("TaskSubtype"));
                }

                if (api.equals("Event")) {
                    sObject.setField("EventSubtype", String.valueOf(data.get(j - 1).get("EventSubtype")));
                    sObject.setField("IsRecurrence", String.valueOf(data.get(j - 1).get("IsRecurrence")));
                }

                // ids[k] keeps the local Id of sObjects[k], so the loop below pairs the k-th
                // SaveResult with its row by position.
                ids[j - 1] = data.get(j - 1).get("Id").toString();
                sObjects[j - 1] = sObject;
                if (i * 200 + j == count) {
                    break;
                }
            }

            try {
                // 批量创建数据 partnerConnection
                log.info("打印sf对象数据------" + JSONArray.toJSONString(sObjects[0]));
                SaveResult[] saveResults = partnerConnection.create(sObjects);
                log.info("sf return saveResults------" + JSONArray.toJSONString(saveResults));

                // 获取new_id  根据Id更新new_id
                int index = 0;
                for (SaveResult saveResult : saveResults) {
                    if (saveResult.getSuccess()) {
                        List<Map<String, Object>> maps = new ArrayList<>();
                        Map<String, Object> m = new HashMap<>();
                        m.put("key", "new_id");
                        m.put("value", saveResult.getId());
                        maps.add(m);
                        // Writing new_id takes the row out of the new_id-is-null filter, so later
                        // page queries no longer see it.
                        customMapper.updateById(api, maps, ids[index]);
                    } else {
                        // A failed record keeps new_id null, so it matches the filter again on a
                        // later run; later pages of this run skip it.
                        log.error("-------------saveResults: {}", JSON.toJSONString(saveResult));
                        refused++;
                    }
                    index++;
                }
                TimeUnit.MILLISECONDS.sleep(1);

                // i counts pages sent, not rows; the loop runs page times even when refused rows
                // shift the offset.
                i++;
            } catch (Exception e) {
                log.error("manualCreatedNewId error api:{}", api, e);
                throw e;
            }
        }

        // 获取sf数据数量
        SalesforceParam countParam = new SalesforceParam();
        countParam.setApi(api);
        countParam.setBeginCreateDate(beginDate);
        // Example: an end of 00:00:00 becomes 23:59:59 of the day before, keeping the count inside
        // [begin, end) at one-second resolution.
        countParam.setEndCreateDate(DateUtils.addSeconds(endDate, -1));

        // When hasDeleted answers true, the count is asked with isDeleted false; otherwise
        // isDeleted stays null.
        if (dataFieldService.hasDeleted(countParam.getApi())) {
            countParam.setIsDeleted(false);
        } else {
            countParam.setIsDeleted(null);
        }
        Integer sfNum = commonService.countSfNum(partnerConnection, countParam);

        // 更新batch_history
        UpdateWrapper<DataBatchHistory> updateQw = new UpdateWrapper<>();
        // History rows are matched by the end minus one second and batch rows by the end itself,
        // so both date pairs must be stored that way for the updates to reach any row.
        updateQw.eq("name", api).eq("sync_start_date", beginDate).eq("sync_end_date", DateUtils.addSeconds(endDate, -1))
                .set("target_sf_num", sfNum);

        dataBatchHistoryService.update(updateQw);

        // 更新batch
        UpdateWrapper<DataBatch> updateQw2 = new UpdateWrapper<>();
        updateQw2.eq("name", api).eq("sync_start_date", beginDate).eq("sync_end_date", endDate)
                .set("sf_add_num", sfNum);
        dataBatchService.update(updateQw2);
    }


    /**
     * 向salesforce创建数据，并更新new_id
     *
     * @param param
     * @param partnerConnection
     * @return false when the object was put off for a missing reference
     * @throws Exception
     */
    private boolean autoCreatedNewId(SalesforceParam param, PartnerConnection partnerConnection) throws Exception {
        // 查询需要同步的api
        String api = param.getApi();
        // 根据api查询字段
        QueryWrapper<DataField> dbQw = new QueryWrapper<>();
        // Follows the same flow as manualCreatedNewId, with three differences. Share tables select
        // Manual rows by LastModifiedDate. Nillable and defaulted fields are not skipped. Only
        // reference and picklist fields get a value, taken from the row. Answers true when the
        // window finished or had no rows.
        dbQw.eq("api", api);
        List<DataField> list = dataFieldService.list(dbQw);

        TimeUnit.MILLISECONDS.sleep(1);

        Date beginDate = param.getBeginCreateDate();
        Date endDate = param.getEndCreateDate();
        String beginDateStr = DateUtil.format(beginDate, "yyyy-MM-dd HH:mm:ss");
        String endDateStr = DateUtil.format(endDate, "yyyy-MM-dd HH:mm:ss");

        // 如果是所有分享表 ，根据最后修改时间同步
        // 但只有Manual才是我们需要同步的共享
        Integer count = 0;
        // Any object whose name contains Share takes this branch and counts only rows with
        // RowCause Manual modified inside the window.
        if (api.contains("Share")) {
            count = customMapper.countBySQL(api, "where RowCause = 'Manual' and new_id is null and LastModifiedDate >= '" + beginDateStr + "' and LastModifiedDate < '" + endDateStr + "'");
        } else {
            count = customMapper.countBySQL(api, "where new_id is null and CreatedDate >= '" + beginDateStr + "' and CreatedDate < '" + endDateStr + "'");
        }

        if (count == 0) {
            log.error("无数据同步 api:{}", api);
            // true means nothing is pending for this window, so autoImmigration can treat it as
            // done.
            return true;
        }

        int page = count % 200 == 0 ? count / 200 : count / 200 + 1;


        DataObject update = new DataObject();
        update.setName(api);

        int i = 0;
        // As in manual mode, each page starts after the rows the target refused.
        int refused = 0;
        while (i < page) {
            // 分页查询数据
            List<Map<String, Object>> data = null;
            // 如果是所有分享表 ，根据最后修改时间同步
            if (api.contains("Share")) {
                data = customMapper.list("*", api, "RowCause = 'Manual' and new_id is null and LastModifiedDate >= '" + beginDateStr + "' and LastModifiedDate < '" + endDateStr + "' order by Id asc limit " + refused + ",200");
            } else {
                data = customMapper.list("*", api, "new_id is null  and CreatedDate >= '" + beginDateStr + "' and CreatedDate < '" + endDateStr + "' order by Id asc limit " + refused + ",200");
            }

            int size = data.size();
            SObject[] sObjects = new SObject[size];
            String[] ids = new String[size];
            for (int j = 0; j < size; j++) {
                SObject sObject = new SObject();
                sObject.setType(api);
                for (DataField dataField : list) {
                    if (Const.OWNER_ID.equals(dataField.getField())
                            || "Owner_Type".equals(dataField.getField())
                            || Const.ID.equals(dataField.getField())) {
                        continue;
                    }
                    // Unlike the manual path, nillable and defaulted fields still count here.
                    if (!dataField.getIsCreateable()) {
                        continue;
                    }

                    // 如果是references
                    if ("reference".equals(dataField.getSfType())) {
                        // 查询new_id
                        String reference = dataField.getReferenceTo();
                        if ("Group,User".equals(reference)) {
                            // A reference listed as Group,User is looked up in the User table.
                            reference = "User";
                        }
                        // The referenced table is looked up by the row's original id, and its
                        // new_id is taken. An empty lookup is not sent.
                        if (data.get(j).get(dataField.getField()) == null) {
                            continue;
                        }
                        Map<String, Object> referenceMap = customMapper.getById("new_id", reference, data.get(j).get(dataField.getField()).toString());
                        // The referenced row is missing or has not been created in the target yet.
                        // The same reordering as in manual mode applies: data_index becomes the
                        // max of the other objects plus 1, and the batch stops without writing
                        // counters and answers false.
                        if (referenceMap == null || referenceMap.get("new_id") == null) {
                            // 无依赖数据, 将当前对象排到最后
                            QueryWrapper<DataObject> maxIndex = new QueryWrapper<>();
                            maxIndex.select("IFNULL(max(data_index),0) as data_index");
                            maxIndex.ne("name", api);
                            Map<String, Object> map = dataObjectService.getMap(maxIndex);
                            update.setDataIndex(Integer.parseInt(map.get("data_index").toString()) + 1);
                            dataObjectService.updateById(update);
                            return false;
                        }
                        sObject.setField(dataField.getField(), referenceMap.get("new_id"));
                    } else if ("picklist".equals(dataField.getSfType())) {
                        // The picklist value is sent as stored in the row; fields of any type
                        // other than reference or picklist are not set on create.
                        sObject.setField(dataField.getField(), data.get(j).get(dataField.getField()));
                    }
                }
                ids[j] = data.get(j).get("Id").toString();
                sObjects[j] = sObject;
                if (i * 200 + j == count) {
                    break;
                }
            }

            try {
                // 批量创建数据 partnerConnection
                SaveResult[] saveResults = partnerConnection.create(sObjects);

                // 获取new_id  根据Id更新new_id
                int index = 0;
                for (SaveResult saveResult : saveResults) {
                    if (saveResult.getSuccess()) {
                        List<Map<String, Object>> maps = new ArrayList<>();
                        Map<String, Object> m = new HashMap<>();
                        m.put("key", "new_id");
                        m.put("value", saveResult.getId());
                        maps.add(m);
                        customMapper.updateById(api, maps, ids[index]);
                    } else {
                        log.error("-------------saveResults: {}", JSON.toJSONString(saveResult));
                        ReturnT.FAIL.setCode(ReturnT.FAIL_CODE);
                        refused++;
                    }
                    index++;
                }
                TimeUnit.MILLISECONDS.sleep(1);

                i++;
            } catch (Exception e) {
                log.error("autoCreatedNewId error api:{}", api, e);
                throw e;
            }
        }

        // 获取sf数据数量
        SalesforceParam countParam = new SalesforceParam();
        countParam.setApi(api);
        countParam.setBeginCreateDate(beginDate);
        countParam.setEndCreateDate(DateUtils.addSeconds(endDate, -1));

        // sf数据数量
        if (dataFieldService.hasDeleted(countParam.getApi())) {
            countParam.setIsDeleted(false);
        } else {  // 包括不可删除也包括已删除
            countParam.setIsDeleted(null);
        }
        Integer sfNum = commonService.countSfNum(partnerConnection, countParam);

        // 更新batch_history
        UpdateWrapper<DataBatchHistory> updateQw = new UpdateWrapper<>();
        updateQw.eq("name", api).eq("sync_start_date", beginDate).eq("sync_end_date", DateUtils.addSeconds(endDate, -1))
                .set("target_sf_num", sfNum);

        dataBatchHistoryService.update(updateQw);

        // 更新batch
        UpdateWrapper<DataBatch> updateQw2 = new UpdateWrapper<>();
        updateQw2.eq("name", api).eq("sync_start_date", beginDate).eq("sync_end_date", endDate)
                .set("sf_add_num", sfNum);
        dataBatchService.update(updateQw2);
        // Counters are written only on this path; the early false return skips them.
        return true;
    }

    /**
     * 根据new_id更新sf数据
     *
     * @param param
     * @return
     * @throws Exception
     */
    @Override
    public ReturnT<String> immigrationUpdate(SalesforceParam param) throws Exception {
        // Same dispatch as immigration, for the update phase. InterruptedException is rethrown
        // before remove is called; any other throwable passes the collected futures to remove
        // first.
        List<Future<?>> futures = Lists.newArrayList();
        try {
            // 判断是手动同步还是自动同步
            if (StringUtils.isNotBlank(param.getApi())) {
                // 手动
                ReturnT<String> result = updateSfData(param, futures);
                // Non-null is the lock refusal from updateSfData.
                if (result != null) return result;
            } else {
                // 自动
                autoUpdateSfData(param, futures);
            }
            return ReturnT.SUCCESS;
        } catch (InterruptedException e) {
            throw e;
        } catch (Throwable throwable) {
            salesforceExecutor.remove(futures.toArray(new Future[0]));
            log.error("immigrationUpdate error", throwable);
            throw throwable;
        }
    }

    /**
     * 更新sf数据
     * @param param
     * @param futures
     * @return
     * @throws Exception
     */
    public ReturnT<String> updateSfData(SalesforceParam param, List<Future<?>> futures) throws Exception {
        String beginDateStr = null;
        String endDateStr = null;
        List<String> apis = DataUtil.toIdList(param.getApi());
        // Both dates must be given to narrow the batches; with either missing, every data_batch
        // row of the name is used.
        if (param.getBeginCreateDate() != null && param.getEndCreateDate() != null) {
            Date beginDate = param.getBeginCreateDate();
            Date endDate = param.getEndCreateDate();
            beginDateStr = DateUtil.format(beginDate, "yyyy-MM-dd HH:mm:ss");
            endDateStr = DateUtil.format(endDate, "yyyy-MM-dd HH:mm:ss");
        }
        String join = StringUtils.join(apis, ",");
        log.info("immigration apis: {}", join);
        XxlJobLogger.log("immigration apis: {}", join);
        boolean isFull = CollectionUtils.isEmpty(param.getIds());
        // Only a check: unlike manualImmigration, this method writes no data_lock = 1 before
        // processing, while the finally block writes 0 for full runs.
        if (isFull) {
            // 全量, 校验当前同步的任务是否已经锁定
            QueryWrapper<DataObject> qw = new QueryWrapper<>();
            qw.eq("data_lock", 1).in("name", apis);
            List<DataObject> list = dataObjectService.list(qw);
            if (CollectionUtils.isNotEmpty(list)) {
                String apiNames = list.stream().map(DataObject::getName).collect(Collectors.joining());
                return new ReturnT<>(ReturnT.FAIL_CODE, "api:" + apiNames + " is locked");
            }
        }
        PartnerConnection partnerConnection = salesforceTargetConnect.createConnect();
        // 根据传递的api，查询对应api的数据
        for (String api : apis) {
            DataObject update = new DataObject();
            try {
                TimeUnit.MILLISECONDS.sleep(1);
                List<SalesforceParam> salesforceParams = Lists.newArrayList();
                // 手动单元
                QueryWrapper<DataBatch> dbQw = new QueryWrapper<>();
                dbQw.eq("name", api);
                if (StringUtils.isNotEmpty(beginDateStr) && StringUtils.isNotEmpty(endDateStr)) {
                    // The stored sync_start_date and sync_end_date are compared with the formatted
                    // text, so only batches whose dates equal the given ones to the second are
                    // used.
                    dbQw.eq("sync_start_date", beginDateStr);
                    dbQw.eq("sync_end_date", endDateStr);
                }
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
                }
                for (SalesforceParam salesforceParam : salesforceParams) {
                    Future<?> future = salesforceExecutor.execute(() -> {
                        try {
                            // manualUpdateSfData ends a window at its first refused record by
                            // sending a mail and returning, not by throwing, so the wait below
                            // still completes normally.
                            manualUpdateSfData(salesforceParam, partnerConnection);
                        } catch (Throwable throwable) {
                            log.error("salesforceExecutor error", throwable);
                            throw new RuntimeException(throwable);
                        }
                    }, salesforceParam.getBatch(), 1);
                    futures.add(future);
                }

                salesforceExecutor.waitForFutures(futures.toArray(new Future[0]));
                // Persisted only by the finally block, so only in full runs.
                update.setDataWork(0);
            } catch (Exception e) {
                throw e;
            } finally {
                if (isFull) {
                    // 全量释放
                    update.setName(api);
                    update.setDataLock(0);
                    dataObjectService.updateById(update);
                }
            }
        }
        return null;
    }


    /**
     * 自动更新sf数据
     *
     * @param param
     * @param futures
     * @throws Exception
     */
    private void autoUpdateSfData(SalesforceParam param, List<Future<?>> futures) throws Exception {
        //  自动单元
        QueryWrapper<DataObject> qw = new QueryWrapper<>();
        // Same selection as autoImmigration but without put-off tracking; each object processed
        // without an exception gets data_work 0, so the loop ends once the query comes back empty.
        qw.eq("data_work", 1).eq("data_lock", 0).orderByAsc("data_index").last(" limit 10");

        PartnerConnection partnerConnection = salesforceTargetConnect.createConnect();
        while (true) {
            List<DataObject> dataObjects = dataObjectService.list(qw);
            if (CollectionUtils.isEmpty(dataObjects)) return;
            for (DataObject dataObject : dataObjects) {
                TimeUnit.MILLISECONDS.sleep(1);
                DataObject update = new DataObject();
                update.setName(dataObject.getName());
                update.setDataLock(1);  // 锁定
                dataObjectService.updateById(update);
                TimeUnit.MILLISECONDS.sleep(1);
                try {
                    // 查询需要同步的api
                    String api = dataObject.getName();
                    // needUpdate switches every window of the object to INCREMENT, with the
                    // object's last update date as beginModifyDate.
                    boolean needUpdate = dataObject.getNeedUpdate();
                    List<SalesforceParam> salesforceParams = Lists.newArrayList();

                    QueryWrapper<DataBatch> dbQw = new QueryWrapper<>();
                    dbQw.eq("name", api);
                    List<DataBatch> list = dataBatchService.list(dbQw);

                    AtomicInteger batch = new AtomicInteger(1);
                    if (CollectionUtils.isNotEmpty(list)) {
                        salesforceParams = list.stream().map(t -> {
                            SalesforceParam salesforceParam = param.clone();
                            salesforceParam.setApi(t.getName());
                            if (needUpdate) {
                                salesforceParam.setType(TypeCode.INCREMENT);
                                salesforceParam.setBeginModifyDate(dataObject.getLastUpdateDate());
                            }
                            salesforceParam.setBeginCreateDate(t.getSyncStartDate());
                            salesforceParam.setEndCreateDate(t.getSyncEndDate());
                            salesforceParam.setBatch(batch.getAndIncrement());
                            return salesforceParam;
                        }).collect(Collectors.toList());
                    }


                    for (SalesforceParam salesforceParam : salesforceParams) {
                        Future<?> future = salesforceExecutor.execute(() -> {
                            try {
                                // Resolves to the private overload that takes a PartnerConnection,
                                // which does the per-window work.
                                autoUpdateSfData(salesforceParam, partnerConnection);
                            } catch (Throwable throwable) {
                                log.error("salesforceExecutor error", throwable);
                                throw new RuntimeException(throwable);
                            }
                        }, salesforceParam.getBatch(), 0);
                        futures.add(future);
                    }

                    salesforceExecutor.waitForFutures(futures.toArray(new Future[0]));
                    // Written by the finally block together with the lock release; an exception
                    // leaves data_work unchanged and ends the loop.
                    update.setDataWork(0);
                } catch (Exception e) {
                    throw e;
                } finally {
                    if (dataObject != null) {
                        // 全量释放
                        update.setDataLock(0);
                        dataObjectService.updateById(update);
                    }

                }
            }

            salesforceExecutor.waitForFutures(futures.toArray(new Future[0]));

            futures.clear();
        }
    }

    /**
     * 根据sf获取当前数据库new_id的数据，通过new_id更新sf数据
     *
     * @param param
     * @throws Exception
     */
    private void manualUpdateSfData(SalesforceParam param, PartnerConnection partnerConnection) throws Exception {
        // Updates target records of one window. Rows with new_id set and CreatedDate in [begin,
        // end) are read 200 per page, and each becomes an SObject whose Id is new_id. Successful
        // results are counted into target_update_num and sf_update_num.
        String api = param.getApi();
        // 根据api查询字段
        QueryWrapper<DataField> dbQw = new QueryWrapper<>();
        dbQw.eq("api", api);
        List<DataField> list = dataFieldService.list(dbQw);

        TimeUnit.MILLISECONDS.sleep(1);

        Date beginDate = param.getBeginCreateDate();
        Date endDate = param.getEndCreateDate();
        String beginDateStr = DateUtil.format(beginDate, "yyyy-MM-dd HH:mm:ss");
        String endDateStr = DateUtil.format(endDate, "yyyy-MM-dd HH:mm:ss");

        // 获取当前数据库要更新sf的数据数量
        Integer count = customMapper.countBySQL(api, "where new_id is not null and CreatedDate >= '" + beginDateStr + "' and CreatedDate < '" + endDateStr + "'");
        // With no rows, page is 0, the loop is skipped and both counters are written as 0.
        if (count == 0) {
            log.error("无数据同步 api:{}", api);
        }

        int targetCount = 0;
        // 分页 获取当前数据库new_id不为null的数据
        int page = count % 200 == 0 ? count / 200 : count / 200 + 1;
        for (int i = 0; i < page; i++) {
            List<Map<String, Object>> mapList = customMapper.list("*", api, "new_id is not null and CreatedDate >= '" + beginDateStr + "' and CreatedDate < '" + endDateStr + "' order by Id asc limit " + i * 200 + ",200");
            SObject[] sObjects = new SObject[mapList.size()];

            int j = 0;
            for (Map<String, Object> map : mapList) {
                SObject sObject = new SObject();
                sObject.setType(api);
                for (DataField dataField : list) {
                    String field = dataField.getField();
                    String referenceTo = dataField.getReferenceTo();
                    // The Id field sends no value of its own; the record is addressed by its
                    // new_id.
                    if (field.equals(Const.ID)) {
                        sObject.setId(String.valueOf(map.get("new_id")));
                    } else if (DataUtil.isUpdate(field) && (dataField.getIsCreateable() == null || dataField.getIsCreateable())) {
                        // Fields whose referenceTo is data_picklist go to the plain-value branch
                        // below.
                        if (StringUtils.isNotBlank(referenceTo) && !"data_picklist".equals(referenceTo)) {
                            // reference 可以更新的值
                            if (!"null".equals(map.get(field))
                                    && null != map.get(field)
                                    && !Const.OWNER_ID.equals(field)
                                    && !"Owner_Type".equals(field)) {
                                // Any target containing User, such as Group,User, is looked up in
                                // the User table.
                                if (referenceTo.contains("User")) {
                                    referenceTo = "User";
                                }
                                Map<String, Object> m = customMapper.getById("new_id", referenceTo, String.valueOf(map.get(field)));
                                // An unresolved reference is left out of the record, so that field
                                // is not changed in the target.
                                if (m == null || m.isEmpty()) {
                                    continue;
                                }
                                sObject.setField(field, m.get("new_id"));
                            }
                        } else {
                            // Null values and fields without sfType are sent raw; others go
                            // through DataUtil.localDataToSfData with the value as text.
                            if (map.get(field) == null || StringUtils.isBlank(dataField.getSfType())) {
                                sObject.setField(field, map.get(field));
                            } else {
                                sObject.setField(field, DataUtil.localDataToSfData(dataField.getSfType(), String.valueOf(map.get(field))));
                            }
                        }
                    }
                }
                // Every record also carries the source owner and source Id in old_ownerId__c and
                // old_sfId__c.
                sObject.setField("old_ownerId__c", map.get(Const.OWNER_ID));
                sObject.setField("old_sfId__c", map.get("Id"));
                sObjects[j++] = sObject;
            }

            try {
                // 根据当前表获取的200条数据更新sf
                SaveResult[] saveResults = partnerConnection.update(sObjects);

                for (SaveResult saveResult : saveResults) {
                    // The first refused record sends one mail and ends the window, so later pages
                    // are not sent and the counters below are not written.
                    if (!saveResult.getSuccess()) {
                        // 记录失败的更新

                        log.info("-------------saveResults: {}", JSON.toJSONString(saveResult));
                        // param is serialized with the filter from DataDumpParam.getFilter
                        // applied.
                        String format = String.format("数据导入 error, api name: %s, \nparam: %s, \ncause:\n%s", api, com.alibaba.fastjson2.JSON.toJSONString(param, DataDumpParam.getFilter()), JSON.toJSONString(saveResult));
                        EmailUtil.send("DataDump ERROR", format);
                        return;
                    } else {
                        // 成功更新sf
                        targetCount++;
                    }
                }
                log.info("sf return saveResults------" + JSONArray.toJSONString(saveResults));
            } catch (Throwable e) {
                throw e;
            }
        }

        // 更新sf_history
        UpdateWrapper<DataBatchHistory> updateQw = new UpdateWrapper<>();
        updateQw.eq("name", api).eq("sync_start_date", beginDate).eq("sync_end_date", DateUtils.addSeconds(endDate, -1))
                .set("target_update_num", targetCount);

        dataBatchHistoryService.update(updateQw);

        // sf_batch
        UpdateWrapper<DataBatch> updateQw2 = new UpdateWrapper<>();
        updateQw2.eq("name", api).eq("sync_start_date", beginDate).eq("sync_end_date", endDate)
                .set("sf_update_num", targetCount);

        dataBatchService.update(updateQw2);

    }

    /**
     * 根据sf获取当前数据库new_id的数据，通过new_id更新sf数据
     *
     * @param param
     * @throws Exception
     */
    private void autoUpdateSfData(SalesforceParam param, PartnerConnection partnerConnection) throws Exception {
        // 查询需要同步的api
        String api = param.getApi();

        // Same record building as manualUpdateSfData, but rows are chosen by LastModifiedDate, and
        // the counters are written in a finally block, so a refusal or exception still records the
        // successes counted before it.
        TimeUnit.MILLISECONDS.sleep(1);
        // 根据api查询字段
        QueryWrapper<DataField> dbQw = new QueryWrapper<>();
        dbQw.eq("api", api);
        List<DataField> list = dataFieldService.list(dbQw);

        Date beginDate = param.getBeginCreateDate();
        Date endDate = param.getEndCreateDate();

        String sql = "";
        String sql2 = "";
        // For INCREMENT, only the window whose end date equals beginModifyDate goes on. Example:
        // windows ending on days 1, 2 and 3, with a last update date equal to day 3's end, run
        // only window 3; the others return before any counter write.
        if (param.getType() == TypeCode.INCREMENT) {
            if (!param.getBeginModifyDate().equals(endDate)) {
                return;
            }
        }

        String beginDateStr = DateUtil.format(beginDate, "yyyy-MM-dd HH:mm:ss");
        String endDateStr = DateUtil.format(endDate, "yyyy-MM-dd HH:mm:ss");

        // type为2时按最后修改时间增量更新，否则只更新Manual共享
        // sql防多次使用，分别进行拼接
        if (param.getType() != TypeCode.INCREMENT && !api.contains("Share")) {
            // not a share table: only a need_update object is updated here
            return;
        }
        if (param.getType() == TypeCode.INCREMENT) {
            // The incremental selection has no upper bound: every created row modified since this
            // window's start date is sent, whatever its creation date.
            sql = "where new_id is not null and LastModifiedDate >= '" + beginDateStr + "' ";
            sql2 = "new_id is not null and LastModifiedDate >= '" + beginDateStr + "' order by Id asc limit ";
        } else {
            // Share tables outside INCREMENT send only Manual rows modified inside the window.
            sql = "where RowCause = 'Manual' and new_id is not null and LastModifiedDate >= '" + beginDateStr + "' and LastModifiedDate < '" + endDateStr + "'";
            sql2 = "RowCause = 'Manual' and new_id is not null and LastModifiedDate >= '" + beginDateStr + "' and LastModifiedDate < '" + endDateStr + "' order by Id asc limit ";
        }
        Integer count = customMapper.countBySQL(api, sql);

        // With no rows, page is 0 and the finally block writes both counters as 0.
        if (count == 0) {
            log.error("无数据同步 api:{}", api);
        }
        int targetCount = 0;
        try {
            // 分页 获取当前数据库new_id不为null的数据
            int page = count % 200 == 0 ? count / 200 : count / 200 + 1;

            for (int i = 0; i < page; i++) {
                // 拼接sql批量获取每次200条数据
                TimeUnit.MILLISECONDS.sleep(1);
                // sql2 ends in "limit ", so the offset and page size are appended here; example:
                // the third page gets "limit 400,200".
                List<Map<String, Object>> mapList = customMapper.list("*", api, sql2 + i * 200 + ",200");
                SObject[] sObjects = new SObject[mapList.size()];

                int j = 0;
                for (Map<String, Object> map : mapList) {
                    SObject sObject = new SObject();
                    sObject.setType(api);
                    for (DataField dataField : list) {
                        String field = dataField.getField();
                        String referenceTo = dataField.getReferenceTo();
                        if (field.equals(Const.ID)) {
                            sObject.setId(String.valueOf(map.get("new_id")));
                        } else if (DataUtil.isUpdate(field) && (dataField.getIsCreateable() == null || dataField.getIsCreateable())) {
                            if (StringUtils.isNotBlank(referenceTo) && !"data_picklist".equals(referenceTo)) {
                                // reference 可以更新的值
                                if (!"null".equals(map.get(field))
                                        && null != map.get(field)
                                        && !Const.OWNER_ID.equals(field)
                                        && !"Owner_Type".equals(field)) {
                                    if (referenceTo.contains("User")) {
                                        referenceTo = "User";
                                    }
                                    Map<String, Object> m = customMapper.getById("new_id", referenceTo, String.valueOf(map.get(field)));
                                    if (m == null || m.isEmpty()) {
                                        continue;
                                    }
                                    sObject.setField(field, m.get("new_id"));
                                }
                            } else {
                                if (map.get(field) == null || StringUtils.isBlank(dataField.getSfType())) {
                                    sObject.setField(field, map.get(field));
                                } else {
                                    sObject.setField(field, DataUtil.localDataToSfData(dataField.getSfType(), String.valueOf(map.get(field))));
                                }
                            }
                        }
                    }
                    // ContentDocument and ContentDocumentLink records are sent without the two
                    // source-tracking fields.
                    if (!(api.equals("ContentDocument") || api.equals("ContentDocumentLink"))) {
                        sObject.setField("old_ownerId__c", map.get(Const.OWNER_ID));
                        sObject.setField("old_sfId__c", map.get("Id"));
                    }

                    sObjects[j++] = sObject;
                }
                SaveResult[] saveResults = partnerConnection.update(sObjects);

                for (SaveResult saveResult : saveResults) {
                    if (!saveResult.getSuccess()) {
                        // 记录失败的更新
                        log.info("-------------saveResults: {}", JSON.toJSONString(saveResult));

                        String format = String.format("数据导入 error, api name: %s, \nparam: %s, \ncause:\n%s", api, com.alibaba.fastjson2.JSON.toJSONString(param, DataDumpParam.getFilter()), JSON.toJSONString(saveResult));
                        EmailUtil.send("DataDump ERROR", format);

                        // The return still runs the finally block, so the counters hold the
                        // successes counted before the refusal.
                        return;
                    } else {
                        // 成功更新sf
                        targetCount++;
                    }
                }
            }
        } catch (Exception e) {

            // This mail carries the exception message in place of a SaveResult and has its own
            // subject.
            String format = String.format("数据导入 error, api name: %s, \nparam: %s, \ncause:\n%s", api, com.alibaba.fastjson2.JSON.toJSONString(param, DataDumpParam.getFilter()), e.getMessage());
            EmailUtil.send("updateData ERROR", format);

            log.info("autoUpdateSfData error", e);
            throw e;
        } finally {
            // 更新sf_history
            UpdateWrapper<DataBatchHistory> updateQw = new UpdateWrapper<>();
            // Runs after success, refusal or exception alike, once past the early returns above
            // the try.
            updateQw.eq("name", api).eq("sync_start_date", beginDate).eq("sync_end_date", DateUtils.addSeconds(endDate, -1))
                    .set("target_update_num", targetCount);
            dataBatchHistoryService.update(updateQw);

            UpdateWrapper<DataBatch> updateQw2 = new UpdateWrapper<>();
            updateQw2.eq("name", api).eq("sync_start_date", beginDate).eq("sync_end_date", endDate)
                    .set("sf_update_num", targetCount);
            dataBatchService.update(updateQw2);
        }

    }
}
