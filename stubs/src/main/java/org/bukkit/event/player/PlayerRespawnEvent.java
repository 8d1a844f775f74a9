// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Bukkit's event also has a settable respawn location; this stub has none.
 */
public class PlayerRespawnEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;

    public PlayerRespawnEvent(Player player) { this.player = player; }
    public Player getPlayer() { return player; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
