/*
 * Tournament lifecycle: DRAFT, then SEEDED at seeding, IN_PROGRESS at the first result, and
 * COMPLETED when every match is resolved.
 */
package com.nortanix.comparator.tournament;

public enum TournamentState {
    DRAFT,
    SEEDED,
    IN_PROGRESS,
    COMPLETED
}
