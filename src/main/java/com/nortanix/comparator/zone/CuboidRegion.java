package com.nortanix.comparator.zone;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * An axis-aligned block region used for zone containment checks.
 */
public record CuboidRegion(
        UUID worldId,
        int minX,
        int minY,
        int minZ,
        int maxX,
        int maxY,
        int maxZ
) {
    /**
     * Builds a square region of the given radius around a centre,
     * spanning the world's full build height.
     */
    public static CuboidRegion around(Location center, int radius) {
        // The square spans 2*radius+1 blocks per side, e.g. centre x=10 with radius 5 covers
        // 5..15, and Y covers the world's whole min-to-max height.
        return new CuboidRegion(
                center.getWorld().getUID(),
                center.getBlockX() - radius,
                center.getWorld().getMinHeight(),
                center.getBlockZ() - radius,
                center.getBlockX() + radius,
                center.getWorld().getMaxHeight(),
                center.getBlockZ() + radius
        );
    }

    public boolean contains(Location location) {
        World world = location.getWorld();
        // A location with no world, or in another world, is never contained.
        if (world == null || !world.getUID().equals(worldId)) {
            return false;
        }
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        // Both bounds are inclusive on every axis.
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }
}
