/*
 * Stores plugin data in a SQLite file through one shared JDBC connection. start opens the file,
 * creates four tables and schedules a global timer that hands flush to an async task at each
 * configured interval. The save methods only queue SqlWrite lambdas, which flush later drains in
 * batches inside a transaction. loadStatistics reads the statistics table back, and stop cancels
 * the timer, runs a last flush on the calling thread and closes the connection. flush and
 * loadStatistics both lock on the service, so they never use the connection at the same time.
 */
package com.nortanix.comparator.persistence;

import com.nortanix.comparator.config.ComparatorConfig;
import com.nortanix.comparator.platform.ComparatorService;
import com.nortanix.comparator.platform.ComparatorTask;
import com.nortanix.comparator.platform.SchedulerService;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * SQLite persistence. Gameplay code enqueues write operations; a periodic async task flushes them in
 * a transaction.
 */
public final class DatabaseService implements ComparatorService {
    /** SQLite's result code for a broken constraint, which fails the same way on every retry. */
    private static final int SQLITE_CONSTRAINT = 19;

    private final JavaPlugin plugin;
    private final ComparatorConfig config;
    private final SchedulerService scheduler;
    /**
     * Holds writes waiting for the next flush; it is a deque so that a failed batch can be pushed
     * back onto the front.
     */
    private final ConcurrentLinkedDeque<SqlWrite> writes = new ConcurrentLinkedDeque<>();
    /**
     * Null until start succeeds; enabled() is just a null check on it.
     */
    private Connection connection;
    /**
     * Starts as the no-op task, so stop can cancel it even when the database is disabled or failed
     * to start.
     */
    private ComparatorTask flushTask = ComparatorTask.NOOP;

    public DatabaseService(JavaPlugin plugin, ComparatorConfig config, SchedulerService scheduler) {
        this.plugin = plugin;
        this.config = config;
        this.scheduler = scheduler;
    }

    @Override
    public String name() {
        return "database";
    }

