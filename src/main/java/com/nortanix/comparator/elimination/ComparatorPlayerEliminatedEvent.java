/*
 * Carries one EliminationRecord through the Bukkit event system so listeners can react to a player
 * leaving play; the static handler list is shared by every instance, as Bukkit requires for custom
 * events.
 */
package com.nortanix.comparator.elimination;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** Event-bus wrapper around the immutable elimination record. */
public final class ComparatorPlayerEliminatedEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final EliminationRecord record;

    public ComparatorPlayerEliminatedEvent(EliminationRecord record) {
        this.record = record;
    }

    public EliminationRecord record() { return record; }
    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
