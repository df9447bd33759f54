/*
 * Runs the dump jobs, either through the job beans or through the /job endpoints, against the
 * records held in source. It then checks the rows, data_batch windows, history, report and lock
 * columns they leave in the database. names lists a table's name column in Id order, and modify
 * changes a record in the source org. Most tests first call dump("Account") and then build on
 * those four rows.
 */
package com.zalrelix.datadump;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.excel.EasyExcel;
import com.zalrelix.datadump.job.DataCheckDeletedJob;
import com.zalrelix.datadump.job.DataDumpByParentJob;
import com.zalrelix.datadump.job.DataDumpJob;
import com.zalrelix.datadump.job.DataDumpSpecialJob;
import com.zalrelix.datadump.job.DataVerifyJob;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * J10-J15: the dump jobs from the source stand-in org (one record per answer) into MariaDB.
 */
class DumpJobTest extends IntegrationTest {

    @Autowired
    DataDumpJob dataDumpJob;
    @Autowired
    DataDumpSpecialJob dataDumpSpecialJob;
    @Autowired
    DataDumpByParentJob dataDumpByParentJob;
    @Autowired
    DataCheckDeletedJob dataCheckDeletedJob;
    @Autowired
    DataVerifyJob dataVerifyJob;

    private List<String> names(String table) {
        // The Contact table is read by LastName and every other table by Name. Ordering by Id
        // keeps the lists deterministic.
        return jdbc.queryForList("SELECT " + ("Contact".equals(table) ? "LastName" : "Name") + " FROM " + table + " ORDER BY Id", String.class);
    }

    private void modify(String object, String id, Map<String, Object> values) {
        // Fails the test if the org refuses the change.
        assertThat(source.save(source.objects.get(object), id, values).isSuccess()).isTrue();
    }

    @Test
    void manualDumpLoadsEveryLiveRecordAcrossPagesAndWindows() throws Throwable {
        dump("Account");
        // Globex and Initech share one CreatedDate and come in two answers
        assertThat(names("Account")).containsExactly("Acme", "Globex", "Initech", "Umbrella");
        // Acme's row checks that each column type survives the load: a decimal, a boolean, an int,
        // a datetime, and text with a newline and single quotes.
        Map<String, Object> acme = jdbc.queryForMap("SELECT * FROM Account WHERE Name = 'Acme'");
        assertThat(acme).containsEntry("AnnualRevenue", new java.math.BigDecimal("1250000.50")).containsEntry("Active__c", true)
                .containsEntry("NumberOfEmployees", 120).containsEntry("CreatedDate", LocalDateTime.of(2019, 3, 1, 10, 0))
                .containsEntry("Description", "First customer.\nTwo lines, 'quoted'.");
        // Only windows that found records are listed. Ordered by start, they hold 1, 2 and 1
        // records, and 1 + 2 + 1 = 4 matches the four loaded accounts.
        List<Map<String, Object>> synced = jdbc.queryForList("SELECT * FROM data_batch WHERE name = 'Account' AND first_sf_num > 0 ORDER BY sync_start_date");
        assertThat(synced).extracting(w -> w.get("first_sf_num")).containsExactly(1, 2, 1);
        assertThat(synced).allSatisfy(w -> {
            // In each such window the database count equals the org count, and sync_status is 1.
            assertThat(w.get("first_db_num")).isEqualTo(w.get("first_sf_num"));
            assertThat(w.get("sync_status")).isEqualTo(1);
        });
        // Every Account window gets a first_sync_date. The resume test below clears this column to
        // make a window run again.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM data_batch WHERE name = 'Account' AND first_sync_date IS NULL", Integer.class)).isZero();
        // The history row for the window starting 2021-01-01 records the 2 rows loaded in it.
        assertThat(jdbc.queryForObject("SELECT db_num FROM data_batch_history WHERE name = 'Account' AND sync_start_date = '2021-01-01'", Integer.class)).isEqualTo(2);
        // data_lock is back to 0 once the dump ends.
        assertThat(jdbc.queryForObject("SELECT data_lock FROM data_object WHERE name = 'Account'", Integer.class)).isZero();
    }

    @Test
    void manualDumpJobWithDatesLoadsOnlyThatRange() throws Throwable {
        // Only Ray falls inside the 2022 range. A second run by ids adds Solo and keeps Ray, so a
        // run by ids loads only the listed records.
        assertThat(dataDumpJob.dataDumpManualJob("{\"api\":\"Contact\",\"beginDate\":\"2022-01-01 00:00:00\",\"endDate\":\"2023-01-01 00:00:00\"}").getCode()).isEqualTo(200);
        assertThat(names("Contact")).containsExactly("Ray");
        assertThat(dataDumpJob.dataDumpManualJob("{\"api\":\"Contact\",\"ids\":[\"003000000000003AAA\"]}").getCode()).isEqualTo(200);
        assertThat(names("Contact")).containsExactly("Ray", "Solo");
        // Malformed JSON returns the parse-failure message instead of throwing.
        assertThat(dataDumpJob.dataDumpManualJob("{api:").getMsg()).isEqualTo("参数解析失败！");
    }

