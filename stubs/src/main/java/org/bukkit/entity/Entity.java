// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

public interface Entity {
    UUID getUniqueId();
    EntityType getType();
    String getName();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    CompletableFuture<Boolean> teleportAsync(Location location);
    void remove();
    boolean isValid();
    EntityScheduler getScheduler();
    void setPersistent(boolean persistent);
    void setGlowing(boolean glowing);
    void setVelocity(Vector velocity);
}
