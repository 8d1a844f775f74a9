// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
}
