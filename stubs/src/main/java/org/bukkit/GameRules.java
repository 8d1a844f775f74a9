// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit;

public final class GameRules {
    public static final GameRule<Boolean> IMMEDIATE_RESPAWN = new GameRule<>("immediate_respawn");

    private GameRules() {}
}
