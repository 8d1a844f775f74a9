/*
 * Tests a full enable–disable–enable cycle in one working folder. The first start writes both
 * default files and creates the four database tables. It also serves the status endpoint on the
 * edited port. Shutdown must clear the API provider and free the port. A config edited on disk
 * must survive the next start, as must the audit row written before shutdown.
 */
package com.nortanix.comparator;

import static org.junit.jupiter.api.Assertions.*;

import com.nortanix.comparator.api.ComparatorProvider;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class LifecycleTest extends StandInTest {
    @Test
    void enablesServesDisablesAndKeepsEditedConfig() throws Exception {
        // Moves the web port so the test can probe it and bind it afterwards.
        enable("port: 8087", "port: 28087");
        Path config = dataFolder().resolve("config.yml");
        assertTrue(Files.exists(config) && Files.exists(dataFolder().resolve("rewards.yml")));
        assertTrue(run("comparator").contains("reload"), "comparator help");
        assertEquals(List.of("analytics_samples", "audit_log", "comparator_kv", "statistics"),
                rows("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name"));
        HttpURLConnection http = (HttpURLConnection) URI.create("http://127.0.0.1:28087/api/status").toURL().openConnection();
        // The status endpoint needs the token header; the request sends the configured value.
        http.setRequestProperty("X-Comparator-Token", "change-me");
        assertEquals(200, http.getResponseCode());
        assertTrue(new String(http.getInputStream().readAllBytes()).startsWith("{\"platform\":\"Comparator\",\"state\":\"IN_LOBBY\""));
        run("comparator team create red");

        server.shutdown();
        assertTrue(ComparatorProvider.find().isEmpty());
        // Binding the same port proves the web server released it on shutdown.
        new ServerSocket(28087, 1, InetAddress.getByName("127.0.0.1")).close();

        Files.writeString(config, Files.readString(config).replace("title: COMPARATOR", "title: MINE"));
        enable();
        // The second start leaves an existing config file as it is rather than rewriting it.
        assertTrue(Files.readString(config).contains("title: MINE"));
        // The only audit row is the team creation from the first run.
        assertEquals(List.of("CONSOLE|team.create|red"), rows("SELECT actor, action, target FROM audit_log"));
    }
}
