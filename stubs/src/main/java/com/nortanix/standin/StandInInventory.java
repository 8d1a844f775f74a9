// Stand-in for the Paper API (stubs/): the plain server behind it.
package com.nortanix.standin;

import java.util.Arrays;
import java.util.HashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Stores copies of the stacks it is given and hands out the stored stacks themselves, as Bukkit's mirrors do. */
public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;

    StandInInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    Component title() { return title; }
    @Override public int getSize() { return items.length; }
    @Override public synchronized ItemStack getItem(int index) { return items[index]; }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType() == Material.AIR || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            // A null stack fails here with a NullPointerException, whereas Bukkit rejects it with
            // an IllegalArgumentException.
            ItemStack stack = stacks[i];
            int left = stack.getAmount();
            int max = stack.getType().getMaxStackSize();
            for (int slot = 0; slot < items.length && left > 0; slot++) {
                ItemStack here = items[slot];
                if (here != null && here.isSimilar(stack) && here.getAmount() < max) {
                    int moved = Math.min(left, max - here.getAmount());
                    here.setAmount(here.getAmount() + moved);
                    left -= moved;
                }
            }
            for (int slot = 0; slot < items.length && left > 0; slot++) {
                if (items[slot] == null) {
                    items[slot] = stack.clone();
                    items[slot].setAmount(Math.min(left, max));
                    left -= items[slot].getAmount();
                }
            }
            if (left > 0) {
                ItemStack rest = stack.clone();
                rest.setAmount(left);
                leftovers.put(i, rest);
            }
        }
        return leftovers;
    }

    @Override public InventoryHolder getHolder() { return holder; }
    @Override public synchronized ItemStack[] getContents() { return items.clone(); }
    @Override public synchronized void clear() { Arrays.fill(items, null); }

    /** The 36 storage slots: 0-8 the hotbar, 9-35 the rest. */
    static final class OfPlayer extends StandInInventory implements PlayerInventory {
        /**
         * Only the 36 storage slots exist, while a Paper player inventory has 41, which adds armor
         * and the off-hand.
         */
        OfPlayer(Player player) { super(player, 36, Component.text("Inventory")); }
    }
}
