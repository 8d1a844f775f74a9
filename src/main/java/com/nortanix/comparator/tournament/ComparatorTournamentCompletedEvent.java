/*
 * A Bukkit event that TournamentService publishes once a tournament's bracket is fully resolved,
 * carrying the tournament and the champion key it chose. Bukkit finds listeners through the static
 * handler list, so getHandlers and getHandlerList return the same shared instance.
 */
package com.nortanix.comparator.tournament;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class ComparatorTournamentCompletedEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Tournament tournament;
    /**
     * The champion can be null for a round robin in which no match recorded a winner.
     */
    private final String champion;

    public ComparatorTournamentCompletedEvent(Tournament tournament, String champion) {
        this.tournament = tournament;
        this.champion = champion;
    }

    public Tournament tournament() {
        return tournament;
    }

    public String champion() {
        return champion;
    }

    @NotNull
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
