/*
 * Implements SchedulerService on Paper's region-aware schedulers. It uses the global region
 * scheduler for server-wide work, the region scheduler for a location, an entity's own scheduler
 * for entity-bound work, and the async scheduler for off-thread work. Each method wraps the
 * Runnable as the Consumer<ScheduledTask> the scheduler expects and returns that task's cancel
 * method as a ComparatorTask. Durations are converted to ticks at 50 ms per tick.
 */
package com.nortanix.comparator.platform;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public final class FoliaSchedulerService implements SchedulerService {
    private final Plugin plugin;

    public FoliaSchedulerService(Plugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    @Override
    public String name() {
        // Fixed name instead of the class-name default from ComparatorService.
        return "scheduler";
    }

    @Override
    public ComparatorTask runGlobal(Runnable task) {
        ScheduledTask scheduledTask = Bukkit.getGlobalRegionScheduler().run(plugin, ignored -> task.run());
        return scheduledTask::cancel;
    }

    @Override
    public ComparatorTask runGlobalLater(Runnable task, Duration delay) {
        ScheduledTask scheduledTask = Bukkit.getGlobalRegionScheduler().runDelayed(plugin, ignored -> task.run(), ticks(delay));
        return scheduledTask::cancel;
    }

    @Override
    public ComparatorTask runGlobalTimer(Runnable task, Duration delay, Duration period) {
        ScheduledTask scheduledTask = Bukkit.getGlobalRegionScheduler().runAtFixedRate(
                plugin,
                ignored -> task.run(),
                ticks(delay),
                ticks(period)
        );
        return scheduledTask::cancel;
    }

    @Override
    public ComparatorTask runAtLocation(Location location, Runnable task) {
        ScheduledTask scheduledTask = Bukkit.getRegionScheduler().run(plugin, location, ignored -> task.run());
        return scheduledTask::cancel;
    }

    @Override
    public ComparatorTask runAtEntity(Entity entity, Runnable task) {
        // The entity scheduler returns null when the entity has already been removed, so callers
        // get NOOP instead of a null handle. The null retired callback means nothing runs in that
        // case.
        ScheduledTask scheduledTask = entity.getScheduler().run(plugin, ignored -> task.run(), null);
        return scheduledTask == null ? ComparatorTask.NOOP : scheduledTask::cancel;
    }

    @Override
    public ComparatorTask runAtEntityTimer(Entity entity, Runnable task, Duration delay, Duration period) {
        ScheduledTask scheduledTask = entity.getScheduler().runAtFixedRate(
                plugin,
                ignored -> task.run(),
                null,
                ticks(delay),
                ticks(period)
        );
        return scheduledTask == null ? ComparatorTask.NOOP : scheduledTask::cancel;
    }

    @Override
    public CompletableFuture<Void> runAsync(Runnable task) {
        // Bridges the fire-and-forget async scheduler into a future: it completes with null on
        // success, or exceptionally with any Throwable the task throws, so callers see failures
        // through the future.
        CompletableFuture<Void> future = new CompletableFuture<>();
        Bukkit.getAsyncScheduler().runNow(plugin, ignored -> {
            try {
                task.run();
                future.complete(null);
            } catch (Throwable throwable) {
                future.completeExceptionally(throwable);
            }
        });
        return future;
    }

    /**
     * Clamps to at least 50 ms and then truncates to whole ticks. For example, 0 ms gives 50 ms
     * and 1 tick, 120 ms gives 2 ticks, and 1999 ms gives 39 ticks.
     */
    private long ticks(Duration duration) {
        long millis = Math.max(50L, duration.toMillis());
        return Math.max(1L, millis / 50L);
    }

    private long millis(Duration duration) {
        return Math.max(1L, duration.toMillis());
    }
}
