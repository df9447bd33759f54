/*
 * Checks how the app reads the source org's metadata into its own tables. getAllApi fills
 * data_object from the org's object list. createApi, over REST or as createApiJob, builds one
 * local table per object with indexes and tracking columns, fills data_field and data_picklist,
 * and splits time since the default begin date into data_batch windows. Helpers read these back,
 * and the tests change system_config BATCH_TYPE and run createApi twice to check window shapes and
 * that a repeat adds nothing.
 */
package com.zalrelix.datadump;

import static org.assertj.core.api.Assertions.assertThat;

import com.zalrelix.datadump.job.DataDumpJob;
import com.zalrelix.datadump.util.DataUtil;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * J8 getAllApiJob and J9 createApi / createApiJob against the source stand-in org.
 */
class MetadataJobTest extends IntegrationTest {

    @Autowired
    DataDumpJob dataDumpJob;

    private List<Map<String, Object>> windows(String api) {
        // Ordered by start date, so the contiguity checks can compare each window with the one
        // before it.
        return jdbc.queryForList("SELECT sync_start_date, sync_end_date FROM data_batch WHERE name = ? ORDER BY sync_start_date", api);
    }

    private String columnType(String table, String column) {
        // Answers MariaDB's COLUMN_TYPE text, such as varchar(18) or decimal(18,2), for one column
        // of the test database.
        return jdbc.queryForObject("SELECT COLUMN_TYPE FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? AND COLUMN_NAME = ?",
                String.class, table, column);
    }

    @Test
    void getAllApiJobListsEveryObjectOfTheOrg() throws Exception {
        assertThat(dataDumpJob.getAllApi("").getCode()).isEqualTo(200);
        // The names must match the source stub's objects exactly, each present once.
        assertThat(jdbc.queryForList("SELECT name FROM data_object ORDER BY name", String.class))
                .containsExactlyInAnyOrderElementsOf(source.objects.keySet());
        assertThat(jdbc.queryForObject("SELECT label FROM data_object WHERE name = 'ContentVersion'", String.class)).isEqualTo("Content Version");
    }

    @Test
    void createApiBuildsTablesFieldsPicklistsAndWindowsOnce() throws Exception {
        // One REST call takes a comma-separated list of apis, and type 1 is the stock run.
        assertThat(call("POST", "/job/createApi", "{\"type\":1,\"api\":\"Account,Attachment\"}").getIntValue("code")).isEqualTo(0);
        // Besides the described fields, the table gets url, is_dump, is_upload, new_id and one
        // *_Type column per polymorphic reference, here Parent_Type and Owner_Type.
        assertThat(jdbc.queryForList("SELECT COLUMN_NAME FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 'Attachment'", String.class))
                .contains("Id", "Body", "ParentId", "url", "is_dump", "is_upload", "Parent_Type", "Owner_Type", "new_id");
        // Indexes are named IDX_<api>_<field> and cover CreatedDate, SystemModstamp and IsDeleted.
        assertThat(jdbc.queryForList("SELECT INDEX_NAME FROM information_schema.STATISTICS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 'Account'", String.class))
                .contains("PRIMARY", "IDX_Account_CreatedDate", "IDX_Account_SystemModstamp", "IDX_Account_IsDeleted");
        Map<String, Object> name = jdbc.queryForMap("SELECT * FROM data_field WHERE api = 'Account' AND field = 'OwnerId'");
        // Describe flags are stored as booleans, along with the reference target of a lookup.
        assertThat(name).containsEntry("sf_type", "reference").containsEntry("reference_to", "User")
                .containsEntry("is_createable", true).containsEntry("is_nillable", false).containsEntry("is_defaulted_on_create", true);
        assertThat(jdbc.queryForList("SELECT value FROM data_picklist WHERE api = 'Account' AND field = 'Industry'", String.class))
                .containsExactly("Banking", "Energy", "Retail");
        // blob_field names Attachment's Body, and last_update_date is set to today at midnight.
        assertThat(jdbc.queryForMap("SELECT label, blob_field, last_update_date FROM data_object WHERE name = 'Attachment'"))
                .containsEntry("label", "Attachment").containsEntry("blob_field", "Body")
                .containsEntry("last_update_date", LocalDate.now().atStartOfDay());
        List<Map<String, Object>> windows = windows("Account");
        // With the seeded batch type, there is one window for each year from 2000 through the
        // current year, both counted.
        assertThat(windows).hasSize(LocalDate.now().getYear() - 2000 + 1);

        // A second createApi for the same apis leaves the windows and the data_field count exactly
        // as they were.
        int fields = jdbc.queryForObject("SELECT COUNT(*) FROM data_field", Integer.class);
        assertThat(call("POST", "/job/createApi", "{\"type\":1,\"api\":\"Account,Attachment\"}").getIntValue("code")).isEqualTo(0);
        assertThat(windows("Account")).isEqualTo(windows);
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM data_field", Integer.class)).isEqualTo(fields);

        // An empty api makes createApi answer with its fixed missing-parameter message instead of
        // running.
        assertThat(call("POST", "/job/createApi", "{\"api\":\"\"}").getString("msg")).isEqualTo("参数缺失！");
    }