    @Override
    public void start() {
        // With the database disabled, connection stays null, so every enqueue, load and flush does
        // nothing.
        if (!config.databaseEnabled()) {
            return;
        }
        try {
            File databaseFile = databaseFile();
            File parent = databaseFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // Loads the SQLite JDBC driver class so that DriverManager can serve the jdbc:sqlite:
            // URL.
            Class.forName("org.sqlite.JDBC");
            connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());
            connection.setAutoCommit(true);
            createSchema();
            // The timer fires on the global scheduler, but the flush itself is passed to runAsync
            // so the SQL work runs off that thread. The same interval is the initial delay and the
            // period, so a 30-second setting means the first flush comes 30 seconds after start.
            flushTask =
                    scheduler.runGlobalTimer(
                            () -> scheduler.runAsync(this::flush),
                            Duration.ofSeconds(config.databaseFlushIntervalSeconds()),
                            Duration.ofSeconds(config.databaseFlushIntervalSeconds()));
        } catch (SQLException | ClassNotFoundException exception) {
            // On failure the connection is closed and left null, so enabled() is false and later
            // enqueue calls are dropped.
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException closeException) {
                    exception.addSuppressed(closeException);
                }
                connection = null;
            }
            plugin.getLogger().log(Level.SEVERE, "Failed to start Comparator database.", exception);
        }
    }

    @Override
    public void stop() {
        // Cancelling first stops the timer from starting new flushes. The final flush then runs on
        // the calling thread, waiting on the lock for any flush already in progress.
        flushTask.cancel();
        flush();
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException exception) {
                plugin.getLogger().log(Level.WARNING, "Failed to close Comparator database.", exception);
            }
        }
    }

    public boolean enabled() {
        return connection != null;
    }

    /**
     * ConcurrentLinkedDeque.size walks the whole queue, so this costs time in proportion to the
     * pending writes.
     */
    public int pendingWrites() {
        return writes.size();
    }

    /**
     * Writes queued while disabled are silently dropped. Otherwise a flush runs writes in the
     * order they were enqueued.
     */
    public void enqueue(SqlWrite write) {
        if (!enabled()) {
            return;
        }
        writes.add(write);
    }

    public void saveKeyValue(String category, String id, String payload) {
        // Upserts on the (category, id) primary key, so a second save for the same pair replaces
        // payload and updated_at instead of failing. updated_at comes from Instant.now inside the
        // lambda, so it records flush time, not the time of the save call.
        enqueue(
                connection -> {
                    try (PreparedStatement statement =
                                    connection.prepareStatement(
                                            """
                                            INSERT INTO comparator_kv(category, id, payload, updated_at)
                                            VALUES(?, ?, ?, ?)
                                            ON CONFLICT(category, id) DO UPDATE SET payload = excluded.payload, updated_at = excluded.updated_at
                                            """)) {
                        statement.setString(1, category);
                        statement.setString(2, id);
                        statement.setString(3, payload);
                        statement.setLong(4, Instant.now().toEpochMilli());
                        statement.executeUpdate();
                    }
                });
    }

    public void saveStatistic(UUID playerId, String statistic, long value) {
        // Uses the same upsert pattern keyed by (player_id, statistic), so only the latest value
        // per statistic is kept.
        enqueue(
                connection -> {
                    try (PreparedStatement statement =
                                    connection.prepareStatement(
                                            """
                                            INSERT INTO statistics(player_id, statistic, value, updated_at)
                                            VALUES(?, ?, ?, ?)
                                            ON CONFLICT(player_id, statistic) DO UPDATE SET value = excluded.value, updated_at = excluded.updated_at
                                            """)) {
                        // Player ids are stored as text, which loadStatistics parses back with
                        // UUID.fromString.
                        statement.setString(1, playerId.toString());
                        statement.setString(2, statistic);
                        statement.setLong(3, value);
                        statement.setLong(4, Instant.now().toEpochMilli());
                        statement.executeUpdate();
                    }
                });
    }

    public void saveAudit(String id, long createdAt, String actor, String action, String target, String metadata) {
        enqueue(
                connection -> {
                    // INSERT OR REPLACE replaces the whole row when the id already exists. Unlike
                    // the upserts above, created_at is supplied by the caller.
                    try (PreparedStatement statement =
                                    connection.prepareStatement(
                                            """
                                            INSERT OR REPLACE INTO audit_log(id, created_at, actor, action, target, metadata)
                                            VALUES(?, ?, ?, ?, ?, ?)
                                            """)) {
                        statement.setString(1, id);
                        statement.setLong(2, createdAt);
                        statement.setString(3, actor);
                        statement.setString(4, action);
                        statement.setString(5, target);
                        statement.setString(6, metadata);
                        statement.executeUpdate();
                    }
                });
    }

    /**
     * created_at is the primary key of analytics_samples, so of two samples with the same
     * millisecond the second is dropped.
     */
    public void saveAnalytics(
            long createdAt,
            int onlinePlayers,
            long alivePlayers,
            int teams,
            int zones,
            int eliminations,
            int events,
            int statisticRows,
            int pendingWrites) {
        enqueue(
                connection -> {
                    try (PreparedStatement statement =
                                    connection.prepareStatement(
                                            """
                                            INSERT INTO analytics_samples(created_at, online_players, alive_players, teams, zones, eliminations, events, statistic_rows, pending_writes)
                                            VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)
                                            """)) {
                        statement.setLong(1, createdAt);
                        statement.setInt(2, onlinePlayers);
                        statement.setLong(3, alivePlayers);
                        statement.setInt(4, teams);
                        statement.setInt(5, zones);
                        statement.setInt(6, eliminations);
                        statement.setInt(7, events);
                        statement.setInt(8, statisticRows);
                        statement.setInt(9, pendingWrites);
                        statement.executeUpdate();
                    }
                });
    }

    public Map<UUID, Map<String, Long>> loadStatistics() {
        Map<UUID, Map<String, Long>> loaded = new HashMap<>();
        // Returns an empty map when disabled. After an SQLException it returns whatever rows were
        // read before the error.
        if (!enabled()) {
            return loaded;
        }
        // Shares the lock with flush, so the read never runs while a flush has the connection
        // inside an open transaction.
        synchronized (this) {
            try (Statement statement = connection.createStatement();
                 ResultSet rows = statement.executeQuery("SELECT player_id, statistic, value FROM statistics")) {
                while (rows.next()) {
                    UUID playerId;
                    try {
                        playerId = UUID.fromString(rows.getString("player_id"));
                    } catch (IllegalArgumentException invalid) {
                        // A row whose player_id is not a valid UUID is skipped rather than failing
                        // the whole load.
                        continue;
                    }
                    // Groups rows per player, so (p, kills, 5) and (p, deaths, 2) become p ->
                    // {kills=5, deaths=2}.
                    loaded.computeIfAbsent(playerId, ignored -> new HashMap<>())
                            .put(rows.getString("statistic"), rows.getLong("value"));
                }
            } catch (SQLException exception) {
                plugin.getLogger().log(Level.WARNING, "Failed to load Comparator statistics.", exception);
            }
        }
        return loaded;
    }

    public void flush() {
        if (!enabled()) {
            return;
        }
        // The lock makes sure only one transaction is open on the shared connection at a time, and
        // that batches are taken and written in queue order.
        synchronized (this) {
            List<SqlWrite> batch = new ArrayList<>();
            SqlWrite write;
            // Takes at most 5,000 writes per flush. The rest stay queued, so a larger backlog
            // drains over several intervals.
            while (batch.size() < 5_000 && (write = writes.poll()) != null) {
                batch.add(write);
            }
            // An empty queue returns before autocommit is touched or a transaction is started.
            if (batch.isEmpty()) {
                return;
            }
            try {
                // Turning autocommit off opens one transaction for the batch, so its writes commit
                // together.
                connection.setAutoCommit(false);
                for (SqlWrite entry : batch) {
                    // A savepoint around each write lets one dropped write be undone without
                    // losing the writes before it in the same transaction.
                    Savepoint savepoint = connection.setSavepoint();
                    try {
                        entry.execute(connection);
                    } catch (SQLException failed) {
                        // A write that breaks a constraint, such as a duplicate analytics
                        // timestamp, would fail on every retry, so it alone is undone and dropped.
                        if (failed.getErrorCode() != SQLITE_CONSTRAINT) {
                            throw failed;
                        }
                        connection.rollback(savepoint);
                        plugin.getLogger().log(Level.WARNING, "Dropped a Comparator database write that breaks a constraint.", failed);
                    }
                    // Rolling back to a savepoint in SQLite keeps it open, so it is released on
                    // both paths to stop savepoints piling up within the transaction.
                    connection.releaseSavepoint(savepoint);
                }
                connection.commit();
            } catch (SQLException exception) {
                try {
                    // Any other SQLException leaves the loop and undoes every write of the batch,
                    // including those that had succeeded, and the next flush retries them.
                    connection.rollback();
                } catch (SQLException rollbackException) {
                    exception.addSuppressed(rollbackException);
                }
                plugin.getLogger().log(Level.WARNING, "Failed to flush Comparator database batch.", exception);
                // The failed batch goes back to the front of the queue in its order, so newer
                // writes queued meanwhile still land after it.
                for (int index = batch.size() - 1; index >= 0; index--) {
                    // Pushing from the last entry backwards restores the order: batch a, b, c is
                    // added as c, b, a, which leaves a at the head.
                    writes.addFirst(batch.get(index));
                }
            } finally {
                try {
                    // Runs after commit and after rollback, so loadStatistics and the next flush
                    // always find the connection in autocommit mode.
                    connection.setAutoCommit(true);
                } catch (SQLException exception) {
                    plugin.getLogger()
                            .log(Level.WARNING, "Failed to restore Comparator database autocommit.", exception);
                }
            }
        }
    }

    private File databaseFile() {
        File configured = new File(config.databaseFile());
        // A relative path resolves against the plugin data folder, so comparator.db becomes that
        // folder's comparator.db, while an absolute path is used unchanged.
        return configured.isAbsolute() ? configured : new File(plugin.getDataFolder(), config.databaseFile());
    }

    private void createSchema() throws SQLException {
        // Every statement uses IF NOT EXISTS, so running this on each start keeps existing tables
        // and their rows.
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate(
                    """
                    CREATE TABLE IF NOT EXISTS comparator_kv(
                        category TEXT NOT NULL,
                        id TEXT NOT NULL,
                        payload TEXT NOT NULL,
                        updated_at INTEGER NOT NULL,
                        PRIMARY KEY(category, id)
                    )
                    """);
            statement.executeUpdate(
                    """
                    CREATE TABLE IF NOT EXISTS statistics(
                        player_id TEXT NOT NULL,
                        statistic TEXT NOT NULL,
                        value INTEGER NOT NULL,
                        updated_at INTEGER NOT NULL,
                        PRIMARY KEY(player_id, statistic)
                    )
                    """);
            statement.executeUpdate(
                    """
                    CREATE TABLE IF NOT EXISTS audit_log(
                        id TEXT PRIMARY KEY,
                        created_at INTEGER NOT NULL,
                        actor TEXT NOT NULL,
                        action TEXT NOT NULL,
                        target TEXT NOT NULL,
                        metadata TEXT NOT NULL
                    )
                    """);
            statement.executeUpdate(
                    """
                    CREATE TABLE IF NOT EXISTS analytics_samples(
                        created_at INTEGER PRIMARY KEY,
                        online_players INTEGER NOT NULL,
                        alive_players INTEGER NOT NULL,
                        teams INTEGER NOT NULL,
                        zones INTEGER NOT NULL,
                        eliminations INTEGER NOT NULL,
                        events INTEGER NOT NULL,
                        statistic_rows INTEGER NOT NULL,
                        pending_writes INTEGER NOT NULL
                    )
                    """);
            // Indexes audit entries by created_at, so they can be looked up or ordered by time
            // without scanning the whole table.
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_audit_created ON audit_log(created_at)");
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_analytics_created ON analytics_samples(created_at)");
        }
    }
}
