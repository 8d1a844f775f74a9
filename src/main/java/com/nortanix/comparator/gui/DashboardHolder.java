/*
 * Inventory holder that tags a dashboard inventory with the page and query it was built for, so
 * code that has the inventory can read them back from its holder.
 */
package com.nortanix.comparator.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

final class DashboardHolder implements InventoryHolder {

    private final DashboardPage page;
    private final DashboardQuery query;
    private Inventory inventory;

    DashboardHolder(DashboardPage page, DashboardQuery query) {
        this.page = page;
        this.query = query;
    }

    DashboardPage page() {
        return page;
    }

    DashboardQuery query() {
        return query;
    }

    /**
     * The inventory is attached after construction, and getInventory returns null until this has
     * been called.
     */
    void inventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }
}
