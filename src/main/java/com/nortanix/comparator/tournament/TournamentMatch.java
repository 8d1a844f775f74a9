/*
 * One bracket match, with a fixed id, round and slot, plus mutable entrants, winner and state.
 * Setting either entrant re-derives the state from which sides are filled. setWinner and setState
 * change only the field they name, so the service records a result with two separate calls.
 */
package com.nortanix.comparator.tournament;

import java.util.Optional;

public final class TournamentMatch {
    /** Stable identifier within the tournament, e.g. "t1-r2-s0". */
    private final String id;
    private final int round;
    private final int slot;

    private String entrantA;
    private String entrantB;
    /**
     * The winner stays empty until a result is reported or a first-round bye pre-advances its
     * entrant.
     */
    private Optional<String> winner = Optional.empty();
    private MatchState state = MatchState.PENDING;

    public TournamentMatch(final String id, final int round, final int slot) {
        this.id = id;
        this.round = round;
        this.slot = slot;
    }

    public String id() { return id; }
    public int round() { return round; }
    public int slot() { return slot; }
    public String entrantA() { return entrantA; }
    public String entrantB() { return entrantB; }
    public Optional<String> winner() { return winner; }
    public MatchState state() { return state; }

    public void setEntrantA(final String entrantA) {
        this.entrantA = entrantA;
        recalculateState();
    }

    public void setEntrantB(final String entrantB) {
        this.entrantB = entrantB;
        recalculateState();
    }

    public void setWinner(final Optional<String> winner) {
        this.winner = winner;
    }

    public void setState(final MatchState state) {
        this.state = state;
    }

    private void recalculateState() {
        // LIVE and DONE stick once set; PENDING, READY and BYE are recomputed on every entrant
        // change.
        if (state == MatchState.LIVE || state == MatchState.DONE) {
            return;
        }
        final boolean hasA = entrantA != null;
        final boolean hasB = entrantB != null;
        if (hasA && hasB) {
            state = MatchState.READY;
        } else if (!hasA && !hasB) {
            state = MatchState.PENDING;
        } else {
            // When exactly one side is set, the match is BYE. A later-round match that has
            // received only one advancing winner reads as BYE, then becomes READY once the other
            // side is filled.
            state = MatchState.BYE;
        }
    }
}
