// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    /** Tops up similar stacks, then fills empty slots; returns what did not fit, keyed by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    InventoryHolder getHolder();
    ItemStack[] getContents();
    void clear();
}
