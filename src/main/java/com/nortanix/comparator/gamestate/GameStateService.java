/*
 * Holds the current game phase and moves it between phases. Each call to transitionTo swaps the
 * phase atomically and returns a StateTransition record. When the phase really changes, the
 * service pushes world rules on the global scheduler, calls its registered consumers, and then
 * publishes a ComparatorStateChangeEvent. start() applies the lobby rules once, so worlds match
 * the initial IN_LOBBY phase.
 */
package com.nortanix.comparator.gamestate;

import com.nortanix.comparator.platform.ComparatorEventBus;
import com.nortanix.comparator.platform.ComparatorService;
import com.nortanix.comparator.platform.SchedulerService;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.GameRules;
import org.bukkit.World;

public final class GameStateService implements ComparatorService {

    private final SchedulerService scheduler;
    private final ComparatorEventBus eventBus;
    /**
     * Starts in IN_LOBBY, which matches the rules that start() applies.
     */
    private final AtomicReference<GameState> currentState = new AtomicReference<>(GameState.IN_LOBBY);
    /**
     * Copy-on-write, so notifyListeners iterates over a snapshot, and a consumer registered during
     * notification does not make iteration throw.
     */
    private final List<Consumer<StateTransition>> listeners = new CopyOnWriteArrayList<>();

    public GameStateService(SchedulerService scheduler, ComparatorEventBus eventBus) {
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.eventBus = Objects.requireNonNull(eventBus, "eventBus");
    }

    @Override
    public String name() {
        return "game-state";
    }

    @Override
    public void start() {
        applyStateRules(GameState.IN_LOBBY);
    }

    public GameState currentState() {
        return currentState.get();
    }

    public StateTransition transitionTo(GameState newState, String actor) {
        Objects.requireNonNull(newState, "newState");
        // getAndSet reads and replaces the phase in one step, so each concurrent caller gets a
        // distinct previous value.
        GameState previous = currentState.getAndSet(newState);
        // A null actor is recorded as "system".
        StateTransition transition = StateTransition.create(previous, newState, actor == null ? "system" : actor);
        // Moving to the current phase still returns a transition whose previous and new states are
        // equal, but it applies no rules and sends no notifications.
        if (previous != newState) {
            applyStateRules(newState);
            // Direct consumers run before the bus event is published, so a consumer that throws
            // stops the event from being sent.
            notifyListeners(transition);
            eventBus.publish(new ComparatorStateChangeEvent(transition));
        }
        return transition;
    }

    public void onTransition(Consumer<StateTransition> listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
    }

    private void notifyListeners(StateTransition transition) {
        for (Consumer<StateTransition> listener : listeners) {
            listener.accept(transition);
        }
    }

    private void applyStateRules(GameState state) {
        // World changes are queued on the global scheduler, so they may take effect after
        // transitionTo has returned.
        scheduler.runGlobal(() -> {
            for (World world : Bukkit.getWorlds()) {
                world.setPVP(state.pvpEnabled());
                // Immediate respawn is on in every phase except IN_GAME.
                world.setGameRule(GameRules.IMMEDIATE_RESPAWN, state != GameState.IN_GAME);
            }
        });
    }
}
