/*
 * Tests that bStats metrics start only when a plug-in id is set and metrics are enabled. It runs
 * three enables in turn and checks the log and the bStats config file after each one. With the
 * default id, only a hint is logged. With an id set but metrics off, nothing is logged. With both
 * in place, metrics start and the bStats config file is created.
 */
package com.nortanix.comparator;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class MetricsTest extends StandInTest {
    @Test
    void startsBStatsOnlyWithPluginIdAndMetricsEnabled() throws Exception {
        // The bStats config file appears only once metrics start.
        Path bStats = workDir.resolve("plugins/bStats/config.yml");
        String started = "bStats metrics started (plugin id 4242).", hint = "set metrics.plugin-id in config.yml";

        enable();
        String log = String.join("\n", server.output());
        assertTrue(log.contains(hint) && !log.contains("bStats metrics started") && !Files.exists(bStats), log);
        server.shutdown();

        // Sets the plug-in id and flips the nested metrics flag to false, using the bundled file's
        // exact layout.
        enable("plugin-id: 0", "plugin-id: 4242", "metrics:\n  enabled: true", "metrics:\n  enabled: false");
        log = String.join("\n", server.output());
        assertFalse(log.contains(started) || log.contains(hint) || Files.exists(bStats), log);
        server.shutdown();

        enable("plugin-id: 0", "plugin-id: 4242");
        log = String.join("\n", server.output());
        assertTrue(log.contains(started) && !log.contains(hint) && Files.exists(bStats), log);
    }
}
