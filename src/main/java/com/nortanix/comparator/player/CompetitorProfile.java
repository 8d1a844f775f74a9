/*
 * Mutable record of one competitor's identity, last seen name, match state and last activity time.
 * The identity is fixed, while the other three fields are volatile so a write on one thread is
 * visible to readers on others without locking.
 */
package com.nortanix.comparator.player;

import java.time.Instant;
import java.util.UUID;

public final class CompetitorProfile {

    private final UUID playerId;
    private volatile String lastKnownName;
    private volatile CompetitorState state = CompetitorState.ALIVE;
    /**
     * Set at construction and reset by touch, so a new profile counts as just seen.
     */
    private volatile Instant lastSeenAt = Instant.now();

    public CompetitorProfile(UUID playerId, String lastKnownName) {
        this.playerId = playerId;
        this.lastKnownName = lastKnownName;
    }

    public UUID playerId() {
        return playerId;
    }

    public String lastKnownName() {
        return lastKnownName;
    }

    public void lastKnownName(String name) {
        this.lastKnownName = name;
    }

    public CompetitorState state() {
        return state;
    }

    public void state(CompetitorState state) {
        this.state = state;
    }

    public Instant lastSeenAt() {
        return lastSeenAt;
    }

    public void touch() {
        this.lastSeenAt = Instant.now();
    }
}