    @Test
    void lockedApiIsRefusedAndOnlyUnsyncedWindowsResume() throws Throwable {
        dump("Account");
        // While data_lock is 1, the endpoint refuses the api and names it in the message.
        jdbc.update("UPDATE data_object SET data_lock = 1 WHERE name = 'Account'");
        assertThat(call("POST", "/job/dataDumpManual", "{\"type\":1,\"api\":\"Account\"}").getString("msg")).isEqualTo("api:Account is locked");
        jdbc.update("UPDATE data_object SET data_lock = 0 WHERE name = 'Account'");
        // The table is emptied and only the 2021-01-01 window loses its first_sync_date, so the
        // next dump reloads that window alone and brings back just its two accounts.
        jdbc.update("DELETE FROM Account");
        jdbc.update("UPDATE data_batch SET first_sync_date = NULL WHERE name = 'Account' AND sync_start_date = '2021-01-01'");
        dump("Account");
        assertThat(names("Account")).containsExactly("Globex", "Initech");
    }

    @Test
    void autoDumpWorksThroughDataWorkObjects() throws Throwable {
        // User and ContentDocumentLink are queued with data_work 1 and ordered by data_index. Task
        // has data_work 0 and must be left alone.
        jdbc.update("INSERT INTO data_object (name, data_work, data_index) VALUES ('User', 1, 1), ('ContentDocumentLink', 1, 2), ('Task', 0, 3)");
        // An empty parameter makes the manual job take every object with data_work 1.
        assertThat(dataDumpJob.dataDumpManualJob("").getCode()).isEqualTo(200);
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM `User`", Integer.class)).isEqualTo(2);
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM ContentDocumentLink", Integer.class)).isEqualTo(2);
        // Each row reads name, data_work, data_lock. Afterwards every object shows 0 and 0, so the
        // job clears both the queue flag and the lock of each object it handled.
        assertThat(jdbc.queryForList("SELECT CONCAT(name, data_work, data_lock) FROM data_object ORDER BY data_index", String.class))
                .containsExactly("User00", "ContentDocumentLink00", "Task00");
        // No Task table is created, which confirms a data_work 0 object is not dumped.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 'Task'", Integer.class)).isZero();
    }

    @Test
    void failingWindowSendsTheErrorMail() throws Throwable {
        // The table is created first, and then Contact is removed from the org so the window's
        // fetch fails.
        call("POST", "/job/createApi", "{\"type\":1,\"api\":\"Contact\"}");
        source.objects.remove("Contact");
        call("POST", "/job/dataDumpManual", "{\"type\":1,\"api\":\"Contact\",\"beginDate\":\"2022-01-12 00:00:00\",\"endDate\":\"2022-01-13 00:00:00\"}");
        MimeMessage[] messages = MAIL.getReceivedMessages();
        assertThat(messages).isNotEmpty();
        assertThat(messages[0].getSubject()).isEqualTo("data-dump DataDump ERROR");
        // The mail names the api and leaves out the query text.
        assertThat((String) messages[0].getContent()).contains("api name: Contact").doesNotContain("select");
    }

    @Test
    void incrementBringsChangesWithAReport() throws Throwable {
        dump("Account");
        // need_update 1 makes Account eligible for the increment job.
        jdbc.update("UPDATE data_object SET need_update = 1 WHERE name = 'Account'");
        // One record is changed and one is added. The increment must update Acme in place and
        // insert Newco.
        modify("Account", "001000000000001AAA", Map.of("Name", "Acme Corp"));
        assertThat(source.save(source.objects.get("Account"), null, Map.of("Name", "Newco")).isSuccess()).isTrue();
        assertThat(call("POST", "/job/dataDumpIncrement", "{\"type\":2,\"api\":\"Account\"}").getIntValue("code")).isEqualTo(0);
        assertThat(names("Account")).contains("Acme Corp", "Newco").doesNotContain("Acme");
        // One report of type 2 is written, with one detail row counting the 2 changed records.
        assertThat(jdbc.queryForMap("SELECT r.apis, r.type, d.api, d.num FROM data_report r JOIN data_report_detail d ON d.report_id = r.id"))
                .containsEntry("apis", "Account").containsEntry("type", 2).containsEntry("num", 2);
        // last_update_date moves to today.
        LocalDateTime lastUpdate = jdbc.queryForObject("SELECT last_update_date FROM data_object WHERE name = 'Account'", LocalDateTime.class);
        assertThat(lastUpdate).isAfter(LocalDate.now().atStartOfDay());
        Map<String, Object> newest = jdbc.queryForMap("SELECT * FROM data_batch WHERE name = 'Account' ORDER BY sync_start_date DESC LIMIT 1");
        // The newest window is stretched to end today.
        assertThat((LocalDateTime) newest.get("sync_end_date")).isAfter(LocalDate.now().atStartOfDay());
        // the widened window is counted in the org, Newco included
        assertThat(newest.get("sf_num")).isEqualTo(1);
        // Contact was neither dumped nor flagged with need_update here, and the job bean returns
        // 500 for it.
        assertThat(dataDumpJob.dataDumpIncrementJob("{\"api\":\"Contact\"}").getCode()).isEqualTo(500);
        // an object without CreatedDate has one window without dates, which is left as it is
        dataDumpSpecialJob.dataDumpSpecialJob("{\"api\":\"ContentDocumentLink\"}");
        jdbc.update("UPDATE data_object SET need_update = 1 WHERE name = 'ContentDocumentLink'");
        // The single undated window of ContentDocumentLink lets the increment finish with 200.
        assertThat(dataDumpJob.dataDumpIncrementJob("{\"api\":\"ContentDocumentLink\"}").getCode()).isEqualTo(200);
    }

