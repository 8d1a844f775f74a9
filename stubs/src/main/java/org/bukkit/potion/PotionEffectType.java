// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.potion;

public final class PotionEffectType {
    public static final PotionEffectType SLOWNESS = new PotionEffectType("SLOWNESS");

    private final String name;

    private PotionEffectType(String name) { this.name = name; }

    public String getName() { return name; }
    @Override public String toString() { return name; }
}
