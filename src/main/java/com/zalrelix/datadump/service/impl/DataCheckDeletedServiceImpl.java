/*
 * Pulls recently modified records with the deleted flag set from the source org, page by page, and
 * hands each page to CommonService.saveOrUpdate for the matching local table. checkDeletedData
 * picks the objects, from the request or all DataObjects by data index, and queues one pool task
 * per object, all sharing one connection; updateDeletedData runs each task with a date-and-Id
 * cursor. A task logs its own failure so the others go on; a failure while dispatching or waiting
 * cancels every queued task and rethrows.
 */
package com.zalrelix.datadump.service.impl;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.zalrelix.datadump.config.SalesforceConnect;
import com.zalrelix.datadump.config.SalesforceExecutor;
import com.zalrelix.datadump.entity.DataObject;
import com.zalrelix.datadump.global.Const;
import com.zalrelix.datadump.mapper.CustomMapper;
import com.zalrelix.datadump.param.DataCheckDeletedParam;
import com.zalrelix.datadump.param.SalesforceParam;
import com.zalrelix.datadump.service.CommonService;
import com.zalrelix.datadump.service.DataCheckDeletedService;
import com.zalrelix.datadump.service.DataFieldService;
import com.zalrelix.datadump.service.DataObjectService;
import com.zalrelix.datadump.util.DataUtil;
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

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * <p>
 *  服务实现类
 * </p>
 *
 */
@Component
public class DataCheckDeletedServiceImpl implements DataCheckDeletedService {
    private static final Logger log = LoggerFactory.getLogger(DataCheckDeletedServiceImpl.class);

    @Autowired
    private SalesforceConnect salesforceConnect;
    @Autowired
    private CustomMapper customMapper;
    @Autowired
    private SalesforceExecutor salesforceExecutor;
    @Autowired
    private CommonService commonService;
    @Autowired
    private DataObjectService dataObjectService;
    @Autowired
    private DataFieldService dataFieldService;

    @Override
    public ReturnT<String> checkDeletedData(DataCheckDeletedParam param) throws Throwable {

        List<Future<?>> futures = Lists.newArrayList();
        try {
            List<String> apis;
            if (StringUtils.isNotBlank(param.getApi())) {
                apis = DataUtil.toIdList(param.getApi());
            } else {
                List<DataObject> list = dataObjectService.list();
                // Objects without a data index sort last; the index sets the order in which tasks
                // are submitted.
                list.sort(Comparator.comparing(DataObject::getDataIndex, Comparator.nullsLast(Integer::compareTo)));

                apis = list.stream().map(DataObject::getName).collect(Collectors.toList());
            }
            // One connection is created here and shared by every task rather than opened per
            // object.
            PartnerConnection connect = salesforceConnect.createConnect();

            for (String api : apis) {
                // Batch 1 and priority 2 go to the ComparableFutureTask that orders this task in
                // the pool's queue.
                futures.add(salesforceExecutor.execute(() -> {
                    try {
                        updateDeletedData(param, api, connect);
                    } catch (Throwable e) {
                        // Catching everything here means no future ends exceptionally, so one
                        // object's failure never aborts the others and the job still returns
                        // SUCCESS.
                        log.error("checkDeletedData error api:{}", api, e);
                    }
                }, 1, 2));
            }
            salesforceExecutor.waitForFutures(futures.toArray(new Future[0]));
        } catch (Throwable throwable) {
            // Cancels running tasks and dequeues waiting ones before rethrowing, so the job's
            // tasks stop with it.
            salesforceExecutor.remove(futures.toArray(new Future[]{}));
            throw throwable;
        }
        return ReturnT.SUCCESS;
    }

