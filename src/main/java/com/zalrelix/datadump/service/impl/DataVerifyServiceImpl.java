/*
 * Recounts records for each stored sync batch, both in Salesforce and in the local database, then
 * optionally emails an Excel report of the results. verify pages through the batch rows chosen by
 * getDataBatchQueryWrapper and hands each page to the Salesforce executor, where countUpdate
 * writes the new counts and a match status back to each row. Only after every task has finished
 * does sendEmail read the same rows again, with the same filter, so the report shows the updated
 * counts. sendEmail writes one sheet per object name, mails the workbook and then deletes it.
 */
package com.zalrelix.datadump.service.impl;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.util.FileUtils;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.zalrelix.datadump.config.SalesforceConnect;
import com.zalrelix.datadump.config.SalesforceExecutor;
import com.zalrelix.datadump.entity.DataBatch;
import com.zalrelix.datadump.global.Const;
import com.zalrelix.datadump.global.TypeCode;
import com.zalrelix.datadump.mapper.CustomMapper;
import com.zalrelix.datadump.param.DataVerifyParam;
import com.zalrelix.datadump.param.SalesforceParam;
import com.zalrelix.datadump.service.CommonService;
import com.zalrelix.datadump.service.DataBatchService;
import com.zalrelix.datadump.service.DataFieldService;
import com.zalrelix.datadump.service.DataVerifyService;
import com.zalrelix.datadump.util.DataUtil;
import com.zalrelix.datadump.util.EmailUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.sforce.soap.partner.PartnerConnection;
import com.xxl.job.core.biz.model.ReturnT;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Title: DataVerifyServiceImpl
 * @Package com.zalrelix.datadump.service.impl
 */
@Service
public class DataVerifyServiceImpl implements DataVerifyService {

	private static final Logger log = LoggerFactory.getLogger(DataVerifyServiceImpl.class);

	@Autowired private DataBatchService dataBatchService;
	@Autowired private DataFieldService dataFieldService;
	@Autowired private CommonService commonService;
	@Autowired private CustomMapper customMapper;
	@Autowired private SalesforceExecutor salesforceExecutor;
	@Autowired private SalesforceConnect salesforceConnect;

	/**
	 * Relative path, so it resolves against the process working directory; mkdir below creates
	 * only the last folder level.
	 */
	private static final String TEMP_FILE_PATH = "excel/";

	static {
		File excel = new File(TEMP_FILE_PATH);
		if (!excel.exists()) {
			excel.mkdir();
		}
	}

