/*
 * Runs the import, update and document-link jobs end to end. Each test first dumps source records
 * into the local per-object tables through the REST dump, then calls a job bean directly. It then
 * checks three places: the new_id written back to each local row, the records the stub target org
 * now holds, and the counters and flags in data_batch and data_object. A job takes a JSON string
 * naming an api, a comma list of apis or a list of ids; an empty string lets it pick objects
 * itself from data_work and data_index. Update runs after import, since it finds target records
 * through the stored new_id.
 */
package com.zalrelix.datadump;

import static org.assertj.core.api.Assertions.assertThat;

import com.zalrelix.datadump.job.DataDumpJob;
import com.zalrelix.datadump.job.DataDumpSpecialJob;
import com.zalrelix.datadump.job.DumpFileJob;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * J22-J24: records and document links pushed from MariaDB into the target stand-in org.
 */
class ImportJobTest extends IntegrationTest {

    /**
     * The job beans are called as plain methods rather than over REST, and every successful run
     * asserted here answers code 200, where the REST dump answers 0.
     */
    @Autowired
    DataDumpJob dataDumpJob;
    @Autowired
    DataDumpSpecialJob dataDumpSpecialJob;
    @Autowired
    DumpFileJob dumpFileJob;

    /** Adds n Tasks in the window of 00T000000000001AAA, with Ids after the dumped ones. */
    private void addTasks(int n) {
        // Each Id is '00T5' plus seq padded to 14 digits, 18 characters like the dumped Ids. For n
        // = 398 the Ids run from 00T500000000000001 to 00T500000000000398. Because '5' sorts after
        // the '0' in the dumped '00T0…' Ids, the added rows come after them in Id order. MariaDB's
        // seq_1_to_N table supplies exactly n rows.
        jdbc.update("INSERT INTO Task (Id, IsDeleted, CreatedDate, TaskSubtype) SELECT CONCAT('00T5', LPAD(seq, 14, '0')), 0, '2020-12-01', 'Task' FROM seq_1_to_" + n);
    }

    private Map<String, Object> targetRecordOf(String api, String sourceId) {
        // Goes from a source Id to the target record through the new_id the import stored.
        // queryForObject throws when the local row does not exist, so a wrong source Id fails the
        // test here.
        String newId = jdbc.queryForObject("SELECT new_id FROM `" + api + "` WHERE Id = ?", String.class, sourceId);
        return target.record(api, newId);
    }

