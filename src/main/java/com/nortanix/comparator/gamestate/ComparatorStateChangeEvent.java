/*
 * Bukkit event that carries one StateTransition. GameStateService publishes it only when the state
 * actually changes. Bukkit looks up listeners through the static handler list, so every instance
 * shares that list and both getHandlers and getHandlerList return it.
 */
package com.nortanix.comparator.gamestate;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class ComparatorStateChangeEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();
    private final StateTransition transition;

    public ComparatorStateChangeEvent(StateTransition transition) {
        this.transition = transition;
    }

    public StateTransition transition() {
        return transition;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