    @Test
    void specialDumpPagesById() throws Throwable {
        // With field Id, ContentDocumentLink is paged by Id instead of by date.
        assertThat(dataDumpSpecialJob.dataDumpSpecialJob("{\"api\":\"ContentDocumentLink\",\"field\":\"Id\"}").getCode()).isEqualTo(200);
        // Both links load in Id order, with ShareType V and then I. The single window records 2 in
        // org and database, 2 at first sync, and sync_status 1.
        assertThat(jdbc.queryForList("SELECT ShareType FROM ContentDocumentLink ORDER BY Id", String.class)).containsExactly("V", "I");
        assertThat(jdbc.queryForMap("SELECT sf_num, db_num, first_sf_num, sync_status FROM data_batch WHERE name = 'ContentDocumentLink'"))
                .containsEntry("sf_num", 2).containsEntry("db_num", 2).containsEntry("first_sf_num", 2).containsEntry("sync_status", 1);
        // without an api, every data_work object is dumped by its own task
        jdbc.execute("DROP TABLE ContentDocumentLink");
        jdbc.update("UPDATE data_object SET data_work = 1, data_index = 1 WHERE name = 'ContentDocumentLink'");
        jdbc.update("INSERT INTO data_object (name, data_work, data_index) VALUES ('Region__mdt', 1, 2)");
        assertThat(dataDumpSpecialJob.dataDumpSpecialJob("").getCode()).isEqualTo(200);
        // Both queued objects end with data_work 0 and data_lock 0, which shows each was picked up
        // and released.
        assertThat(jdbc.queryForList("SELECT CONCAT(name, data_work, data_lock) FROM data_object ORDER BY data_index", String.class))
                .containsExactly("ContentDocumentLink00", "Region__mdt00");
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM ContentDocumentLink", Integer.class)).isEqualTo(2);
        // Region__mdt gets its own table as well.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 'Region__mdt'", Integer.class)).isOne();
        // an object with CreatedDate keeps its date windows
        assertThat(dataDumpSpecialJob.dataDumpSpecialJob("{\"api\":\"Contact\"}").getCode()).isEqualTo(200);
        assertThat(names("Contact")).containsExactly("Lee", "Ray", "Solo");
        // For Contact, every window has a start date and none has a first_sync_date set.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM data_batch WHERE name = 'Contact' AND (sync_start_date IS NULL OR first_sync_date IS NOT NULL)", Integer.class)).isZero();
        // A field holding only a space counts as missing.
        assertThat(dataDumpSpecialJob.dataDumpSpecialJob("{\"api\":\"Task\",\"field\":\" \"}").getMsg()).isEqualTo("参数缺失！");
    }

    @Test
    void dumpByParentTakesChildrenOfTheParentTable() throws Throwable {
        dump("Account");
        // Contacts are fetched by AccountId against Account.Id in the dumped table, which gives
        // Lee and Ray but not Solo.
        assertThat(dataDumpByParentJob.dataDumpByParentJob("{\"api\":\"Contact\",\"field\":\"AccountId\",\"parentApi\":\"Account\",\"parentField\":\"Id\"}").getCode()).isEqualTo(200);
        assertThat(names("Contact")).containsExactly("Lee", "Ray");
        // A parent table that does not exist is named in the message, as is a missing parent field
        // on the next line.
        assertThat(dataDumpByParentJob.dataDumpByParentJob("{\"api\":\"Contact\",\"field\":\"AccountId\",\"parentApi\":\"Lead\",\"parentField\":\"Id\"}").getMsg()).isEqualTo("表Lead不存在");
        assertThat(dataDumpByParentJob.dataDumpByParentJob("{\"api\":\"Contact\",\"field\":\"AccountId\",\"parentApi\":\"Account\",\"parentField\":\"Code\"}").getMsg()).isEqualTo("字段Code不存在");
        // Without field, parentApi and parentField, the job reports missing parameters.
        assertThat(dataDumpByParentJob.dataDumpByParentJob("{\"api\":\"Contact\"}").getMsg()).isEqualTo("参数缺失！");
    }

