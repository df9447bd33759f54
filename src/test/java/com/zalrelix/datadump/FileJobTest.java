/*
 * Runs the file jobs and file manager endpoints against records dumped from the source org, and
 * checks where the bytes land: under FILES for the server store, in OSS for the object store, or
 * on the target org. blob decodes a source record's base64 field to get the expected content.
 * session logs in to one org's SOAP endpoint to get a token for the image endpoints.
 * Const.FILE_TYPE is static and shared, so the OSS test sets it and puts SERVER back in finally.
 */
package com.zalrelix.datadump;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.zalrelix.datadump.enums.FileType;
import com.zalrelix.datadump.global.Const;
import com.zalrelix.datadump.job.DumpFileJob;
import com.zalrelix.datadump.job.FileTransformJob;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectorConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * J16-J21: files from the source stand-in org to the server folder or the OSS stand-in, and on to
 * the target stand-in org.
 */
class FileJobTest extends IntegrationTest {

    @Autowired
    DumpFileJob dumpFileJob;
    @Autowired
    FileTransformJob fileTransformJob;

    private byte[] blob(String object, String id, String field) {
        // Source records keep file content as base64 text, and decoding it gives the exact bytes a
        // stored file must equal.
        return Base64.getDecoder().decode((String) source.record(object, id).get(field));
    }

    private static String session(int port, String username, String password) throws Exception {
        // Logs in through the partner API's SOAP login at the given local port and returns the
        // session id that the image endpoints take as token.
        ConnectorConfig config = new ConnectorConfig();
        config.setUsername(username);
        config.setPassword(password);
        config.setAuthEndpoint("http://127.0.0.1:" + port + "/services/Soap/u/56.0");
        return new PartnerConnection(config).getSessionHeader().getSessionId();
    }

    @Test
    void dumpFileWritesEveryBlobToTheServerFolder() throws Exception {
        dump("Attachment");
        // Clearing is_dump and url makes the job handle both attachments again.
        jdbc.update("UPDATE Attachment SET is_dump = 0, url = NULL");
        // an api that is not an object, and one without a blob field, are skipped
        jdbc.update("INSERT INTO data_object (name) VALUES ('Account')");
        // Nope is not an object and Account has no blob field. Both are skipped without failing
        // the job, and both Attachment rows are written.
        assertThat(call("POST", "/job/dumpFile", "{\"api\":\"Nope,Account,Attachment\"}").getIntValue("code")).isEqualTo(0);
        List<Map<String, Object>> rows = jdbc.queryForList("SELECT Id, Name, url, is_dump FROM Attachment");
        assertThat(rows).hasSize(2);
        for (Map<String, Object> row : rows) {
            // Each file lands in its api's folder as Id_Name, and url stores that relative path,
            // for example Attachment/00P000000000002AAA_notes.txt.
            assertThat(row.get("url")).isEqualTo("Attachment/" + row.get("Id") + "_" + row.get("Name"));
            assertThat(row.get("is_dump")).isEqualTo(true);
            assertThat(Files.readAllBytes(FILES.resolve((String) row.get("url")))).isEqualTo(blob("Attachment", (String) row.get("Id"), "Body"));
        }
    }

    @Test
    void dumpFileJobStoresBlobsInOss() throws Exception {
        dump("ContentVersion");
        jdbc.update("UPDATE ContentVersion SET is_dump = 0");
        // The job reads the static FILE_TYPE at run time, so switching it here sends the files to
        // the object store.
        Const.FILE_TYPE = FileType.OSS;
        try {
            assertThat(dumpFileJob.dumpFileJob("{\"api\":\"ContentVersion\",\"singleThread\":true}").getCode()).isEqualTo(200);
        } finally {
            Const.FILE_TYPE = FileType.SERVER;
        }
        for (Map<String, Object> row : jdbc.queryForList("SELECT Id, url FROM ContentVersion WHERE is_dump = 1")) {
            // Each object is read from the data-dump bucket under its url key and must equal the
            // source VersionData.
            assertThat(Files.readAllBytes(OSS.file("data-dump", (String) row.get("url")))).isEqualTo(blob("ContentVersion", (String) row.get("Id"), "VersionData"));
        }
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM ContentVersion WHERE is_dump = 1", Integer.class)).isEqualTo(2);
    }

