/*
 * Immutable record of one phase change. create stamps it with a random UUID and the current
 * instant.
 */
package com.nortanix.comparator.gamestate;

import java.time.Instant;
import java.util.UUID;

public record StateTransition(UUID id, GameState previousState, GameState newState, String actor, Instant createdAt) {

    public static StateTransition create(GameState previousState, GameState newState, String actor) {
        return new StateTransition(UUID.randomUUID(), previousState, newState, actor, Instant.now());
    }
}