	@Override
	public ReturnT<String> verify(DataVerifyParam param) throws Exception {
		// Kept so the caller can wait on every page task, or hand them all back to the executor
		// when anything fails.
		List<Future<?>> futures = Lists.newArrayList();
		try {
			try {
				int startPage = 1;
				// The first page query fills in the page total. Because of the do-while, an empty
				// result still submits one task, with an empty list.
				Page<DataBatch> page = new Page<>(startPage, 200);
				QueryWrapper<DataBatch> qw = getDataBatchQueryWrapper(param);
				do {
					page.setCurrent(startPage);
					dataBatchService.page(page, qw);
					List<DataBatch> records = page.getRecords();
					// Each task captures its own page of records and opens its own connection.
					// Checked exceptions are wrapped because the lambda cannot throw them.
					futures.add(salesforceExecutor.execute(() -> {
						try {
							PartnerConnection connect = salesforceConnect.createConnect();
							countUpdate(records, connect);
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}, startPage, Integer.MAX_VALUE));

					startPage++;
				} while (startPage <= page.getPages());
			} catch (Throwable throwable) {
				log.error("verify error", throwable);
				throw new RuntimeException(throwable);
			}

			// Must finish before sendEmail, which reads the counts that these tasks store.
			salesforceExecutor.waitForFutures(futures.toArray(new Future[0]));

			sendEmail(param);

			return ReturnT.SUCCESS;
		} catch (Throwable throwable) {
			// Any failure, whether in paging, in a task or in the email, passes every submitted
			// future to the executor's remove before rethrowing.
			salesforceExecutor.remove(futures.toArray(new Future[0]));
			throw throwable;
		}
	}

	/**
	 * Does nothing unless the request asks for email. Rows are read in pages of 1000, and counted
	 * and grouped as they are written.
	 */
	public void sendEmail(DataVerifyParam param) throws Exception {
		if (!param.getSendEmail()) {
			return;
		}

		String typeStr = (param.getType() == TypeCode.STOCK) ? "存量" : "增量";
		Date now = new Date();
		try {
			int startPage = 1;
			AtomicLong wrongNum = new AtomicLong(0L);
			AtomicLong sfLarge = new AtomicLong(0L);
			Page<DataBatch> page = new Page<>(startPage, 1000);
			QueryWrapper<DataBatch> qw = getDataBatchQueryWrapper(param);
			// The timestamp in the name is to the second, so each run in a different second gets
			// its own file.
			String filePath = TEMP_FILE_PATH + typeStr + "数据校验" + DateFormatUtils.format(now, "yyyyMMddHHmmss") + ".xlsx";
			try (ExcelWriter excelWriter = EasyExcel.write(filePath, DataBatch.class).build()) {
				// Holds one WriteSheet per object name, so rows from later pages are appended to
				// the sheet made for that name on an earlier page.
				Map<String, WriteSheet> sheetMap = Maps.newHashMap();
				do {
					page.setCurrent(startPage);
					dataBatchService.page(page, qw);

					try {
						Map<String, List<DataBatch>> maps = Maps.newHashMap();
						page.getRecords().stream()
								.filter(dataBatch -> {
									// sendType 1 keeps mismatched rows (status 0), 2 keeps matched
									// rows (status 1) and 3 keeps all rows. Any other value keeps
									// none, which gives a workbook with no sheets.
									if (param.getSendType().equals(1) && dataBatch.getSyncStatus().equals(0)) {
										return true;
									} else if (param.getSendType().equals(2) && dataBatch.getSyncStatus().equals(1)){
										return true;
									} else return param.getSendType().equals(3);
								})
								.forEach(t -> {
									// Only batches with a local count are tallied; sfLarge counts
									// those where the local count is below a known Salesforce count.
									if (t.getDbNum() != null && !t.getDbNum().equals(t.getSfNum())) {
										wrongNum.getAndIncrement();
										if (t.getSfNum() != null && t.getDbNum().compareTo(t.getSfNum()) < 0) {
											sfLarge.getAndIncrement();
										}
									}

									// Groups this page's rows by object name, so each name is
									// written in one call per page.
									List<DataBatch> list = maps.getOrDefault(t.getName(), Lists.newArrayList());
									// The stored end date is shifted back one second for display,
									// so the report shows an inclusive end. This changes only the
									// in-memory copy; sendEmail never saves it. A window without
									// dates (an object without CreatedDate) has none to shift.
									if (t.getSyncEndDate() != null) {
										t.setSyncEndDate(DateUtils.addSeconds(t.getSyncEndDate(), -1));
									}
									list.add(t);
									maps.put(t.getName(), list);
								});
						maps.forEach((k, v) -> {
							if (CollectionUtils.isNotEmpty(v)) {
								String label = v.get(0).getLabel();
								// Backslash, slash, question mark, asterisk and colon are not
								// allowed in Excel sheet names, so each becomes a space.
								label = label.replaceAll("[\\\\/?*:]", " ");
								// A sheet made on an earlier page is reused; otherwise a new one
								// named after the cleaned label is used.
								WriteSheet writeSheet = sheetMap.getOrDefault(k, EasyExcel.writerSheet(label).build());
								excelWriter.write(v, writeSheet);
								sheetMap.put(k, writeSheet);
							}
						});
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
					startPage++;
				} while (startPage <= page.getPages());
			}

			String head = typeStr + "数据校验";
			String text = head + "更新时间：" + DateFormatUtils.format(now, "yyyy-MM-dd HH:mm:ss");
			// The mismatch summary is added only when at least one row was counted as wrong.
			if (wrongNum.get() > 0L) {
				text += "\n \u8bef\u5dee\u6570\u636e\u5171 " + wrongNum + " \u6761\uff0c\u5176\u4e2d\u672c\u5730\u5e93\u5c0f\u4e8eSalesforce\u7684 " + sfLarge + " \u6761";
			}
			// Explicit recipients are split with DataUtil.toIdList; without them, the overload
			// that takes no recipient list is called.
			if (StringUtils.isNotBlank(param.getSendTo())) {
				String[] sendTo = DataUtil.toIdList(param.getSendTo()).toArray(new String[0]);
				EmailUtil.sendMimeWithFile(head, text, false, Lists.newArrayList(filePath), sendTo);
			} else {
				EmailUtil.sendMimeWithFile(head, text, false, Lists.newArrayList(filePath));
			}
			// Reached only after the send returns, so when the email fails the workbook stays in
			// the folder.
			FileUtils.delete(new File(filePath));
		} catch (Throwable throwable) {
			log.error("send verify email error", throwable);
			throw new RuntimeException(throwable);
		}
	}

	/**
	 * Both verify and sendEmail use this, so they see the same rows in the same order. The fixed
	 * ordering keeps pages stable between page queries.
	 */
	private static QueryWrapper<DataBatch> getDataBatchQueryWrapper(DataVerifyParam param) {
		QueryWrapper<DataBatch> qw = new QueryWrapper<>();

		if (StringUtils.isNotBlank(param.getApi())) {
			List<String> apis = DataUtil.toIdList(param.getApi());
			if (CollectionUtils.isNotEmpty(apis)) {
				qw.in("name", apis);
			}
		}
		// Only batches that have been synced at least once and whose first Salesforce count was
		// not zero are checked. The selected columns are the ones the counts and the report use.
		qw.isNotNull("first_sync_date")
				.ne("first_sf_num", 0)
				.orderByAsc("created_date", "name", "sync_start_date")
				.select("id", "name", "label", "sync_start_date", "sync_end_date", "first_db_num", "first_sf_num", "db_num", "sf_num", "sync_status");
		return qw;
	}

	/**
	 * For each batch, counts the same time window in Salesforce and locally, stores both and sets
	 * the status to 1 on an exact match and to 0 otherwise. A failing batch is retried after a
	 * one-minute pause. Once failures exceed Const.MAX_FAIL_COUNT, the error is rethrown and the
	 * rest of the page is skipped. With a limit of 3, the fourth failure is rethrown.
	 */
	private void countUpdate(List<DataBatch> list, PartnerConnection connect) throws Exception {
		for (DataBatch dataBatch : list) {
			int failCount = 0;
			for (;;) {
				try {
					SalesforceParam salesforceParam = new SalesforceParam();
					salesforceParam.setApi(dataBatch.getName());
					salesforceParam.setBeginCreateDate(dataBatch.getSyncStartDate());
					salesforceParam.setEndCreateDate(dataBatch.getSyncEndDate());
					// The flag is false when dataFieldService reports a deleted field for the
					// object, and null otherwise. Both counts use the same param.
					if (dataFieldService.hasDeleted(dataBatch.getName())) {
						salesforceParam.setIsDeleted(false);
					} else {
						salesforceParam.setIsDeleted(null);
					}
					Integer sfNum = commonService.countSfNum(connect, salesforceParam);
					dataBatch.setSfNum(sfNum);
					Integer dbNum = customMapper.count(salesforceParam);
					dataBatch.setDbNum(dbNum);
					dataBatch.setSyncStatus(dbNum.equals(sfNum) ? 1 : 0);
					dataBatchService.updateById(dataBatch);
					// Resetting here is not needed, because each batch starts its own counter at
					// zero.
					failCount = 0;
					break;
				} catch (InterruptedException e) {
					throw e;
				} catch (Throwable throwable) {
					failCount++;
					log.error("verify error", throwable);
					if (failCount > Const.MAX_FAIL_COUNT) {
						throw throwable;
					}
					TimeUnit.MINUTES.sleep(1L);
				}
			}
		}
	}

	/**
	 * Builds an HTML table with one row per batch. The status is the mismatch label when either
	 * count is missing, and otherwise follows syncStatus.
	 */
	private String generateEmailContent(List<DataBatch> emailList) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<!DOCTYPE html><html lang=\"en\"><head><meta charset=\"UTF-8\"></head><body>" +
				"<table border=\"1\" cellspacing=\"0\" style=\"width:100%; height:100%;line-height: 24px;border:solid 1px black;font-size: 14px;\"><thead style='background: #00adb5;'><th>记录类型</th><th>api</th><th>同步时间范围（起始时间）</th><th>同步时间范围（截止时间）</th><th>同步数据量（本地数据库）首次</th><th>参照数据量（CRM系统）首次</th><th>同步数据量（本地数据库）最新</th><th>参照数据量（CRM系统）最新</th><th>数据核实情况</th></thead><tbody>");
		String trTemplate = "<tr><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td></tr>";
		for (DataBatch record : emailList) {
			String status;
			if (record.getSfNum() == null || record.getDbNum() == null) {
				status = "误差";
			} else {
				status = record.getSyncStatus().equals(1) ? "正常" : "误差";
			}

			// Moves the stored end back one second before printing the date only, so an end at
			// midnight shows as the previous day.
			Calendar cal = DateUtils.toCalendar(record.getSyncEndDate());
			cal.add(Calendar.SECOND, -1);

			String format = String.format(trTemplate, record.getLabel(), record.getName()
					, DateFormatUtils.format(record.getSyncStartDate(), "yyyy-MM-dd")
					, DateFormatUtils.format(cal, "yyyy-MM-dd")
					, record.getFirstDbNum(), record.getFirstSfNum(), record.getDbNum(), record.getSfNum(), status);
			stringBuilder.append(format);
		}
		stringBuilder.append("</tbody></table></body></html>");
		return stringBuilder.toString();
	}
}
