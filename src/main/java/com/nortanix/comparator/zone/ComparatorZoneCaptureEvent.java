package com.nortanix.comparator.zone;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when ownership of a zone changes as a result of accumulated
 * presence crossing the configured capture threshold.
 */
public final class ComparatorZoneCaptureEvent extends Event {
    /**
     * Bukkit needs a static HandlerList, returned by both the instance and static getters, for
     * listeners to register.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Zone zone;
    private final String owner;

    public ComparatorZoneCaptureEvent(Zone zone, String owner) {
        // The owner is the new owner key from the capture that fired this event.
        this.zone = zone;
        this.owner = owner;
    }

    public Zone zone() {
        return zone;
    }

    /**
     * {@code player:&lt;uuid&gt;} for solo ownership or {@code team:&lt;id&gt;}
     * for team ownership.
     */
    public String owner() {
        return owner;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
