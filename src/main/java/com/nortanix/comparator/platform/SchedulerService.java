/*
 * Scheduling abstraction the services depend on. Every method returns a cancel handle except
 * runAsync, which returns a future completed when the task ends. It extends ComparatorService, so
 * the container manages its lifecycle.
 */
package com.nortanix.comparator.platform;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public interface SchedulerService extends ComparatorService {
    ComparatorTask runGlobal(Runnable task);

    ComparatorTask runGlobalLater(Runnable task, Duration delay);

    ComparatorTask runGlobalTimer(Runnable task, Duration delay, Duration period);

    ComparatorTask runAtLocation(Location location, Runnable task);

    ComparatorTask runAtEntity(Entity entity, Runnable task);

    ComparatorTask runAtEntityTimer(Entity entity, Runnable task, Duration delay, Duration period);

    CompletableFuture<Void> runAsync(Runnable task);
}
