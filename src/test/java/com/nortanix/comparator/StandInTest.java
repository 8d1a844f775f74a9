package com.nortanix.comparator;

import com.nortanix.comparator.api.ComparatorApi;
import com.nortanix.comparator.api.ComparatorProvider;
import com.nortanix.standin.StandInServer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the plug-in as the server loads it: from its plugin.yml, in a fresh stand-in server with
 * its own working folder.
 */
abstract class StandInTest {
    /**
     * JUnit gives each test a fresh folder, so no config or database carries over between tests.
     */
    @TempDir
    Path workDir;
    StandInServer server;

    /** Enables the plug-in; each pair of arguments first replaces a text of the bundled config.yml. */
    void enable(String... configEdits) throws IOException {
        // Without edits no config.yml is written, and the plug-in uses what is already in its data
        // folder.
        if (configEdits.length > 0) {
            String config;
            try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
                config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // Edits come in pairs, and an odd count throws ArrayIndexOutOfBoundsException. replace
            // changes every literal match and does nothing when the text is missing, so a stale
            // edit passes silently.
            for (int i = 0; i < configEdits.length; i += 2) {
                config = config.replace(configEdits[i], configEdits[i + 1]);
            }
            // Written before the server starts, so the plug-in reads it on enable.
            Files.createDirectories(dataFolder());
            Files.writeString(dataFolder().resolve("config.yml"), config);
        }
        // The line sink discards output. Tests read server.output() instead.
        server = StandInServer.start(workDir, line -> {});
        server.load(ComparatorPlugin.class.getClassLoader());
    }

    @AfterEach
    void shutdownServer() {
        // Null when the test never enabled. A test that shuts down and enables again leaves only
        // its newest server here.
        if (server != null) {
            server.shutdown();
        }
    }

    Path dataFolder() {
        return workDir.resolve("plugins/Comparator");
    }

    ComparatorApi api() {
        return ComparatorProvider.get();
    }

    /** Runs console lines one tick apart, as typed, and returns what they printed. */
    String run(String... lines) {
        // Remembers the output size so only lines from these commands are returned.
        int from = server.output().size();
        for (String line : lines) {
            server.run(line);
            // One tick after each line lets work scheduled for the next tick run before the next
            // command.
            server.tick(1);
        }
        List<String> output = server.output();
        return String.join("\n", output.subList(from, output.size()));
    }

    /** Lets running async flushes finish, flushes the rest, then answers the rows, columns joined by '|'. */
    List<String> rows(String query, String... parameters) throws SQLException {
        // Waiting first lets in-flight async writes finish, and the flush then writes what is
        // still queued, so the separate connection sees every row.
        server.awaitAsync();
        api().database().flush();
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dataFolder().resolve("comparator.db"));
             PreparedStatement statement = connection.prepareStatement(query)) {
            // Parameters bind as strings, starting at index 1.
            for (int i = 0; i < parameters.length; i++) {
                statement.setString(i + 1, parameters[i]);
            }
            ResultSet result = statement.executeQuery();
            while (result.next()) {
                List<String> columns = new ArrayList<>();
                for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                    columns.add(result.getString(i));
                }
                rows.add(String.join("|", columns));
            }
        }
        return rows;
    }
}
