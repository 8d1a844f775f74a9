/*
 * Fires Bukkit events through the plugin manager on the global region scheduler, so publish
 * returns before any listener runs.
 */
package com.nortanix.comparator.platform;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;

public final class ComparatorEventBus {
    private final SchedulerService scheduler;

    public ComparatorEventBus(SchedulerService scheduler) {
        this.scheduler = scheduler;
    }

    public void publish(Event event) {
        scheduler.runGlobal(() -> Bukkit.getPluginManager().callEvent(event));
    }
}
