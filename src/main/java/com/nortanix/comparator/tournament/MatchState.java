/*
 * The lifecycle of one match; TournamentMatch derives PENDING, READY or BYE from its entrants.
 */
package com.nortanix.comparator.tournament;

public enum MatchState {
    PENDING,
    READY,
    LIVE,
    DONE,
    BYE
}