    @Test
    void failedDownloadEndsUndumpedForALaterRun() throws Exception {
        dump("Attachment");
        // This name climbs out of the folder through parent segments, so its file must be refused.
        jdbc.update("UPDATE Attachment SET is_dump = 0, url = NULL, Name = '../../../../escape.txt' WHERE Id = '00P000000000001AAA'");
        // the org answers 404 for a record it does not have
        jdbc.update("UPDATE Attachment SET is_dump = 0, url = NULL, Id = '00P000000000009AAA' WHERE Id = '00P000000000002AAA'");
        assertThat(dumpFileJob.dumpFileJob("{\"api\":\"Attachment\"}").getCode()).isEqualTo(200);
        // Neither row is marked: both keep is_dump 0 and no url, so a later run retries them.
        assertThat(jdbc.queryForList("SELECT CONCAT(is_dump, IFNULL(url, '-')) FROM Attachment", String.class)).containsExactly("0-", "0-");
        // Nothing is written for the record the org lacks, and nothing reaches the path the parent
        // segments point to.
        assertThat(Files.exists(FILES.resolve("Attachment/00P000000000009AAA_notes.txt"))).isFalse();
        assertThat(Files.exists(FILES.resolve("../../escape.txt").normalize())).isFalse();
        // A call without api is refused with the missing-api message.
        assertThat(dumpFileJob.dumpFileJob("{}").getMsg()).isEqualTo("api参数缺失！");
    }

    @Test
    void dumpFileVerifyBringsBackAMissingFile() throws Exception {
        dump("Attachment");
        Path file = FILES.resolve("Attachment/00P000000000002AAA_notes.txt");
        // With the file deleted, dumpFileVerify writes it again from the org and skips Nope. The
        // job bean below does the same after a second delete.
        Files.delete(file);
        assertThat(call("POST", "/job/dumpFileVerify", "{\"api\":\"Nope,Attachment\"}").getIntValue("code")).isEqualTo(0);
        assertThat(Files.readAllBytes(file)).isEqualTo(blob("Attachment", "00P000000000002AAA", "Body"));
        Files.delete(file);
        assertThat(dumpFileJob.dumpFileVerifyJob("{\"api\":\"Attachment\"}").getCode()).isEqualTo(200);
        assertThat(Files.readAllBytes(file)).isEqualTo(blob("Attachment", "00P000000000002AAA", "Body"));
    }

    @Test
    void fileTransformTakesFilesNamedById() throws Exception {
        dump("Attachment");
        jdbc.update("UPDATE Attachment SET is_dump = 0, url = NULL");
        // Every dumped file is deleted, so the only content on disk is what the transform
        // supplies.
        Files.walk(FILES.resolve("Attachment")).filter(Files::isRegularFile).forEach(f -> f.toFile().delete());
        Path folder = WORK.resolve("transform/Attachment");
        Files.createDirectories(folder);
        // Files in the transform folder are named by record Id alone, and the job stores them
        // under the Id_Name name.
        Files.write(folder.resolve("00P000000000001AAA"), "scanned contract".getBytes());
        assertThat(call("POST", "/job/fileTransform", "{\"api\":\"Attachment\",\"path\":\"" + WORK.resolve("transform") + "\"}").getIntValue("code")).isEqualTo(0);
        assertThat(Files.readString(FILES.resolve("Attachment/00P000000000001AAA_contract.txt"))).isEqualTo("scanned contract");
        // The source file is moved, not copied.
        assertThat(Files.exists(folder.resolve("00P000000000001AAA"))).isFalse();
        // Only the record that had a file becomes is_dump 1.
        assertThat(jdbc.queryForList("SELECT CONCAT(Id, ':', is_dump) FROM Attachment ORDER BY Id", String.class))
                .containsExactly("00P000000000001AAA:1", "00P000000000002AAA:0");

        // the job takes the folder from FILE_TRANSFORM_PATH when no path is given
        jdbc.update("UPDATE system_config SET value = ? WHERE code = 'FILE_TRANSFORM_PATH'", WORK.resolve("transform").toString());
        // A second file for the other record checks the run that reads its folder from
        // system_config.
        Files.write(folder.resolve("00P000000000002AAA"), "typed notes".getBytes());
        assertThat(fileTransformJob.fileTransformJob("{\"api\":\"Attachment\"}").getCode()).isEqualTo(200);
        assertThat(Files.readString(FILES.resolve("Attachment/00P000000000002AAA_notes.txt"))).isEqualTo("typed notes");

        // a record whose name leads outside file.path is refused
        jdbc.update("UPDATE Attachment SET Name = '../../../../escape.txt', is_dump = 0 WHERE Id = '00P000000000002AAA'");
        Files.write(folder.resolve("00P000000000002AAA"), "x".getBytes());
        // The HTTP call answers with status 500. Nothing is written outside the files folder, and
        // the row stays at is_dump 0.
        assertThat(call("POST", "/job/fileTransform", "{\"api\":\"Attachment\"}").getIntValue("status")).isEqualTo(500);
        assertThat(Files.exists(FILES.resolve("../../escape.txt").normalize())).isFalse();
        assertThat(jdbc.queryForObject("SELECT is_dump FROM Attachment WHERE Id = '00P000000000002AAA'", Integer.class)).isZero();
    }