    @Test
    void importThenUpdateCopiesRecordsWithTheirReferences() throws Throwable {
        // Dumped and imported in this order because Account points to User (OwnerId) and Contact
        // points to Account (AccountId), so every reference already has a new_id when it is
        // needed.
        for (String api : new String[]{"User", "Account", "Contact"}) {
            dump(api);
        }
        for (String api : new String[]{"User", "Account", "Contact"}) {
            // After each import, every local row has a distinct non-null new_id, and there are as
            // many of them as the target holds records, so no record was created twice or left
            // out.
            assertThat(dataDumpJob.dataImportJob("{\"api\":\"" + api + "\"}").getCode()).isEqualTo(200);
            assertThat(jdbc.queryForList("SELECT new_id FROM `" + api + "`", String.class))
                    .doesNotContainNull().doesNotHaveDuplicates().hasSize(target.objects.get(api).records.size());
        }
        // the target's records are created now, after every window
        assertThat(jdbc.queryForObject("SELECT sf_add_num FROM data_batch WHERE name = 'Account' AND sync_start_date = '2019-01-01'", Integer.class)).isEqualTo(0);

        // A single update run takes the three apis as one comma-separated list and rewrites the
        // target records, now with their references mapped to new_ids.
        assertThat(dataDumpJob.dataUpdateJob("{\"api\":\"User,Account,Contact\"}").getCode()).isEqualTo(200);
        String owner = jdbc.queryForObject("SELECT new_id FROM `User` WHERE Id = '005000000000002AAA'", String.class);
        String globex = jdbc.queryForObject("SELECT new_id FROM Account WHERE Id = '001000000000002AAA'", String.class);
        // OwnerId is not set to the owner's new_id; the source owner Id and the source record Id
        // travel in old_ownerId__c and old_sfId__c instead. ParentId does get the parent Account's
        // new_id, and a checkbox arrives as the string "true".
        assertThat(targetRecordOf("Account", "001000000000003AAA")).containsEntry("Name", "Initech").containsEntry("Industry", "Retail")
                .doesNotContainEntry("OwnerId", owner).containsEntry("ParentId", globex).containsEntry("Active__c", "true")
                .containsEntry("old_ownerId__c", "005000000000002AAA").containsEntry("old_sfId__c", "001000000000003AAA");
        // A decimal keeps its two places, and a text with a line break and single quotes arrives
        // unchanged.
        assertThat(targetRecordOf("Account", "001000000000001AAA")).containsEntry("AnnualRevenue", "1250000.50")
                .containsEntry("Description", "First customer.\nTwo lines, 'quoted'.");
        // A date arrives as yyyy-MM-dd, and the Contact's AccountId is the new_id of its source
        // Account.
        assertThat(targetRecordOf("Contact", "003000000000001AAA")).containsEntry("LastName", "Lee").containsEntry("Birthdate", "1990-02-03")
                .containsEntry("AccountId", jdbc.queryForObject("SELECT new_id FROM Account WHERE Id = '001000000000001AAA'", String.class));
        assertThat(targetRecordOf("User", "005000000000001AAA")).containsEntry("Username", "admin@source.org");
        // The 2021 window counts two updated Accounts in sf_update_num, while the import left
        // sf_add_num at 0 for the 2019 window.
        assertThat(jdbc.queryForObject("SELECT sf_update_num FROM data_batch WHERE name = 'Account' AND sync_start_date = '2021-01-01'", Integer.class)).isEqualTo(2);

        // a record the target refuses is mailed
        jdbc.update("UPDATE Account SET new_id = '001999999999999AAA' WHERE Id = '001000000000004AAA'");
        // Pointing one row's new_id at an Id the target does not hold makes that update fail. The
        // run still answers 200, and the failure shows up as a mail with this subject.
        assertThat(dataDumpJob.dataUpdateJob("{\"api\":\"Account\"}").getCode()).isEqualTo(200);
        assertThat(MAIL.getReceivedMessages()).extracting(m -> m.getSubject()).contains("data-dump DataDump ERROR");
    }

    @Test
    void updateSendsADatetimeAtAWholeMinuteAsTheSameInstant() throws Throwable {
        dump("User");
        dump("Account");
        assertThat(dataDumpJob.dataImportJob("{\"api\":\"Account\"}").getCode()).isEqualTo(200);
        assertThat(dataDumpJob.dataUpdateJob("{\"api\":\"Account\"}").getCode()).isEqualTo(200);
        // The stored datetime arrives in full UTC form, with seconds and milliseconds written out
        // as zeros and a trailing Z.
        assertThat(targetRecordOf("Account", "001000000000001AAA")).containsEntry("Signed__c", "2021-05-05T10:00:00.000Z");
    }

