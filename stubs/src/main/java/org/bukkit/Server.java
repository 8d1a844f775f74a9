// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scoreboard.ScoreboardManager;

public interface Server {
    String getName();
    String getVersion();
    boolean getOnlineMode();
    PluginManager getPluginManager();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    /** Case-insensitive: an exact name first, else the shortest online name starting with it. */
    Player getPlayer(String name);
    Player getPlayerExact(String name);
    List<World> getWorlds();
    ConsoleCommandSender getConsoleSender();
    PluginCommand getPluginCommand(String name);
    boolean dispatchCommand(CommandSender sender, String commandLine);
    int broadcast(Component message);
    ScoreboardManager getScoreboardManager();
    Inventory createInventory(InventoryHolder owner, int size, Component title);
    GlobalRegionScheduler getGlobalRegionScheduler();
    RegionScheduler getRegionScheduler();
    AsyncScheduler getAsyncScheduler();
}
