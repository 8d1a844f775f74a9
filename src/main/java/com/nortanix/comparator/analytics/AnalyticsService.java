/*
 * Periodically stores server and game counts in the database while analytics is enabled in config.
 * start schedules sample on a repeating global timer and stop cancels it. Each sample reads counts
 * from the injected player, team, zone, elimination, event and statistics services, plus the
 * database's own pending-write count.
 */
package com.nortanix.comparator.analytics;

import com.nortanix.comparator.config.ComparatorConfig;
import com.nortanix.comparator.elimination.EliminationService;
import com.nortanix.comparator.event.EventService;
import com.nortanix.comparator.persistence.DatabaseService;
import com.nortanix.comparator.platform.ComparatorService;
import com.nortanix.comparator.platform.ComparatorTask;
import com.nortanix.comparator.platform.SchedulerService;
import com.nortanix.comparator.player.CompetitorService;
import com.nortanix.comparator.statistic.StatisticsService;
import com.nortanix.comparator.team.TeamService;
import com.nortanix.comparator.zone.ZoneService;

import java.time.Duration;
import java.time.Instant;

import org.bukkit.Bukkit;

public final class AnalyticsService implements ComparatorService {
    private final ComparatorConfig config;
    private final DatabaseService database;
    private final SchedulerService scheduler;
    private final EventService events;
    private final TeamService teams;
    private final ZoneService zones;
    private final EliminationService eliminations;
    private final StatisticsService statistics;
    private final CompetitorService competitors;
    /**
     * Starts as the no-op task, so stop can cancel it even when start returned early or never ran.
     */
    private ComparatorTask sampleTask = ComparatorTask.NOOP;

    public AnalyticsService(ComparatorConfig config, DatabaseService database, SchedulerService scheduler, EventService events, TeamService teams, ZoneService zones, EliminationService eliminations, StatisticsService statistics, CompetitorService competitors) {
        this.config = config;
        this.database = database;
        this.scheduler = scheduler;
        this.events = events;
        this.teams = teams;
        this.zones = zones;
        this.eliminations = eliminations;
        this.statistics = statistics;
        this.competitors = competitors;
    }

    @Override
    public String name() {
        return "analytics";
    }

    @Override
    public void start() {
        if (!config.analyticsEnabled()) {
            return;
        }
        // The configured interval is clamped to at least five seconds: 2 becomes 5, while 30 stays
        // 30. The same value is the initial delay, so the first sample arrives one interval after
        // start.
        Duration interval = Duration.ofSeconds(Math.max(5, config.analyticsSampleIntervalSeconds()));
        sampleTask = scheduler.runGlobalTimer(this::sample, interval, interval);
    }

    @Override
    public void stop() {
        sampleTask.cancel();
    }

    /**
     * Runs on the global timer and passes one set of counts to the database, stamped with the
     * current epoch milliseconds.
     */
    private void sample() {
        database.saveAnalytics(
                Instant.now().toEpochMilli(),
                Bukkit.getOnlinePlayers().size(),
                competitors.aliveCount(),
                teams.teams().size(),
                zones.zones().size(),
                eliminations.records().size(),
                events.events().size(),
                statistics.snapshot().size(),
                database.pendingWrites()
        );
    }
}