    @Test
    void refusedRecordKeepsEveryOtherNewIdOnItsOwnRow() throws Throwable {
        dump("Task");
        // With TaskSubtype cleared, the target refuses this Task. The later checks find it as the
        // one row left without a new_id.
        jdbc.update("UPDATE Task SET TaskSubtype = NULL WHERE Id = '00T000000000001AAA'");
        // a run by ids neither waits for nor keeps the lock
        assertThat(dataDumpJob.dataImportJob("{\"api\":\"Task\",\"ids\":[\"00T000000000002AAA\"]}").getCode()).isEqualTo(200);
        // data_lock is 0 after a run by ids.
        assertThat(jdbc.queryForObject("SELECT data_lock FROM data_object WHERE name = 'Task'", Integer.class)).isZero();
        // Clearing every new_id makes the next full run import all Tasks again, now together with
        // the 398 added ones, so it reads more than one page.
        jdbc.update("UPDATE Task SET new_id = NULL");
        addTasks(398);
        // the refused record stays in the first page's place, and the second page is read after it
        assertThat(dataDumpJob.dataImportJob("{\"api\":\"Task\"}").getCode()).isEqualTo(200);
        // Only the refused row stays without a new_id, so every other row got a new_id of its own.
        assertThat(jdbc.queryForList("SELECT Id FROM Task WHERE new_id IS NULL", String.class)).containsExactly("00T000000000001AAA");
        // 00T000000000003AAA and 00T000000000002AAA have different subtypes. If new_ids were
        // written back one row off around the refused record, these two lookups would return a
        // record with the other subtype.
        assertThat(targetRecordOf("Task", "00T000000000003AAA")).containsEntry("TaskSubtype", "Task");
        assertThat(targetRecordOf("Task", "00T000000000002AAA")).containsEntry("TaskSubtype", "Email");

        // an object without batch windows has nothing to import or update
        jdbc.update("INSERT INTO data_object (name) VALUES ('Lead')");
        // A data_object row with only a name has no data_batch windows. Import and update both
        // still answer 200.
        assertThat(dataDumpJob.dataImportJob("{\"api\":\"Lead\"}").getCode()).isEqualTo(200);
        assertThat(dataDumpJob.dataUpdateJob("{\"api\":\"Lead\"}").getCode()).isEqualTo(200);
    }

    @Test
    void autoImportKeepsEachNewIdOnItsOwnRowAcrossPages() throws Throwable {
        dump("Task");
        jdbc.update("UPDATE Task SET TaskSubtype = NULL WHERE Id = '00T000000000001AAA'");
        // an empty lookup is left out of the record
        jdbc.update("UPDATE Task SET WhatId = NULL");
        addTasks(398);
        // data_work = 1 marks Task for the automatic run that the empty parameter below starts.
        jdbc.update("UPDATE data_object SET data_work = 1 WHERE name = 'Task'");
        assertThat(dataDumpJob.dataImportJob("").getCode()).isEqualTo(200);
        // The same rule holds when the object is chosen automatically: only the refused Task lacks
        // a new_id, across both pages.
        assertThat(jdbc.queryForList("SELECT Id FROM Task WHERE new_id IS NULL", String.class)).containsExactly("00T000000000001AAA");
        assertThat(targetRecordOf("Task", "00T000000000003AAA")).containsEntry("TaskSubtype", "Task");
        assertThat(targetRecordOf("Task", "00T000000000002AAA")).containsEntry("TaskSubtype", "Email");
    }

    @Test
    void autoImportReordersAnObjectWhoseReferencesAreNotInTheTarget() throws Throwable {
        dump("Account");
        dump("Task");
        // Task is marked to run at index 1, while Account, which Task's WhatId points to, sits at
        // index 5 and is not marked.
        jdbc.update("UPDATE data_object SET data_work = 1, data_index = 1 WHERE name = 'Task'");
        jdbc.update("UPDATE data_object SET data_work = 0, data_index = 5 WHERE name = 'Account'");
        assertThat(dataDumpJob.dataImportJob("").getCode()).isEqualTo(200);
        // the Tasks wait for their Accounts, and the object stays to be done
        assertThat(jdbc.queryForMap("SELECT data_index, data_work, data_lock FROM data_object WHERE name = 'Task'"))
                .containsEntry("data_index", 6).containsEntry("data_work", 1).containsEntry("data_lock", 0);
        // Nothing was sent for Task, and no local Task row got a new_id.
        assertThat(target.objects.get("Task").records).isEmpty();
        assertThat(jdbc.queryForList("SELECT new_id FROM Task", String.class)).containsOnlyNulls();

        // once the Accounts are in the target, a later run takes the Tasks
        assertThat(dataDumpJob.dataImportJob("{\"api\":\"Account\"}").getCode()).isEqualTo(200);
        // With the Accounts imported, the automatic run takes Task, clears its data_work and maps
        // WhatId to the Account's new_id.
        assertThat(dataDumpJob.dataImportJob("").getCode()).isEqualTo(200);
        assertThat(jdbc.queryForObject("SELECT data_work FROM data_object WHERE name = 'Task'", Integer.class)).isZero();
        assertThat(targetRecordOf("Task", "00T000000000002AAA"))
                .containsEntry("WhatId", jdbc.queryForObject("SELECT new_id FROM Account WHERE Id = '001000000000002AAA'", String.class));

        // an object without need_update has no share rows to update
        jdbc.update("UPDATE data_object SET data_work = 1 WHERE name = 'Task'");
        // Even with nothing to update, the update run clears data_work, so the object does not
        // stay queued.
        assertThat(dataDumpJob.dataUpdateJob("").getCode()).isEqualTo(200);
        assertThat(jdbc.queryForObject("SELECT data_work FROM data_object WHERE name = 'Task'", Integer.class)).isZero();
    }

