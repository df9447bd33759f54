/*
 * Drives the config and admin screens over HTTP and checks each one against the database through
 * jdbc. crud runs the same sequence on each screen: save, filtered list, page, update, reread and
 * delete. table maps a screen path to its table name for the count check. The later tests cover
 * report grouping and filtering, and the side effects of saving EXECUTOR_SIZE and MAIL_SEND_TO.
 */
package com.zalrelix.datadump;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.zalrelix.datadump.config.SalesforceExecutor;
import com.zalrelix.datadump.util.EmailUtil;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Jobs J1-J7: the config and admin screens through the real controllers and MariaDB.
 */
class ConfigControllerTest extends IntegrationTest {

    /**
     * This is the live executor bean, read directly to see its pool sizes after a config change.
     */
    @Autowired
    SalesforceExecutor salesforceExecutor;

    /** Save, list by a field, page, update by id and delete by id on one screen. */
    private void crud(String path, String saved, String filter, String updated, String idField) throws Exception {
        // The saved row must be the only match of filter, so the id read at index 0 belongs to the
        // row just created. A leftover row with the same key would fail the hasSize check.
        assertThat(call("PUT", path, saved).getBoolean("data")).isTrue();
        JSONArray list = call("GET", path + "?" + filter, null).getJSONArray("data");
        assertThat(list).hasSize(1);
        Object id = list.getJSONObject(0).get(idField);
        // A page of size 1 still reports total as the full row count, which is compared with a
        // COUNT on the table named by table(path).
        JSONObject page = call("GET", path + "/page?current=1&size=1", null).getJSONObject("data");
        assertThat(page.getJSONArray("records")).hasSize(1);
        assertThat(page.getIntValue("total")).isEqualTo(jdbc.queryForObject("SELECT COUNT(*) FROM " + table(path), Integer.class));
        // The id is added to the update body. After the reread, every key in the body, id
        // included, must come back with the same value, so a field the screen drops or reformats
        // fails here.
        JSONObject update = JSONObject.parseObject(updated);
        update.put(idField, id);
        assertThat(call("POST", path, update.toJSONString()).getBoolean("data")).isTrue();
        JSONObject row = call("GET", path + "?" + idField + "=" + id, null).getJSONArray("data").getJSONObject(0);
        update.forEach((k, v) -> assertThat(row.get(k)).as(k).isEqualTo(v));
        // The id is JSON-encoded, so a string code is quoted and a numeric id is not.
        assertThat(call("DELETE", path, "{\"" + idField + "\":" + JSONObject.toJSONString(id) + "}").getBoolean("data")).isTrue();
        assertThat(call("GET", path + "?" + filter, null).getJSONArray("data")).isEmpty();
    }

    private static String table(String path) {
        // Drops the leading slash and inserts an underscore before each capital, then lowercases:
        // /dataReport gives data_report and /orgConfig gives org_config.
        return path.substring(1).replaceAll("([A-Z])", "_$1").toLowerCase();
    }

    @Test
    void orgConfig() throws Exception {
        crud("/orgConfig", "{\"code\":\"EXTRA_ORG\",\"value\":\"a\"}", "code=EXTRA_ORG", "{\"value\":\"b\"}", "code");
    }

    @Test
    void systemConfig() throws Exception {
        crud("/systemConfig", "{\"code\":\"EXTRA\",\"value\":\"a\"}", "code=EXTRA", "{\"value\":\"b\"}", "code");
    }

    @Test
    void mailConfig() throws Exception {
        crud("/mailConfig", "{\"code\":\"EXTRA\",\"value\":\"a@localhost\"}", "code=EXTRA", "{\"value\":\"b@localhost\"}", "code");
    }

    @Test
    void dataObject() throws Exception {
        // Here name is the key, and the update touches int, boolean and string columns together.
        crud("/dataObject", "{\"name\":\"Account\",\"label\":\"Account\",\"dataWork\":1,\"dataIndex\":2}", "name=Account",
                "{\"dataWork\":0,\"dataIndex\":5,\"needUpdate\":true,\"extraField\":\"Owner.Type\",\"updateField\":\"LastModifiedDate\"}", "name");
    }

    @Test
    void dataField() throws Exception {
        // dataField rows are keyed by a generated id, so the list filter combines api and field to
        // find the single row.
        crud("/dataField", "{\"api\":\"Account\",\"field\":\"Name\",\"sfType\":\"string\"}", "api=Account&field=Name",
                "{\"name\":\"Account Name\",\"isNillable\":false}", "id");
    }

