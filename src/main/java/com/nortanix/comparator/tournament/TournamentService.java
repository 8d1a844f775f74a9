/*
 * Registry and engine for tournaments, keyed by normalized id. Entrants are added in DRAFT. seed
 * builds either a padded power-of-two elimination bracket or a circle-method round-robin schedule.
 * reportResult then records winners one match at a time. In single elimination each winner is
 * copied into the next round's match. After every result the service checks whether all matches
 * are DONE or BYE. When they are, it marks the tournament COMPLETED, picks the champion and
 * publishes ComparatorTournamentCompletedEvent on the event bus. standings renders a text summary
 * from the same bracket state.
 */
package com.nortanix.comparator.tournament;

import com.nortanix.comparator.gamestate.GameStateService;
import com.nortanix.comparator.platform.ComparatorEventBus;
import com.nortanix.comparator.platform.ComparatorService;
import com.nortanix.comparator.platform.SchedulerService;
import com.nortanix.comparator.team.TeamService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class TournamentService implements ComparatorService {
    private final GameStateService gameStates;
    private final TeamService teams;
    private final ComparatorEventBus eventBus;
    private final SchedulerService scheduler;

    /**
     * The keys are normalized ids, so every lookup must go through Tournament.normalize.
     */
    private final ConcurrentMap<String, Tournament> tournaments = new ConcurrentHashMap<>();

    public TournamentService(
        final GameStateService gameStates,
        final TeamService teams,
        final ComparatorEventBus eventBus,
        final SchedulerService scheduler
    ) {
        this.gameStates = gameStates;
        this.teams = teams;
        this.eventBus = eventBus;
        this.scheduler = scheduler;
    }

    @Override
    public String name() {
        return "tournaments";
    }

    // —— Lifecycle ———————————————————————————————————————————————————————————

    public Tournament create(final String id, final String displayName, final TournamentFormat format) {
        final Tournament fresh = new Tournament(id, displayName, format);
        // putIfAbsent makes creation idempotent. A second create with the same normalized id
        // returns the existing tournament, and the new display name and format are discarded.
        final Tournament existing = tournaments.putIfAbsent(fresh.id(), fresh);
        return existing == null ? fresh : existing;
    }

    public Optional<Tournament> tournament(final String id) {
        if (id == null) {
            return Optional.empty();
        }
        // Normalizing lets "Spring Cup" find "spring-cup". A blank id throws from normalize
        // instead of returning empty.
        return Optional.ofNullable(tournaments.get(Tournament.normalize(id)));
    }

    public Collection<Tournament> tournaments() {
        // The list runs oldest first, by creation instant.
        return tournaments.values().stream()
            .sorted(Comparator.comparing(Tournament::createdAt))
            .toList();
    }

    public Optional<Tournament> active() {
        // Most recently created IN_PROGRESS tournament.
        return tournaments.values().stream()
            .filter(t -> t.state() == TournamentState.IN_PROGRESS)
            .max(Comparator.comparing(Tournament::createdAt));
    }

    public void addEntrant(final String tournamentId, final String entrantKey) {
        final Tournament t = requireTournament(tournamentId);
        t.addEntrant(entrantKey);
    }

    /**
     * Builds the bracket from seeded entrants. Entrants are seeded in the order they were added.
     * Locks the entrant list (transitions to SEEDED).
     *
     * @return the seeded tournament.
     */
    public Tournament seed(final String tournamentId) {
        final Tournament t = requireTournament(tournamentId);
        if (t.entrants().size() < 2) {
            throw new IllegalArgumentException(
                "Tournament '" + t.id() + "' needs at least 2 entrants to seed (has " + t.entrants().size() + ")."
            );
        }
        final List<TournamentMatch> bracket = switch (t.format()) {
            case SINGLE_ELIMINATION -> buildSingleElimination(t);
            case ROUND_ROBIN -> buildRoundRobin(t);
        };
        t.setBracket(bracket);
        // Leaving DRAFT makes any later addEntrant throw.
        t.setState(TournamentState.SEEDED);
        return t;
    }

    // —— Match result reporting ————————————————————————————————————————————

    /**
     * Reports the winner of a match, advances the bracket, and fires completion event when done.
     */
    public void reportResult(final String tournamentId, final String matchId, final String winnerKey) {
        final Tournament t = requireTournament(tournamentId);
        if (t.state() == TournamentState.DRAFT) {
            throw new IllegalStateException("Tournament '" + t.id() + "' has not been seeded yet.");
        }
        if (t.state() == TournamentState.COMPLETED) {
            throw new IllegalStateException("Tournament '" + t.id() + "' is already completed.");
        }
        final TournamentMatch match = t.bracket().stream()
            .filter(m -> m.id().equals(matchId))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException(
                "Match '" + matchId + "' not found in tournament '" + t.id() + "'."
            ));
        // A match in BYE, including a later-round match still waiting for its second entrant,
        // cannot take a result.
        if (match.state() == MatchState.DONE || match.state() == MatchState.BYE) {
            throw new IllegalStateException("Match '" + matchId + "' is already resolved (state=" + match.state() + ").");
        }
        // The winner must equal one of the two entrant keys exactly.
        if (!winnerKey.equals(match.entrantA()) && !winnerKey.equals(match.entrantB())) {
            throw new IllegalArgumentException("Winner '" + winnerKey + "' is not an entrant of match '" + matchId + "'.");
        }

        // The winner and DONE are set before advancing, so the completion check below counts this
        // match as resolved.
        match.setWinner(Optional.of(winnerKey));
        match.setState(MatchState.DONE);

        // The first accepted result moves SEEDED to IN_PROGRESS, which is the state active() looks
        // for.
        if (t.state() == TournamentState.SEEDED) {
            t.setState(TournamentState.IN_PROGRESS);
        }

        if (t.format() == TournamentFormat.SINGLE_ELIMINATION) {
            advanceWinner(t, match, winnerKey);
        }

        // This runs after advancement, so a winner placed into the next match leaves it unresolved
        // and the tournament does not complete early.
        checkCompletion(t);
    }

    // ——— Standings ———————————————————————————————————————————————————————————

    public String standings(final String tournamentId) {
        final Tournament t = requireTournament(tournamentId);
        final StringBuilder sb = new StringBuilder();
        sb.append("Tournament: ").append(t.displayName())
          .append(" [").append(t.format()).append("] — ").append(t.state());

        if (t.state() == TournamentState.COMPLETED) {
            // The champion line is omitted when no champion could be determined.
            t.champion().ifPresent(c -> sb.append("\nChampion: ").append(c));
            return sb.toString();
        }

        if (t.state() == TournamentState.DRAFT) {
            sb.append("\nEntrants (").append(t.entrants().size()).append("): ")
              .append(String.join(", ", t.entrants()));
            return sb.toString();
        }

        final int currentRound = t.currentRound();
        if (currentRound >= 0) {
            // currentRound is zero-based, so it is shown plus one.
            sb.append("\nCurrent round: ").append(currentRound + 1);
            final List<String> pending = t.bracket().stream()
                .filter(m -> m.round() == currentRound && m.state() != MatchState.DONE && m.state() != MatchState.BYE)
                .map(m -> m.entrantA() + " vs " + m.entrantB())
                .toList();
            if (!pending.isEmpty()) {
                sb.append("\nPending matches: ").append(String.join(", ", pending));
            }
        }

        final List<String> remaining = remainingEntrants(t);
        sb.append("\nRemaining (").append(remaining.size()).append("): ").append(String.join(", ", remaining));
        return sb.toString();
    }

    // ——— Single elimination bracket builder ——————————————————————————————————

    /**
     * Seeds byes for the first round until the field is a power of two.
     * Seeds are matched high-vs-low: 1 vs N, 2 vs N-1, etc.
     */
    private List<TournamentMatch> buildSingleElimination(final Tournament t) {
        final List<String> seeds = new ArrayList<>(t.entrants());
        // For 5 entrants the size is 8, so three null bye slots are appended after the real seeds.
        final int size = nextPowerOfTwo(seeds.size());
        // Pad with null (bye placeholders)
        while (seeds.size() < size) {
            seeds.add(null);
        }

        // For size 8 there are 3 trailing zeros, giving rounds 0, 1 and 2.
        final int totalRounds = Integer.numberOfTrailingZeros(size); // log2(size)
        final List<TournamentMatch> allMatches = new ArrayList<>();

        // Round 0 (first round)
        int matchesInRound = size / 2;
        for (int slot = 0; slot < matchesInRound; slot++) {
            final String entrantA = seeds.get(slot);
            // The size is below twice the entrant count, so side A always holds a real seed and
            // nulls land only on side B. For 5 entrants, slots 0 to 2 face nulls and slot 3 pairs
            // seeds 3 and 4.
            final String entrantB = seeds.get(size - 1 - slot);
            final String matchId = t.id() + "-r0-s" + slot;
            final TournamentMatch match = new TournamentMatch(matchId, 0, slot);
            match.setEntrantA(entrantA);
            match.setEntrantB(entrantB);
            allMatches.add(match);
        }

        // Later rounds
        for (int round = 1; round < totalRounds; round++) {
            // Each later round halves the field: for size 8, round 1 has 8/4 = 2 matches and round
            // 2 has 8/8 = 1.
            matchesInRound = size / (1 << (round + 1));
            for (int slot = 0; slot < matchesInRound; slot++) {
                final String matchId = t.id() + "-r" + round + "-s" + slot;
                allMatches.add(new TournamentMatch(matchId, round, slot));
            }
        }

        // Pre-advance byes: if one side is null, the other entrant auto-advances.
        for (final TournamentMatch match : new ArrayList<>(allMatches)) {
            // A first-round match with one null side was marked BYE by the entrant setters. Its
            // real entrant becomes the winner and moves straight into round 1.
            if (match.round() == 0 && match.state() == MatchState.BYE) {
                final String advancer = match.entrantA() != null ? match.entrantA() : match.entrantB();
                match.setWinner(Optional.of(advancer));
                match.setState(MatchState.DONE);
                advanceWinnerInList(allMatches, t.id(), match, advancer);
            }
        }

        return allMatches;
    }

    private void advanceWinnerInList(
        final List<TournamentMatch> allMatches,
        final String tournamentId,
        final TournamentMatch match,
        final String winner
    ) {
        final int nextRound = match.round() + 1;
        // The next match is round + 1 at slot / 2. An even slot fills side A and an odd slot fills
        // side B; for example, r0-s3 goes to r1-s1 side B.
        final int nextSlot = match.slot() / 2;
        final String nextMatchId = tournamentId + "-r" + nextRound + "-s" + nextSlot;
        allMatches.stream()
            .filter(m -> m.id().equals(nextMatchId))
            .findFirst()
            .ifPresent(next -> {
                if (match.slot() % 2 == 0) {
                    next.setEntrantA(winner);
                } else {
                    next.setEntrantB(winner);
                }
            });
    }

    private void advanceWinner(final Tournament t, final TournamentMatch match, final String winner) {
        // The copied list holds the same match objects as the bracket, so filling the next match
        // changes the tournament's bracket.
        advanceWinnerInList(new ArrayList<>(t.bracket()), t.id(), match, winner);
    }

    // ——— Round-robin bracket builder (round-robin algorithm) ———————————————————

    /**
     * Generates a schedule where every entrant plays every other exactly once.
     * Uses the standard "fix one team, rotate the rest" circle method.
     */
    private List<TournamentMatch> buildRoundRobin(final Tournament t) {
        final List<String> pool = new ArrayList<>(t.entrants());
        // If odd, add a phantom bye
        final boolean phantom = pool.size() % 2 != 0;
        if (phantom) {
            // Matches paired with this null become BYE, take no result and never count as wins.
            pool.add(null); // null = bye
        }
        final int n = pool.size();
        // With n slots there are n - 1 rounds of n/2 matches; 3 entrants give n = 4, so 3 rounds
        // of 2 matches, one of them a bye each round.
        final int rounds = n - 1;
        final int matchesPerRound = n / 2;

        final List<TournamentMatch> allMatches = new ArrayList<>();
        for (int round = 0; round < rounds; round++) {
            for (int slot = 0; slot < matchesPerRound; slot++) {
                // Index i is paired with index n - 1 - i. For A,B,C,D: round 0 is A-D and B-C,
                // round 1 (A,D,B,C) is A-C and D-B, and round 2 (A,C,D,B) is A-B and C-D, so each
                // pair meets once.
                final String a = circleEntrant(pool, slot, true, n);
                final String b = circleEntrant(pool, slot, false, n);
                final String matchId = t.id() + "-r" + round + "-s" + slot;
                final TournamentMatch match = new TournamentMatch(matchId, round, slot);
                match.setEntrantA(a);
                match.setEntrantB(b);
                allMatches.add(match);
            }
            // The pool is rotated after each round is emitted, so round 0 uses entry order.
            rotatePool(pool);
        }
        return allMatches;
    }

    private String circleEntrant(final List<String> pool, final int slot, final boolean sideA, final int n) {
        if (slot == 0) {
            return sideA ? pool.get(0) : pool.get(n - 1);
        }
        return sideA ? pool.get(slot) : pool.get(n - 1 - slot);
    }

    private void rotatePool(final List<String> pool) {
        if (pool.size() <= 2) return;
        // Keep index 0 fixed; rotate the rest right by one.
        final String last = pool.remove(pool.size() - 1);
        pool.add(1, last);
    }

    // ——— Completion check ——————————————————————————————————————————————————————

    private void checkCompletion(final Tournament t) {
        // BYE counts as resolved because bye matches never receive a reported result.
        final boolean allResolved = t.bracket().stream()
            .allMatch(m -> m.state() == MatchState.DONE || m.state() == MatchState.BYE);
        if (!allResolved) {
            return;
        }
        // The state is set to COMPLETED before publishing, because champion() returns empty until
        // then and listeners read it.
        t.setState(TournamentState.COMPLETED);
        if (t.format() == TournamentFormat.ROUND_ROBIN) {
            t.roundRobinChampion(resolveRoundRobinChampion(t));
        }
        // orElse evaluates its argument in every case, so the win count always runs. In single
        // elimination it is used only when the final slot-0 match has no winner.
        final String champion = t.champion().orElse(resolveRoundRobinChampion(t));
        eventBus.publish(new ComparatorTournamentCompletedEvent(t, champion));
    }

    private String resolveRoundRobinChampion(final Tournament t) {
        final Map<String, Long> wins = new HashMap<>();
        for (final TournamentMatch m : t.bracket()) {
            // Only matches with a recorded winner count, so bye matches add nothing.
            m.winner().ifPresent(w -> wins.merge(w, 1L, Long::sum));
        }
        return wins.entrySet().stream()
            .max(Map.Entry.<String, Long>comparingByValue().thenComparingInt(
                e -> {
                    // Tie-break: the entrant added earlier (lower index) wins.
                    final int idx = t.entrants().indexOf(e.getKey());
                    // Negating the index makes earlier entrants compare larger. If A and C both
                    // have 2 wins, A scores 0 against C's -2, so A is chosen. When no match has a
                    // winner, the result is null.
                    return idx < 0 ? Integer.MAX_VALUE : -idx;
                }
            ))
            .map(Map.Entry::getKey)
            .orElse(null);
    }

    // ——— Helpers ————————————————————————————————————————————————————————————

    private Tournament requireTournament(final String id) {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("Tournament id cannot be blank.");
        }
        // Both blank and unknown ids throw IllegalArgumentException, and the message quotes the id
        // as given.
        final Tournament t = tournaments.get(Tournament.normalize(id));
        if (t == null) {
            throw new IllegalArgumentException("Tournament '" + id + "' does not exist.");
        }
        return t;
    }

    private List<String> remainingEntrants(final Tournament t) {
        final Set<String> eliminated = new HashSet<>();
        for (final TournamentMatch m : t.bracket()) {
            // Round-robin entrants keep playing after a loss, so only single elimination knocks
            // anyone out. BYE matches are skipped, and a pre-advanced bye's null side is never
            // counted as eliminated.
            if (t.format() == TournamentFormat.SINGLE_ELIMINATION && m.state() == MatchState.DONE) {
                m.winner().ifPresent(winner -> {
                    if (m.entrantA() != null && !m.entrantA().equals(winner)) eliminated.add(m.entrantA());
                    if (m.entrantB() != null && !m.entrantB().equals(winner)) eliminated.add(m.entrantB());
                });
            }
        }
        // The result keeps seed order; in a round robin every entrant remains.
        return t.entrants().stream()
            .filter(e -> !eliminated.contains(e))
            .toList();
    }

    private static int nextPowerOfTwo(final int n) {
        // For example, 5 gives 8 and 8 stays 8.
        if (n <= 1) return 1;
        int p = 1;
        while (p < n) p <<= 1;
        return p;
    }
}
