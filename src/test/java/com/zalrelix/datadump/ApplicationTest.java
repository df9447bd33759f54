/*
 * Checks that the running application answers the config endpoints with its seeded rows, and that
 * the executor's server accepts a socket connection.
 */
package com.zalrelix.datadump;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.Socket;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ApplicationTest extends IntegrationTest {

    @Test
    void startsWithSeedRowsAndExecutor() throws Exception {
        Map<?, ?> config = rest.getForObject("/systemConfig", Map.class);
        assertThat(config.get("code")).isEqualTo(0);
        assertThat(config.get("data").toString()).contains("BATCH_TYPE", "EXECUTOR_SIZE", "FILE_TRANSFORM_PATH");
        Map<?, ?> orgs = rest.getForObject("/orgConfig", Map.class);
        // The org config endpoint returns six seeded rows.
        assertThat((java.util.List<?>) orgs.get("data")).hasSize(6);
        // the executor's server starts in its own thread
        for (int i = 0; ; i++) {
            // A successful connect ends the loop right away, and the socket is closed by
            // try-with-resources.
            try (Socket socket = new Socket("127.0.0.1", EXECUTOR_PORT)) {
                break;
            } catch (java.net.ConnectException e) {
                // The test fails after 50 refused connects, so the wait is bounded at about five
                // seconds of 100 ms sleeps.
                assertThat(i).isLessThan(50);
                Thread.sleep(100);
            }
        }
    }
}