    @Test
    void createApiJobWithoutApiCreatesEveryDataObject() throws Exception {
        // Rows with only a name are enough for createApiJob with no api, which takes every
        // data_object row.
        jdbc.update("INSERT INTO data_object (name) VALUES ('Contact'), ('ContentDocumentLink'), ('Region__mdt')");
        assertThat(dataDumpJob.createApiJob("").getCode()).isEqualTo(200);
        assertThat(windows("Contact")).isNotEmpty();
        // no CreatedDate: one window without dates; a custom metadata type: no window
        assertThat(windows("ContentDocumentLink")).hasSize(1).allSatisfy(w -> assertThat(w.get("sync_start_date")).isNull());
        assertThat(windows("Region__mdt")).isEmpty();
        // Text that is not valid JSON answers with the job's fixed parse-failure message.
        assertThat(dataDumpJob.createApiJob("{api").getMsg()).isEqualTo("参数解析失败！");
    }

    @Test
    void batchTypeSetsContiguousWindowsUpToToday() throws Exception {
        // The last window must end today at midnight.
        LocalDateTime today = LocalDate.now().atStartOfDay();
        for (String type : new String[]{"WEEK", "MONTH", "YEAR", "DAYS"}) {
            jdbc.update("UPDATE system_config SET value = ? WHERE code = 'BATCH_TYPE'", type);
            // Dropping Contact lets createApi set Contact up again under each batch type in turn.
            jdbc.execute("DROP TABLE IF EXISTS Contact");
            call("POST", "/job/createApi", "{\"type\":1,\"api\":\"Contact\"}");
            List<Map<String, Object>> windows = windows("Contact");
            // The first window starts at DataUtil.DEFAULT_BEGIN_DATE in the system time zone,
            // since the column comes back as a LocalDateTime.
            assertThat(windows.get(0).get("sync_start_date")).isEqualTo(DataUtil.DEFAULT_BEGIN_DATE.toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDateTime());
            assertThat(windows.get(windows.size() - 1).get("sync_end_date")).isEqualTo(today);
            // Each window ends after it starts and begins where the previous one ended, so the
            // windows leave no gaps and do not overlap.
            for (int i = 0; i < windows.size(); i++) {
                LocalDateTime start = (LocalDateTime) windows.get(i).get("sync_start_date");
                LocalDateTime end = (LocalDateTime) windows.get(i).get("sync_end_date");
                assertThat(end).as(type).isAfter(start);
                if (i > 0) {
                    assertThat(start).isEqualTo(windows.get(i - 1).get("sync_end_date"));
                }
                // The last window ends today and can be short, so its end is not held to a
                // boundary.
                if (i < windows.size() - 1) {
                    // A WEEK window ends on a Monday. A MONTH window ends on the 1st and spans at
                    // most a month. YEAR ends on 1 January and spans at most a year. DAYS also
                    // reaches the default case, but as a single window it never gets here.
                    switch (type) {
                        case "WEEK":
                            assertThat(end.getDayOfWeek()).isEqualTo(DayOfWeek.MONDAY);
                            break;
                        case "MONTH":
                            assertThat(end.getDayOfMonth()).isEqualTo(1);
                            assertThat(start.plusMonths(1)).isAfterOrEqualTo(end);
                            break;
                        default:
                            assertThat(end.getDayOfYear()).isEqualTo(1);
                            assertThat(start.plusYears(1)).isAfterOrEqualTo(end);
                    }
                }
            }
            if ("DAYS".equals(type)) {
                assertThat(windows).hasSize(1);
            }
        }
    }

    @Test
    void describeTypesMapToColumnsThatHoldTheValues() throws Exception {
        // Each type below follows from the field's describe type: ids and references varchar(18),
        // checkbox tinyint(1), integer int(11), currency decimal(18,2), datetime and date as
        // themselves, long text and blob longtext, other strings text.
        call("POST", "/job/createApi", "{\"type\":1,\"api\":\"Account,Contact,Attachment\"}");
        assertThat(columnType("Account", "Id")).isEqualTo("varchar(18)");
        assertThat(columnType("Account", "OwnerId")).isEqualTo("varchar(18)");
        assertThat(columnType("Account", "IsDeleted")).isEqualTo("tinyint(1)");
        assertThat(columnType("Account", "NumberOfEmployees")).isEqualTo("int(11)");
        assertThat(columnType("Account", "AnnualRevenue")).isEqualTo("decimal(18,2)");
        assertThat(columnType("Account", "CreatedDate")).isEqualTo("datetime");
        assertThat(columnType("Contact", "Birthdate")).isEqualTo("date");
        assertThat(columnType("Account", "Description")).isEqualTo("longtext");
        assertThat(columnType("Attachment", "Body")).isEqualTo("longtext");
        assertThat(columnType("Account", "Name")).isEqualTo("text");
        assertThat(columnType("Account", "Industry")).isEqualTo("text");
        assertThat(columnType("Contact", "Email")).isEqualTo("text");
    }
}
