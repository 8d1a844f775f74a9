/*
 * A single callback that runs an event at a location.
 */
package com.nortanix.comparator.worldevent;

import org.bukkit.Location;
import org.bukkit.World;

@FunctionalInterface
public interface WorldEventExecutor {
    void execute(World world, Location location);
}
