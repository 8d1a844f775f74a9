// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit;

import org.bukkit.block.data.BlockData;

/** Kind: 0 item only, 1 block without collision, 2 solid block. */
public enum Material {
    AIR(1), BEDROCK(2), DIRT(2), GRASS_BLOCK(2), STONE(2), OAK_PLANKS(2), CRAFTING_TABLE(2), CACTUS(2), MAGMA_BLOCK(2),
    CAMPFIRE(2), SOUL_CAMPFIRE(2), FIRE(1), SOUL_FIRE(1), POWDER_SNOW(1), WATER(1), LAVA(1), LODESTONE(2), HOPPER(2),
    COMPARATOR(2), PLAYER_HEAD(2), BEACON(2), GRAY_STAINED_GLASS_PANE(2), BLACK_STAINED_GLASS_PANE(2),
    LIME_STAINED_GLASS_PANE(2), BARRIER(2), ANVIL(2), GOLD_BLOCK(2), TNT(2), WHITE_BANNER(1, 16), RED_BANNER(1, 16),
    DIAMOND(0), GOLDEN_APPLE(0), ENDER_PEARL(0, 16), IRON_INGOT(0), GOLD_INGOT(0), EXPERIENCE_BOTTLE(0), STICK(0),
    BOOK(0), CLOCK(0), COMPASS(0), PAPER(0), NAME_TAG(0), MAP(0), FILLED_MAP(0), EMERALD(0), IRON_SWORD(0, 1),
    DIAMOND_SWORD(0, 1), GOLDEN_HELMET(0, 1), TOTEM_OF_UNDYING(0, 1), ARROW(0), SPECTRAL_ARROW(0), NETHER_STAR(0),
    HEART_OF_THE_SEA(0), REDSTONE(0), ENCHANTED_BOOK(0, 1);

    private final int kind;
    private final int maxStack;

    Material(int kind) { this(kind, 64); }

    Material(int kind, int maxStack) {
        this.kind = kind;
        this.maxStack = maxStack;
    }

    public boolean isBlock() { return kind > 0; }
    public boolean isSolid() { return kind == 2; }
    public int getMaxStackSize() { return maxStack; }

    public BlockData createBlockData() {
        if (!isBlock()) throw new IllegalArgumentException(this + " is not a block");
        return () -> this;
    }
}
