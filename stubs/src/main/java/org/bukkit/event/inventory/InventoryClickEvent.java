// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A click at a raw slot of a view: raw slots below the top size are the top inventory's. */
public class InventoryClickEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final InventoryView view;
    private final int rawSlot;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot) {
        this.view = view;
        this.rawSlot = rawSlot;
    }

    /** The top inventory of the view, as in Bukkit. */
    public Inventory getInventory() { return view.getTopInventory(); }
    public InventoryView getView() { return view; }
    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public int getRawSlot() { return rawSlot; }

    /** The slot within the clicked inventory; the player's hotbar (slots 0-8) follows their 27 main slots. */
    public int getSlot() {
        int top = view.getTopInventory().getSize();
        if (rawSlot < top) return rawSlot;
        int slot = rawSlot - top;
        return slot < 27 ? slot + 9 : slot - 27;
    }

    public ItemStack getCurrentItem() {
        Inventory clicked = rawSlot < view.getTopInventory().getSize() ? view.getTopInventory() : view.getBottomInventory();
        return clicked.getItem(getSlot());
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
