/*
 * Immutable snapshot of one player leaving active play, with an optional killer, a placement and a
 * reason.
 */
package com.nortanix.comparator.elimination;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

/**
 * One competitor exit from active play.
 */
public record EliminationRecord(
        UUID playerId,
        Optional<UUID> killerId,
        int placement,
        String reason,
        Instant createdAt
) {
    /**
     * Stamps the current time and wraps a null killer as an empty Optional.
     */
    public static EliminationRecord create(UUID playerId, UUID killerId, int placement, String reason) {
        return new EliminationRecord(playerId, Optional.ofNullable(killerId), placement, reason, Instant.now());
    }
}
