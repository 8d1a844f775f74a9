// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface World {
    UUID getUID();
    String getName();
    Location getSpawnLocation();
    int getHighestBlockYAt(int x, int z);
    Block getBlockAt(int x, int y, int z);
    int getMinHeight();
    int getMaxHeight();
    void setPVP(boolean pvp);
    boolean getPVP();
    <T> boolean setGameRule(GameRule<T> rule, T value);
    <T> T getGameRuleValue(GameRule<T> rule);
    void setTime(long time);
    long getTime();
    void setStorm(boolean storm);
    boolean hasStorm();
    WorldBorder getWorldBorder();
    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);
    Entity spawnEntity(Location location, EntityType type);
    Item dropItem(Location location, ItemStack item);
    Item dropItemNaturally(Location location, ItemStack item);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void spawnParticle(Particle particle, Location location, int count);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);
    List<Player> getPlayers();
    List<Entity> getEntities();
}
