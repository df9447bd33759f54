/*
 * Shared base for the integration tests. A static block recreates the data_dump_test database from
 * schema.sql and starts the OSS stub and GreenMail before Spring boots. properties() then points
 * the application's datasource, mail, executor, Salesforce file URLs, file path and OSS endpoint
 * at them. Before each test, resetState() restores the tables and restarts both Salesforce stubs
 * on ports fixed at class loading, so the application's settings stay valid for every test.
 * Subclasses reach the running app over HTTP through call() and dump(), and reach the database
 * through jdbc.
 */
package com.zalrelix.datadump;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.icegreen.greenmail.util.GreenMail;
import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.FileSystemUtils;

import stub.oss.OssStub;
import stub.salesforce.SalesforceStub;

/**
 * Boots the whole program against a database the tests create, with the Salesforce stand-ins
 * (source and target org), the OSS stand-in and GreenMail on free ports. Every test starts from the
 * schema's seed rows and fresh stand-in data.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class IntegrationTest {

    /**
     * The list serves twice: quoted, inside the NOT IN of resetState, and with its quotes stripped
     * and split, for TRUNCATE. Any table not named here counts as a per-object table and is
     * dropped before each test.
     */
    protected static final String SCHEMA_TABLES = "'data_object','data_field','data_batch','data_batch_history','data_picklist',"
            + "'data_report','data_report_detail','mail_config','org_config','system_config','object_rich_text'";
    /**
     * freePort closes its probe socket before returning, so a port is known to be free only at the
     * moment it is chosen.
     */
    protected static final int SOURCE_PORT = freePort();
    protected static final int TARGET_PORT = freePort();
    protected static final int EXECUTOR_PORT = freePort();
    protected static final Path WORK = Paths.get("target/it").toAbsolutePath();
    protected static final Path FILES = WORK.resolve("file");
    protected static final GreenMail MAIL = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", "smtp"));
    protected static final OssStub OSS;
    /**
     * Not final, because resetState replaces both stubs before every test.
     */
    protected static SalesforceStub source;
    protected static SalesforceStub target;

    static {
        // Spring's datasource needs the database to exist, so it is built here at class loading.
        // This uses a plain JDBC connection to the server with no database selected. The order is
        // drop, create with utf8mb4, USE, then every schema statement.
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "root", "");
             Statement statement = connection.createStatement()) {
            statement.execute("DROP DATABASE IF EXISTS data_dump_test");
            statement.execute("CREATE DATABASE data_dump_test DEFAULT CHARSET utf8mb4");
            statement.execute("USE data_dump_test");
            for (String sql : schema()) {
                statement.execute(sql);
            }
            FileSystemUtils.deleteRecursively(WORK);
            Files.createDirectories(FILES);
            // Port 0 is passed, and the OSS endpoint property later reads the real port back
            // through OSS.getPort().
            OSS = new OssStub(0, WORK.resolve("oss").toString());
            OSS.start();
            MAIL.start();
        } catch (Exception e) {
            // Any failure here fails class initialization, so no test of the class runs against
            // half-built state.
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    protected JdbcTemplate jdbc;
    @Autowired
    protected TestRestTemplate rest;

    @LocalServerPort
    protected int port;

    /** Calls the REST service as its user does and answers the body as JSON. */
    protected JSONObject call(String method, String path, String json) throws Exception {
        // Uses java.net.http against the random server port rather than TestRestTemplate; a null
        // json sends a request with no body.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .build();
        return JSON.parseObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    /** A stock dump of one api through the REST job, as its user starts it. */
    protected void dump(String api) throws Exception {
        // The REST job answers code 0 on success, while the job beans answer 200.
        assertThat(call("POST", "/job/dataDumpManual", "{\"type\":1,\"api\":\"" + api + "\"}").getIntValue("code")).isEqualTo(0);
    }

    /**
     * The suppliers run once Spring builds its environment; by then the static block has set the
     * ports, MAIL and OSS.
     */
    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        registry.add("spring.datasource.url", () -> "jdbc:mysql://127.0.0.1:3306/data_dump_test?useUnicode=true&characterEncoding=utf8");
        registry.add("spring.mail.port", () -> MAIL.getSmtp().getPort());
        registry.add("xxl-job.port", () -> EXECUTOR_PORT);
        registry.add("xxl-job.logPath", () -> WORK.resolve("logs").toString());
        registry.add("sf.file-download-url", () -> "http://127.0.0.1:" + SOURCE_PORT);
        registry.add("sf.file-upload-url", () -> "http://127.0.0.1:" + TARGET_PORT);
        registry.add("file.path", FILES::toString);
        registry.add("aliyun.oss.endpoint", () -> "http://127.0.0.1:" + OSS.getPort());
    }

    static List<String> schema() throws IOException {
        String sql = new String(Files.readAllBytes(Paths.get("src/main/resources/db/schema.sql")), StandardCharsets.UTF_8);
        // Comment lines are blanked first, then the text is split at each ';' and the whitespace
        // after it. For example, "CREATE TABLE a (x INT);\nINSERT INTO a VALUES (1);" gives two
        // statements; the empty piece after the last ';' is dropped by String.split.
        return List.of(sql.replaceAll("(?m)^--.*$", "").trim().split(";\\s*"));
    }

    static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Drops the per-object tables, brings the schema's tables back to their seed rows, points
     * org_config at fresh stand-in orgs and empties the mailbox.
     */
    @BeforeEach
    void resetState() throws Exception {
        // Per-object tables made by createApi or dump are found as those outside SCHEMA_TABLES and
        // dropped, so each test rebuilds them.
        for (String table : jdbc.queryForList("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME NOT IN (" + SCHEMA_TABLES + ")", String.class)) {
            jdbc.execute("DROP TABLE `" + table + "`");
        }
        for (String table : SCHEMA_TABLES.replace("'", "").split(",")) {
            jdbc.execute("TRUNCATE TABLE " + table);
        }
        // Only the INSERT statements run again: the tables were truncated, not dropped, so their
        // CREATE statements are skipped.
        for (String sql : schema()) {
            if (sql.startsWith("INSERT")) {
                jdbc.execute(sql);
            }
        }
        // source is null before the first test, so there are no stubs to stop yet.
        if (source != null) {
            source.stop();
            target.stop();
        }
        // a batch of one record per answer, so that every dump pages
        source = new SalesforceStub(SOURCE_PORT, "stubs/salesforce/data/source.json", 1);
        // The target stub gets 2000 as the same argument, the count of records per answer, and
        // both stubs reload their data from JSON, so changes made in one test do not reach the
        // next.
        target = new SalesforceStub(TARGET_PORT, "stubs/salesforce/data/target.json", 2000);
        source.start();
        target.start();
        setOrg("SOURCE", SOURCE_PORT, "admin@source.org", "source-pass");
        setOrg("TARGET", TARGET_PORT, "admin@target.org", "target-pass");
        FileSystemUtils.deleteRecursively(FILES);
        Files.createDirectories(FILES);
        // Emptying the mailbox lets mail assertions see only the messages sent during the current
        // test.
        MAIL.purgeEmailFromAllMailboxes();
    }

    private void setOrg(String org, int port, String username, String password) {
        // Each org has three org_config codes built from its prefix, such as SOURCE_ORG_URL,
        // SOURCE_ORG_USERNAME and SOURCE_ORG_PASSWORD. The URL points at the stub's SOAP path on
        // the local port. An UPDATE with no matching seed row changes nothing.
        jdbc.update("UPDATE org_config SET value = ? WHERE code = ?", "http://127.0.0.1:" + port + "/services/Soap/u/56.0", org + "_ORG_URL");
        jdbc.update("UPDATE org_config SET value = ? WHERE code = ?", username, org + "_ORG_USERNAME");
        jdbc.update("UPDATE org_config SET value = ? WHERE code = ?", password, org + "_ORG_PASSWORD");
    }
}
