// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit;

public final class GameRule<T> {
    private final String name;

    GameRule(String name) { this.name = name; }
    public String getName() { return name; }
    @Override public String toString() { return name; }
}
