// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Meta keeps only a display name and lore, so isSimilar, equals and hashCode weigh type, amount
 * and those two alone, unlike Bukkit's far fuller item meta.
 */
public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private Meta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }

    /** A copy of the meta, or null for air. */
    public ItemMeta getItemMeta() {
        return type == Material.AIR ? null : meta == null ? new Meta() : meta.clone();
    }

    /**
     * Always returns true without checking the material, while Bukkit returns false when the meta
     * does not apply to the item's type.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : (Meta) itemMeta.clone();
        return true;
    }

    public boolean editMeta(Consumer<? super ItemMeta> editor) {
        ItemMeta edited = getItemMeta();
        if (edited == null) return false;
        editor.accept(edited);
        return setItemMeta(edited);
    }

    /** Same type and meta, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(other.meta, meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(Object o) { return o instanceof ItemStack s && isSimilar(s) && s.amount == amount; }
    @Override public int hashCode() { return Objects.hash(type, amount, meta); }
    @Override public String toString() { return type + " x" + amount; }

    private static final class Meta implements ItemMeta {
        private Component displayName;
        private List<Component> lore;

        @Override public Component displayName() { return displayName; }
        @Override public void displayName(Component displayName) { this.displayName = displayName; }
        @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
        @Override public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : List.copyOf(lore); }

        @Override
        public Meta clone() {
            try {
                return (Meta) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Meta m && Objects.equals(m.displayName, displayName) && Objects.equals(m.lore, lore);
        }

        @Override public int hashCode() { return Objects.hash(displayName, lore); }
    }
}