    @Test
    void documentLinkJobCreatesMarkedLinks() throws Throwable {
        dump("Account");
        // The Account is imported first so that links on it can get the Account's new_id as
        // LinkedEntityId.
        dataDumpJob.dataImportJob("{\"api\":\"Account\"}");
        dump("ContentDocument");
        dump("ContentVersion");
        // Uploading the ContentVersion gives the ContentDocument a new_id, which the links then
        // use as their ContentDocumentId.
        dumpFileJob.uploadJob("{\"api\":\"ContentVersion\"}");
        dataDumpSpecialJob.dataDumpSpecialJob("{\"api\":\"ContentDocumentLink\"}");
        // new_id '0' marks a link as waiting to be created; every dumped viewer link is marked
        // this way as an Account link.
        jdbc.update("UPDATE ContentDocumentLink SET new_id = '0', LinkedEntity_Type = 'Account' WHERE ShareType = 'V'");
        // two links that wait: one on an object that is not migrated, one on an Account not imported
        jdbc.update("INSERT INTO ContentDocumentLink (Id, LinkedEntityId, ContentDocumentId, ShareType, new_id, LinkedEntity_Type) VALUES "
                + "('06A000000000000AAA', '00Q000000000001AAA', '069000000000001AAA', 'V', '0', 'Lead'), "
                + "('06A000000000003AAA', '001000000000009AAA', '069000000000001AAA', 'V', '0', 'Account')");
        // with them, 400 links take two pages
        jdbc.update("INSERT INTO ContentDocumentLink (Id, LinkedEntityId, ContentDocumentId, ShareType, new_id, LinkedEntity_Type) "
                + "SELECT CONCAT('06A5', LPAD(seq, 14, '0')), '001000000000001AAA', '069000000000001AAA', 'V', '0', 'Account' FROM seq_1_to_397");
        assertThat(dataDumpJob.getDocumentLinkJob("").getCode()).isEqualTo(200);
        // Only the two links that cannot resolve stay at '0': the Lead link and the link on the
        // Account that was never imported.
        assertThat(jdbc.queryForList("SELECT Id FROM ContentDocumentLink WHERE new_id = '0' ORDER BY Id", String.class))
                .containsExactly("06A000000000000AAA", "06A000000000003AAA");
        List<Map<String, Object>> links = target.objects.get("ContentDocumentLink").records;
        // 1 dumped link plus the 397 added ones gives 398 created links; with the 2 waiting ones,
        // 400 rows took two pages.
        assertThat(links).hasSize(398);
        // The first link the target received has both references mapped to new_ids and keeps
        // ShareType V.
        assertThat(links.get(0)).containsEntry("ContentDocumentId", jdbc.queryForObject("SELECT new_id FROM ContentDocument", String.class))
                .containsEntry("LinkedEntityId", jdbc.queryForObject("SELECT new_id FROM Account WHERE Id = '001000000000001AAA'", String.class))
                .containsEntry("ShareType", "V");
        // 06A000000000001AAA sorts first among the links that can be created, so it is sent first,
        // and the Id the target gave it is written back to its own row.
        assertThat(jdbc.queryForObject("SELECT new_id FROM ContentDocumentLink WHERE Id = '06A000000000001AAA'", String.class)).isEqualTo(links.get(0).get("Id"));
    }
}
