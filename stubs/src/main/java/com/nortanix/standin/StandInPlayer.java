// Stand-in for the Paper API (stubs/): the plain server behind it.
package com.nortanix.standin;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scoreboard.Scoreboard;

/** One connection of a player: a rejoin makes a new object with the same UUID. */
public final class StandInPlayer extends StandInEntity.Living implements Player {
    private final String name;
    private final StandInInventory.OfPlayer inventory = new StandInInventory.OfPlayer(this);
    private final View crafting = new View(new StandInInventory(this, 5, Component.text("Crafting")), inventory, this, Component.text("Crafting"));
    private volatile View view;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile Scoreboard scoreboard;
    private volatile String lastTitle;
    private volatile boolean online = true;

    StandInPlayer(StandInServer server, String name, UUID uuid, Location location) {
        super(server, EntityType.PLAYER, uuid, location);
        this.name = name;
        this.scoreboard = server.getMainScoreboard();
    }

    record View(Inventory top, Inventory bottom, HumanEntity player, Component title) implements InventoryView {
        @Override public Inventory getTopInventory() { return top; }
        @Override public Inventory getBottomInventory() { return bottom; }
        @Override public HumanEntity getPlayer() { return player; }
    }

    /** Keeps what the server would have saved from the last session: place, health, effects, game mode, inventory. */
    void restore(StandInPlayer old) {
        teleport(old.getLocation());
        copyFrom(old);
        gameMode = old.gameMode;
        ItemStack[] items = old.inventory.getContents();
        for (int slot = 0; slot < items.length; slot++) {
            inventory.setItem(slot, items[slot]);
        }
    }

    void quit() {
        online = false;
        view = null;
        remove();
    }

    String lastTitle() { return lastTitle; }

    /** The open inventory other than the player's own, or null. */
    View openView() { return view; }
    @Override String detail() { return " " + name; }

    @Override
    void die() {
        Player by = getKiller();
        server.callEvent(new PlayerDeathEvent(this));
        server.print(by == null ? name + " died" : name + " was slain by " + by.getName());
        // The player respawns at once with full health and no effects, whereas on a real server
        // they stay dead until the client asks to respawn.
        reset();
        view = null;
        teleport(getWorld().getSpawnLocation());
        server.callEvent(new PlayerRespawnEvent(this));
    }

    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    /**
     * Every permission follows op status alone, while on Paper a non-op still holds permissions
     * whose default is true, and an op can be denied one explicitly.
     */
    @Override public boolean hasPermission(String permission) { return isOp(); }
    @Override public boolean isOp() { return server.isOp(getUniqueId()); }

    @Override
    public void sendMessage(Component message) {
        if (online) server.print("[" + name + "] " + StandInServer.plain(message));
    }

    @Override
    public void showTitle(Title title) {
        lastTitle = StandInServer.plain(title.title()) + " / " + StandInServer.plain(title.subtitle());
        if (online) server.print("[" + name + "] Title: " + lastTitle);
    }

    @Override public PlayerInventory getInventory() { return inventory; }

    @Override
    public InventoryView openInventory(Inventory opened) {
        view = new View(opened, inventory, this, opened instanceof StandInInventory s ? s.title() : Component.text("Inventory"));
        return view;
    }

    @Override
    public InventoryView getOpenInventory() {
        View open = view;
        return open != null ? open : crafting;
    }

    @Override public void closeInventory() { view = null; }
    @Override public GameMode getGameMode() { return gameMode; }
    /**
     * No PlayerGameModeChangeEvent is called, unlike on Paper, so listeners cannot see or cancel
     * the change.
     */
    @Override public void setGameMode(GameMode mode) { gameMode = mode; }
    @Override public Scoreboard getScoreboard() { return scoreboard; }
    @Override public void setScoreboard(Scoreboard scoreboard) { this.scoreboard = scoreboard; }
}
