package com.nortanix.comparator;

import static org.junit.jupiter.api.Assertions.*;

import com.nortanix.comparator.api.ComparatorProvider;
import com.nortanix.comparator.persistence.DatabaseService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class ApiAndAnalyticsTest extends StandInTest {
    @Test
    void otherPluginSavesKeyValuesUntilDisabled() throws Exception {
        enable();
        String query = "SELECT category, id, payload FROM comparator_kv ORDER BY category";
        ComparatorProvider.get().database().saveKeyValue("arena", "spawn", "1,64,1");
        ComparatorProvider.get().database().saveKeyValue("kit", "spawn", "sword");
        assertEquals(List.of("arena|spawn|1,64,1", "kit|spawn|sword"), rows(query));
        ComparatorProvider.get().database().saveKeyValue("arena", "spawn", "5,70,5");
        assertEquals(List.of("arena|spawn|5,70,5", "kit|spawn|sword"), rows(query));
        server.shutdown();
        assertThrows(IllegalStateException.class, ComparatorProvider::get);
    }

    @Test
    void failedFlushesKeepQueueOrderAndABrokenWriteSpoilsNoOther() throws Exception {
        enable();
        DatabaseService database = api().database();
        database.saveKeyValue("arena", "spawn", "old");
        // another program holds the write lock, so this flush fails after a newer save was queued
        try (Connection other = DriverManager.getConnection("jdbc:sqlite:" + dataFolder().resolve("comparator.db"));
             Statement lock = other.createStatement()) {
            lock.execute("BEGIN IMMEDIATE");
            CompletableFuture<Void> flush = CompletableFuture.runAsync(database::flush);
            while (database.pendingWrites() > 0) {
                Thread.onSpinWait();
            }
            database.saveKeyValue("arena", "spawn", "new");
            flush.join();
        }
        assertEquals(List.of("arena|spawn|new"), rows("SELECT category, id, payload FROM comparator_kv"));
        // a second sample in the same millisecond breaks the primary key
        database.saveAnalytics(1L, 1, 1, 0, 0, 0, 0, 0, 0);
        database.saveAnalytics(1L, 2, 2, 0, 0, 0, 0, 0, 0);
        database.saveKeyValue("kit", "spawn", "sword");
        assertEquals(List.of("1|1"), rows("SELECT created_at, online_players FROM analytics_samples"));
        assertEquals(List.of("arena|spawn|new", "kit|spawn|sword"), rows("SELECT category, id, payload FROM comparator_kv ORDER BY category"));
        assertEquals(0, database.pendingWrites());
    }

    @Test
    void samplesCountsAtMostEveryFiveSeconds() throws Exception {
        enable("analytics-sample-interval-seconds: 30", "analytics-sample-interval-seconds: 1");
        run("join Alice", "join Bob", "join Carol", "quit Carol", "comparator team create red", "comparator eliminate Bob");
        server.tick(93);
        assertEquals(List.of(), rows("SELECT * FROM analytics_samples"));
        server.tick(1);
        assertEquals(List.of("2|2|1|0|1|1|1"),
                rows("SELECT online_players, alive_players, teams, zones, eliminations, events, count(*) FROM analytics_samples"));
    }

    @Test
    void writesNoSamplesWhenDisabled() throws Exception {
        enable("analytics-sample-interval-seconds: 30", "analytics-sample-interval-seconds: 5",
                "analytics:\n  enabled: true", "analytics:\n  enabled: false");
        run("join Alice");
        server.tick(200);
        assertEquals(List.of(), rows("SELECT * FROM analytics_samples"));
    }
}