    @Test
    void uploadFileJobPostsVersionsInOrderAndAttachmentsUnderImportedParents() throws Exception {
        // ContentDocument is dumped before the versions. Its new_id, read below, must be the
        // document every posted version points to.
        dump("ContentDocument");
        dump("ContentVersion");
        assertThat(dumpFileJob.uploadJob("{\"api\":\"ContentVersion\"}").getCode()).isEqualTo(200);
        String document = jdbc.queryForObject("SELECT new_id FROM ContentDocument", String.class);
        List<Map<String, Object>> versions = target.objects.get("ContentVersion").records;
        assertThat(versions).hasSize(2).allSatisfy(v -> assertThat(v.get("ContentDocumentId")).isEqualTo(document));
        // The versions go up in VersionNumber order, 1 and then 2, each with its own content.
        assertThat(versions.stream().map(v -> v.get("VersionNumber") + ":" + new String(Base64.getDecoder().decode((String) v.get("VersionData")))).collect(Collectors.toList()))
                .containsExactly("1:item,price\napple,1\n", "2:item,price\napple,2\npear,3\n");
        // Each source version stores the Id the target org gave it in new_id, in the same order.
        assertThat(jdbc.queryForList("SELECT new_id FROM ContentVersion ORDER BY VersionNumber", String.class))
                .containsExactly((String) versions.get(0).get("Id"), (String) versions.get(1).get("Id"));

        dump("Account");
        dump("Attachment");
        // Only Acme gets a target record, mapped through new_id, and its attachment is posted with
        // that id as ParentId.
        String account = target.save(target.objects.get("Account"), null, Map.of("Name", "Acme")).getId();
        jdbc.update("UPDATE Account SET new_id = ? WHERE Id = '001000000000001AAA'", account);
        assertThat(dumpFileJob.uploadJob("{\"api\":\"Attachment\"}").getCode()).isEqualTo(200);
        List<Map<String, Object>> attachments = target.objects.get("Attachment").records;
        // The attachment whose parent has no new_id is not posted.
        assertThat(attachments).hasSize(1);
        assertThat(attachments.get(0)).containsEntry("ParentId", account).containsEntry("Name", "00P000000000001AAA_contract.txt");
        // is_upload and new_id are set only on the posted row.
        assertThat(jdbc.queryForList("SELECT CONCAT(Id, ':', is_upload, ':', IFNULL(new_id, '-')) FROM Attachment ORDER BY Id", String.class))
                .containsExactly("00P000000000001AAA:1:" + attachments.get(0).get("Id"), "00P000000000002AAA:0:-");
    }

    @Test
    void fileManagerListsDumpedFilesFilteredByName() throws Exception {
        dump("ContentVersion");
        dump("Attachment");
        // The documentPage call returns a single record, version 068000000000002AAA titled Price
        // list, with no newId yet.
        JSONObject documents = call("GET", "/fileManager/documentPage?isDump=1&isUpload=0&current=1&size=10", null).getJSONObject("data");
        JSONArray records = documents.getJSONArray("records");
        assertThat(records).hasSize(1);
        assertThat(records.getJSONObject(0)).containsEntry("id", "068000000000002AAA").containsEntry("fileName", "Price list").containsEntry("isDump", 1);
        assertThat(records.getJSONObject(0).get("newId")).isNull();
        // Name filters by a substring of the file name: rice matches Price list and zzz matches
        // nothing.
        assertThat(call("GET", "/fileManager/documentPage?isDump=1&isUpload=0&Name=rice&current=1&size=10", null).getJSONObject("data").getJSONArray("records")).hasSize(1);
        assertThat(call("GET", "/fileManager/documentPage?isDump=1&isUpload=0&Name=zzz&current=1&size=10", null).getJSONObject("data").getJSONArray("records")).isEmpty();
        // a page counts every match
        JSONObject page = call("GET", "/fileManager/attachmentPage?isDump=1&isUpload=0&current=2&size=1", null).getJSONObject("data");
        // Page 2 of size 1 holds one attachment while total still counts both.
        assertThat(page.getJSONArray("records")).hasSize(1);
        assertThat(page.getIntValue("total")).isEqualTo(2);
        JSONArray attachments = call("GET", "/fileManager/attachmentPage?isDump=1&isUpload=0&Name=note&current=1&size=10", null).getJSONObject("data").getJSONArray("records");
        assertThat(attachments).hasSize(1);
        // note matches notes.txt, whose url is its Id_Name path.
        assertThat(attachments.getJSONObject(0)).containsEntry("fileName", "notes.txt").containsEntry("url", "Attachment/00P000000000002AAA_notes.txt");
    }

