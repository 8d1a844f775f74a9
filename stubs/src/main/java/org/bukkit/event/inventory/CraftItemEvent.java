// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Recipe;

/** Has its own handler list, so InventoryClickEvent listeners do not receive crafts. */
public class CraftItemEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Recipe recipe;
    private final HumanEntity who;
    private boolean cancelled;

    public CraftItemEvent(Recipe recipe, HumanEntity who) {
        this.recipe = recipe;
        this.who = who;
    }

    public Recipe getRecipe() { return recipe; }
    public HumanEntity getWhoClicked() { return who; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
