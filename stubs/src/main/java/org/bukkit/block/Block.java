// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    Material getType();
    void setType(Material type);
    boolean isPassable();
    boolean isLiquid();
    Location getLocation();
    int getX();
    int getY();
    int getZ();
    World getWorld();
}