    @Test
    void richTextImageMovesFromSourceRecordToTargetRecord() throws Exception {
        dump("Account");
        String account = target.save(target.objects.get("Account"), null, Map.of("Name", "Acme")).getId();
        jdbc.update("UPDATE Account SET new_id = ? WHERE Id = '001000000000001AAA'", account);
        // Three images of one rich text field on Acme. rt1 and rt2 share a field id, and rt3
        // refers to another one.
        jdbc.update("INSERT INTO object_rich_text (Id, record_id, object_api, file_name, field_id, field_api) VALUES "
                + "('rt1', '001000000000001AAA', 'Account', 'logo.png', '0EM000000000001', 'Rich__c'), "
                + "('rt2', '001000000000001AAA', 'Account', 'logo2.png', '0EM000000000001', 'Rich__c'), "
                + "('rt3', '001000000000001AAA', 'Account', 'gone.png', '0EM000000000404', 'Rich__c')");
        // dumpImg takes the source org's session id as its token.
        call("GET", "/fileManager/dumpImg?token=" + session(SOURCE_PORT, "admin@source.org", "source-pass"), null);
        // an image the org does not have stays to be dumped again
        assertThat(jdbc.queryForList("SELECT CONCAT(Id, is_dump, IFNULL(file_url, '-')) FROM object_rich_text WHERE Id = 'rt3'", String.class)).containsExactly("rt30-");
        Map<String, Object> row = jdbc.queryForMap("SELECT file_url, is_dump FROM object_rich_text WHERE Id = 'rt1'");
        assertThat(row.get("is_dump")).isEqualTo(true);
        byte[] image = Files.readAllBytes(FILES.resolve((String) row.get("file_url")));
        // The saved bytes start with the PNG signature.
        assertThat(image).startsWith(0x89, 'P', 'N', 'G');

        // while one image of the field is missing on disk, the field is not written
        Path second = FILES.resolve(jdbc.queryForObject("SELECT file_url FROM object_rich_text WHERE Id = 'rt2'", String.class));
        // rt2's file is moved away for the first upload and put back before the second.
        Files.move(second, WORK.resolve("logo2.png"));
        String token = session(TARGET_PORT, "admin@target.org", "target-pass");
        call("GET", "/fileManager/uploadImg?token=" + token, null);
        // The pause gives the first upload time to look for rt2's file before the file returns.
        Thread.sleep(500);
        Files.move(WORK.resolve("logo2.png"), second);
        call("GET", "/fileManager/uploadImg?token=" + token, null);
        // Upload finishes in the background, so this polls up to 100 times at 100 ms until both
        // rows have is_upload 1.
        for (int i = 0; i < 100 && jdbc.queryForObject("SELECT COUNT(*) FROM object_rich_text WHERE is_upload = 1", Integer.class) < 2; i++) {
            Thread.sleep(100);
        }
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM object_rich_text WHERE is_upload = 1", Integer.class)).isEqualTo(2);
        String encoded = Base64.getEncoder().encodeToString(image);
        // The target field is rebuilt with each image inlined as a base64 data URI, in row order,
        // with alt set to the file name.
        assertThat((String) target.record("Account", account).get("Rich__c"))
                .isEqualTo("<p><img src=\"data:image/png;base64," + encoded + "\" alt=\"logo.png\"></img></p>"
                        + "<p><img src=\"data:image/png;base64," + encoded + "\" alt=\"logo2.png\"></img></p>");
    }
}
