/*
 * Keeps a registry of named events keyed by normalized id and tracks which one is active. Each
 * lifecycle change of the active event is coupled to a GameStateService transition. start() can
 * seed a READY default event, and start(id, actor) makes any event active and running. After that,
 * pause, resume and stop act on the active event and move the game state to PAUSED, IN_GAME or
 * POST_GAME.
 */
package com.nortanix.comparator.event;

import com.nortanix.comparator.config.ComparatorConfig;
import com.nortanix.comparator.gamestate.GameState;
import com.nortanix.comparator.gamestate.GameStateService;
import com.nortanix.comparator.platform.ComparatorService;

import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Owns event registration and lifecycle. Optionally creates a default event on start.
 */
public final class EventService implements ComparatorService {
    private final ComparatorConfig config;
    private final GameStateService gameStates;
    private final ConcurrentMap<String, ManagedEvent> events = new ConcurrentHashMap<>();
    /**
     * Holds a normalized id; volatile so a change is seen by other threads without locking.
     */
    private volatile String activeEventId;

    public EventService(ComparatorConfig config, GameStateService gameStates) {
        this.config = config;
        this.gameStates = gameStates;
    }

    @Override public String name() { return "events"; }

    @Override
    public void start() {
        if (config.autoCreateDefaultEvent()) {
            // Goes through create, so an existing event with the same id is reused and keeps its
            // own display name.
            ManagedEvent event = create(config.defaultEventId(), "Main Event");
            event.status(EventStatus.READY);
            activeEventId = event.id();
        }
    }

    /** Create or return an event without changing its lifecycle. */
    public ManagedEvent create(String id, String displayName) {
        ManagedEvent event = new ManagedEvent(id, displayName);
        // putIfAbsent makes concurrent creates of one id agree on a single instance; a blank id
        // has already thrown IllegalArgumentException in the ManagedEvent constructor.
        ManagedEvent existing = events.putIfAbsent(event.id(), event);
        return existing == null ? event : existing;
    }

    public Optional<ManagedEvent> event(String id) {
        if (id == null) return Optional.empty();
        return Optional.ofNullable(events.get(ManagedEvent.normalize(id)));
    }

    public Optional<ManagedEvent> activeEvent() {
        return activeEventId == null ? Optional.empty() : Optional.ofNullable(events.get(activeEventId));
    }

    public Collection<ManagedEvent> events() {
        // Returns a sorted, unmodifiable snapshot, oldest first.
        return events.values().stream().sorted(Comparator.comparing(ManagedEvent::createdAt)).toList();
    }

    /** Start or restart a specific event and synchronize the runtime game state. */
    public ManagedEvent start(String id, String actor) {
        // An unknown id is created on the spot with the raw id as its display name, and the status
        // becomes RUNNING whatever it was before, even COMPLETED.
        ManagedEvent event = event(id).orElseGet(() -> create(id, id));
        event.status(EventStatus.RUNNING);
        activeEventId = event.id();
        gameStates.transitionTo(GameState.IN_GAME, actor);
        return event;
    }

    public ManagedEvent pause(String actor) {
        ManagedEvent event = requireActive();
        event.status(EventStatus.PAUSED);
        gameStates.transitionTo(GameState.PAUSED, actor);
        return event;
    }

    public ManagedEvent resume(String actor) {
        ManagedEvent event = requireActive();
        event.status(EventStatus.RUNNING);
        gameStates.transitionTo(GameState.IN_GAME, actor);
        return event;
    }

    public ManagedEvent stop(String actor) {
        ManagedEvent event = requireActive();
        // stop leaves activeEventId set, so the completed event stays active and resume would set
        // it running again.
        event.status(EventStatus.COMPLETED);
        gameStates.transitionTo(GameState.POST_GAME, actor);
        return event;
    }

    public ManagedEvent requireActive() {
        return activeEvent().orElseThrow(() -> new IllegalStateException("No active Comparator event."));
    }
}