    @Test
    void checkDeletedFlagsRecentDeletionsWithoutInserting() throws Throwable {
        dump("Account");
        // Umbrella is marked deleted in the org.
        modify("Account", "001000000000004AAA", Map.of("IsDeleted", "true"));
        // beforeDay 1 limits the check to deletions from the last day.
        assertThat(call("POST", "/job/dataCheckDeleted", "{\"api\":\"Account\",\"beforeDay\":1}").getIntValue("code")).isEqualTo(0);
        assertThat(jdbc.queryForObject("SELECT IsDeleted FROM Account WHERE Name = 'Umbrella'", Boolean.class)).isTrue();
        // Only Umbrella is flagged, and no rows are added.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM Account WHERE IsDeleted = 1", Integer.class)).isEqualTo(1);
        // a deletion older than beforeDay is not looked at, and the job's blank parameter checks every object over the last day
        assertThat(names("Account")).doesNotContain("Removed Ltd");
        // Clearing every flag lets the blank-parameter run show that it sets Umbrella again.
        jdbc.update("UPDATE Account SET IsDeleted = 0");
        assertThat(dataCheckDeletedJob.dataCheckDeletedJob("").getCode()).isEqualTo(200);
        assertThat(jdbc.queryForObject("SELECT IsDeleted FROM Account WHERE Name = 'Umbrella'", Boolean.class)).isTrue();
    }

    private List<Map<Integer, String>> report(String api, String sendType) throws Exception {
        // The mailbox is purged first, so index 0 is this run's mail. The xlsx report is the
        // second body part and is read back as rows keyed by column index.
        MAIL.purgeEmailFromAllMailboxes();
        assertThat(call("POST", "/job/dataVerify", "{\"type\":1,\"api\":\"" + api + "\",\"sendEmail\":true,\"sendType\":" + sendType + ",\"sendTo\":\"boss@localhost\"}").getIntValue("code")).isEqualTo(0);
        MimeMessage message = MAIL.getReceivedMessages()[0];
        assertThat(message.getAllRecipients()[0].toString()).isEqualTo("boss@localhost");
        Multipart multipart = (Multipart) message.getContent();
        assertThat(multipart.getBodyPart(1).getFileName()).endsWith(".xlsx");
        return EasyExcel.read(multipart.getBodyPart(1).getInputStream()).sheet(0).doReadSync();
    }

    @Test
    void verifyRecountsAndMailsTheReportFilteredBySendType() throws Throwable {
        dump("Account");
        // Umbrella is removed from the database, so the last window no longer matches the org.
        jdbc.update("DELETE FROM Account WHERE Name = 'Umbrella'");
        // sendType 3 lists all three Account windows, and column 1 holds the api.
        List<Map<Integer, String>> all = report("Account", "3");
        assertThat(all).extracting(r -> r.get(1)).containsOnly("Account");
        assertThat(all).hasSize(3);
        // Verify recounts the windows: the window that held Umbrella drops to sync_status 0 and
        // the other two stay at 1.
        assertThat(jdbc.queryForList("SELECT sync_status FROM data_batch WHERE name = 'Account' AND first_sf_num > 0 ORDER BY sync_start_date", Integer.class))
                .containsExactly(1, 1, 0);
        // sendType 1 keeps only the mismatched window. It starts 2023-01-01, and its columns 6 and
        // 7 read 0 and 1.
        List<Map<Integer, String>> wrong = report("Account", "1");
        assertThat(wrong).hasSize(1);
        assertThat(wrong.get(0).get(2)).startsWith("2023-01-01");
        assertThat(wrong.get(0).get(6)).isEqualTo("0");
        assertThat(wrong.get(0).get(7)).isEqualTo("1");
        // sendType 2 gives the other two windows, 3 - 1 = 2.
        assertThat(report("Account", "2")).hasSize(2);
        // a window without dates is reported too
        dataDumpSpecialJob.dataDumpSpecialJob("{\"api\":\"ContentDocumentLink\"}");
        // ContentDocumentLink's one undated window still yields one report row.
        assertThat(report("ContentDocumentLink", "3")).hasSize(1);
        // An empty object has no api and is refused.
        assertThat(dataVerifyJob.dataVerifyJob("{}").getMsg()).isEqualTo("参数缺失！");
    }
}
