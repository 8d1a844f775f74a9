// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit;

public final class NamespacedKey {
    private final String value;

    private NamespacedKey(String value) { this.value = value; }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft:" + key); }
    @Override public boolean equals(Object o) { return o instanceof NamespacedKey k && k.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }
    @Override public String toString() { return value; }
}