    private void updateDeletedData(DataCheckDeletedParam dataCheckDeletedParam, String api, PartnerConnection connect) throws Throwable {
        // 检查对象是否有IsDelete字段
        JSONArray objects = null;
        // Only objects that dataFieldService reports as having a deleted flag are checked; the
        // rest return at once.
        boolean hasDeleted = dataFieldService.hasDeleted(api);
        if (!hasDeleted) {
            return;
        }

        // 检查API对应的表是否存在
        if (!checkApi(api)) {
            return;
        }

        SalesforceParam param = new SalesforceParam();
        // Copies the request's properties with matching names and types into a fresh
        // SalesforceParam, which the rest of the method fills in.
        BeanUtils.copyProperties(dataCheckDeletedParam, param);
        DataObject object = dataObjectService.getById(api);

        if (StringUtils.isNotBlank(object.getUpdateField())) {
            param.setUpdateField(object.getUpdateField());
        }

        List<String> fields = Lists.newArrayList();
        // The describe supplies field types so toJsonArray can turn the returned strings into
        // dates, numbers and booleans.
        DescribeSObjectResult dsr = connect.describeSObject(api);
        Field[] dsrFields = dsr.getFields();
        // Only Id, IsDeleted and the update field are selected: enough to spot deleted records and
        // move the cursor.
        fields.add(Const.ID);
        fields.add("IsDeleted");
        fields.add(param.getUpdateField());

        param.setSelect(StringUtils.join(fields, ","));
        param.setApi(api);

        List<String> tableFields = customMapper.getFields(api).stream().map(String::toUpperCase).collect(Collectors.toList());

        Map<String, Object> map = Maps.newHashMap();

        Date lastCreatedDate = null;
        String maxId = null;

        param.setIsDeleted(true);
        // Math.abs ignores the sign, so beforeDay 3 or -3 both start three days before now; the
        // default of 1 means the last 24 hours.
        param.setBeginModifyDate(DateUtils.addDays(new Date(), -1 * Math.abs(dataCheckDeletedParam.getBeforeDay())));

        int count = 0;
        int existCount = 0;
        int failCount = 0;
        while (true) {
            try {
                param.setTimestamp(lastCreatedDate);
                param.setMaxId(maxId);
                // 从最小时间开始, 然后取本批最后一条的时间和Id作为下次查询的起点

                map.put("param", param);
                String sql = SqlUtil.showSql("com.zalrelix.datadump.mapper.SalesforceMapper.listByModifyTime", map);

                log.info("query sql: {}", sql);
                XxlJobLogger.log("query sql: {}", sql);

                // queryAll, unlike query, also returns deleted and archived records, which is what
                // lets IsDeleted rows be found.
                QueryResult queryResult = connect.queryAll(sql);

                // An empty page is the only normal way out of the loop.
                if (ObjectUtils.isEmpty(queryResult) || ObjectUtils.isEmpty(queryResult.getRecords())) {
                    break;
                }

                SObject[] records = queryResult.getRecords();
                objects = DataUtil.toJsonArray(records, dsrFields);

                // Only the last record advances the cursor, so records must arrive in cursor
                // order, or pages would be repeated or skipped.
                Date maxDate = objects.getJSONObject(objects.size() - 1).getDate(param.getUpdateField());
                maxId = objects.getJSONObject(objects.size() - 1).getString(Const.ID);
                lastCreatedDate = maxDate;

                Integer existNum = commonService.saveOrUpdate(api, tableFields, records, objects, false);
                existCount += existNum;
                count += records.length;


                TimeUnit.MILLISECONDS.sleep(1);


                String format = DateFormatUtils.format(lastCreatedDate, "yyyy-MM-dd HH:mm:ss");
                log.info("check Deleted Data api: {}, deleted data count: {}, exist data count: {}, timestamp: {}", api, count, existCount, format);
                XxlJobLogger.log("check Deleted Data api: {}, deleted data count: {}, exist data count: {}, timestamp: {}", api, count, existCount, format);

                failCount = 0;
                // Cleared after a good page so a later failure's log shows only the failing page's
                // data, or null if it failed before conversion.
                objects = null;
            } catch (InterruptedException e) {
                // Interrupts, such as cancel(true) from remove, end the loop at once instead of
                // counting as a retryable failure.
                throw e;
            } catch (Throwable throwable) {
                // A successful page resets failCount, so only more than Const.MAX_FAIL_COUNT
                // failures in a row end the object; each earlier one waits a minute and the loop
                // runs again.
                failCount++;
                log.error("checkDeletedData error api:{}, data:{}", api, JSON.toJSONString(objects), throwable);
                if (failCount > Const.MAX_FAIL_COUNT) {
                    throwable.addSuppressed(new Exception("checkDeletedData error data:" + JSON.toJSONString(objects)));
                    throw throwable;
                }
                TimeUnit.MINUTES.sleep(1);
            }
        }
    }

    /**
     * 检查api对应的表是否存在
     */
    private Boolean checkApi(String apiName) {
        String api = customMapper.checkTable(apiName);
        return StringUtils.isNotBlank(api);
    }


}
