/*
 * Holds one tournament's identity, entrant list, match bracket and lifecycle state, while
 * TournamentService drives every state change. Entrants can be added only in DRAFT. After that the
 * service installs the bracket through setBracket and moves the state forward. The current round
 * and the single-elimination champion are worked out on each call by scanning the bracket. The
 * round-robin champion is the exception: the service writes it once, at completion. The
 * collections are copy-on-write and the scalar state fields are volatile.
 */
package com.nortanix.comparator.tournament;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Tournament {
    private final String id;
    private final String displayName;
    private final TournamentFormat format;
    private final Instant createdAt = Instant.now();
    /**
     * addIfAbsent ignores a repeated key, so the list keeps first-insertion order, and that order
     * is the seed order.
     */
    private final CopyOnWriteArrayList<String> entrants = new CopyOnWriteArrayList<>();
    private final List<TournamentMatch> bracket = new CopyOnWriteArrayList<>();

    private volatile TournamentState state = TournamentState.DRAFT;
    /** The standings leader, set by TournamentService when a round robin completes. */
    private volatile String roundRobinChampion;

    public Tournament(final String id, final String displayName, final TournamentFormat format) {
        this.id = normalize(id);
        // A null or blank display name falls back to the normalized id, so "Spring Cup" with no
        // name displays as "spring-cup".
        this.displayName = displayName == null || displayName.isBlank() ? this.id : displayName;
        this.format = format;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public TournamentFormat format() {
        return format;
    }

    public TournamentState state() {
        return state;
    }

    public void setState(final TournamentState state) {
        this.state = state;
    }

    public Instant createdAt() {
        return createdAt;
    }

    public List<String> entrants() {
        // This is a read-only view over the live list, so callers see entrants added after the
        // call.
        return Collections.unmodifiableList(entrants);
    }

    public List<TournamentMatch> bracket() {
        return Collections.unmodifiableList(bracket);
    }

    public void addEntrant(final String key) {
        if (state != TournamentState.DRAFT) {
            throw new IllegalStateException("Cannot add entrants to tournament '" + id + "' — state is "
                + state + ", expected DRAFT.");
        }
        if (key == null || key.isBlank()) {
            throw new IllegalArgumentException("Entrant key cannot be blank.");
        }
        entrants.addIfAbsent(key);
    }

    /** Package-private: called only by TournamentService after bracket construction. */
    void setBracket(final List<TournamentMatch> matches) {
        bracket.clear();
        bracket.addAll(matches);
    }

    /**
     * Returns the lowest round that still has an unresolved match, or -1 if none.
     */
    public int currentRound() {
        // For example, if round 0 is all DONE or BYE and round 1 still has a READY match, this
        // returns 1; an empty bracket returns -1.
        return bracket.stream()
            .filter(m -> m.state() != MatchState.DONE && m.state() != MatchState.BYE)
            .mapToInt(TournamentMatch::round)
            .min()
            .orElse(-1);
    }

    /**
     * Returns the champion once COMPLETED.
     */
    public Optional<String> champion() {
        if (state != TournamentState.COMPLETED) {
            return Optional.empty();
        }
        if (format == TournamentFormat.ROUND_ROBIN) {
            return Optional.ofNullable(roundRobinChampion);
        }
        // Only the final round of single elimination has a single match at slot 0.
        final int maxRound = bracket.stream().mapToInt(TournamentMatch::round).max().orElse(-1);
        if (maxRound < 0) {
            return Optional.empty();
        }
        return bracket.stream()
            .filter(m -> m.round() == maxRound && m.slot() == 0)
            .findFirst()
            .flatMap(TournamentMatch::winner);
    }

    void roundRobinChampion(final String champion) {
        this.roundRobinChampion = champion;
    }

    public static String normalize(final String id) {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("Tournament id cannot be blank.");
        }
        // "Spring Cup" becomes "spring-cup". Creation and lookup both pass through here, so ids
        // that differ only in letter case or spaces reach the same tournament.
        return id.toLowerCase().replace(' ', '-');
    }
}
