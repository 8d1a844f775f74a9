/*
 * Fixed set of game phases, each with three flags in the order PvP, statistics and event systems.
 * GameStateService reads only pvpEnabled when it applies world rules. IN_GAME is the only phase
 * with all three flags on.
 */
package com.nortanix.comparator.gamestate;

public enum GameState {
    IN_LOBBY(false, false, false),
    PRE_GAME(false, false, true),
    IN_GAME(true, true, true),
    PAUSED(false, false, true),
    POST_GAME(false, true, false);

    private final boolean pvpEnabled;
    private final boolean statisticsEnabled;
    private final boolean eventSystemsEnabled;

    GameState(boolean pvpEnabled, boolean statisticsEnabled, boolean eventSystemsEnabled) {
        this.pvpEnabled = pvpEnabled;
        this.statisticsEnabled = statisticsEnabled;
        this.eventSystemsEnabled = eventSystemsEnabled;
    }

    public boolean pvpEnabled() {
        return pvpEnabled;
    }

    public boolean statisticsEnabled() {
        return statisticsEnabled;
    }

    public boolean eventSystemsEnabled() {
        return eventSystemsEnabled;
    }
}