    @Test
    void dataBatchKeepsDatesInTheEntityFormat() throws Exception {
        // Through the reread in crud, both dates must come back in the same yyyy-MM-dd HH:mm:ss
        // text they were sent in.
        crud("/dataBatch", "{\"name\":\"Account\",\"syncStartDate\":\"2020-01-01 00:00:00\",\"syncEndDate\":\"2021-01-01 00:00:00\"}", "name=Account",
                "{\"syncEndDate\":\"2020-06-30 12:30:00\",\"sfNum\":3}", "id");
    }

    @Test
    void dataReportGroupsDetailsAndFiltersOneWholeApi() throws Exception {
        // Report 1 covers two apis and report 2 covers one. There are three detail rows, two of
        // them for report 1.
        jdbc.update("INSERT INTO data_report (id, apis, type) VALUES (1, 'Account,Contact', 2), (2, 'Account', 2)");
        jdbc.update("INSERT INTO data_report_detail (report_id, api, num) VALUES (1, 'Account', 3), (1, 'Contact', 4), (2, 'Account', 5)");
        JSONArray all = call("GET", "/dataReport", null).getJSONArray("data");
        assertThat(all).hasSize(2);
        // Each detail row is attached to its own report, 2 + 1 = 3 in all.
        assertThat(all.stream().mapToInt(r -> ((JSONObject) r).getJSONArray("list").size()).sum()).isEqualTo(3);
        JSONArray contact = call("GET", "/dataReport/page?current=1&size=10&apis=Contact", null).getJSONArray("data");
        assertThat(contact).hasSize(1);
        assertThat(contact.getJSONObject(0).getIntValue("id")).isEqualTo(1);
        assertThat(contact.getJSONObject(0).getJSONArray("list")).hasSize(2);
        // apis=Cont finds nothing, so the filter matches a whole entry of the comma list, not a
        // substring.
        assertThat(call("GET", "/dataReport/page?current=1&size=10&apis=Cont", null).getJSONArray("data")).isEmpty();
        // The unpaged list applies the same apis filter and returns only report 1.
        assertThat(call("GET", "/dataReport?apis=Contact", null).getJSONArray("data")).extracting(r -> ((JSONObject) r).getIntValue("id")).containsExactly(1);
    }

    @Test
    void executorSizeUpdateRebuildsThePool() throws Exception {
        try {
            // Saving EXECUTOR_SIZE resizes the pool at once, with core and maximum both at 3. The
            // finally block saves 10 again, so later tests sharing the context see that size.
            call("POST", "/systemConfig", "{\"code\":\"EXECUTOR_SIZE\",\"value\":\"3\"}");
            assertThat(salesforceExecutor.executorService.getCorePoolSize()).isEqualTo(3);
            assertThat(salesforceExecutor.executorService.getMaximumPoolSize()).isEqualTo(3);
        } finally {
            call("POST", "/systemConfig", "{\"code\":\"EXECUTOR_SIZE\",\"value\":\"10\"}");
        }
    }

    @Test
    void mailConfigUpdateChangesTheNextRecipients() throws Exception {
        // SEND_TO is a static field shared by every test in the context, so it is saved here and
        // put back in finally.
        String[] before = EmailUtil.SEND_TO;
        try {
            // another setting leaves the recipients alone
            call("PUT", "/mailConfig", "{\"code\":\"EXTRA\",\"value\":\"a@localhost\"}");
            call("POST", "/mailConfig", "{\"code\":\"EXTRA\",\"value\":\"c@localhost\"}");
            assertThat(EmailUtil.SEND_TO).isEqualTo(before);
            // The comma list with a space after the comma is split into two recipients.
            call("POST", "/mailConfig", "{\"code\":\"MAIL_SEND_TO\",\"value\":\"ops@localhost, dev@localhost\"}");
            EmailUtil.send("check", "body");
            MimeMessage[] messages = MAIL.getReceivedMessages();
            // Two messages arrive because each recipient's mailbox gets its own copy, and both
            // copies carry the same recipient list.
            assertThat(messages).hasSize(2);
            assertThat(GreenMailUtil.getAddressList(messages[0].getAllRecipients())).isEqualTo("ops@localhost, dev@localhost");
        } finally {
            EmailUtil.SEND_TO = before;
        }
    }
}
