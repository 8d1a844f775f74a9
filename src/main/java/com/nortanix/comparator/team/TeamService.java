/*
 * Keeps teams by normalized id alongside each player's current team id. assign and remove are
 * synchronized and update both the membership map and the team's member set, so a player is in at
 * most one team's set; team, teams and teamOf read without locking.
 */
package com.nortanix.comparator.team;

import com.nortanix.comparator.platform.ComparatorService;

import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class TeamService implements ComparatorService {
    private final ConcurrentMap<String, ComparatorTeam> teams = new ConcurrentHashMap<>();
    private final ConcurrentMap<UUID, String> memberships = new ConcurrentHashMap<>();

    @Override public String name() { return "teams"; }

    /**
     * When the normalized id is taken, the existing team is returned and this displayName is
     * ignored, so "Red Team" and "red team" give the same team; a blank id throws.
     */
    public ComparatorTeam create(String id, String displayName) {
        ComparatorTeam team = new ComparatorTeam(id, displayName);
        ComparatorTeam existing = teams.putIfAbsent(team.id(), team);
        return existing == null ? team : existing;
    }

    /**
     * A null id gives empty, but a blank one throws from normalize.
     */
    public Optional<ComparatorTeam> team(String id) {
        if (id == null) return Optional.empty();
        return Optional.ofNullable(teams.get(ComparatorTeam.normalize(id)));
    }

    /**
     * Ordered oldest first by creation time.
     */
    public Collection<ComparatorTeam> teams() {
        return teams.values().stream().sorted(Comparator.comparing(ComparatorTeam::createdAt)).toList();
    }

    public synchronized void assign(UUID playerId, String teamId) {
        String normalized = ComparatorTeam.normalize(teamId);
        // Assigning to an unknown id creates that team with the id as its display name.
        ComparatorTeam target = teams.computeIfAbsent(normalized, id -> new ComparatorTeam(id, id));
        // put returns the previous team id, whose team drops the player before they join the
        // target; reassigning to the same team removes and re-adds them, leaving them a member.
        Optional.ofNullable(memberships.put(playerId, normalized)).flatMap(this::team).ifPresent(team -> team.removeMember(playerId));
        target.addMember(playerId);
    }

    public synchronized void remove(UUID playerId) {
        Optional.ofNullable(memberships.remove(playerId)).flatMap(this::team).ifPresent(team -> team.removeMember(playerId));
    }

    public Optional<ComparatorTeam> teamOf(UUID playerId) {
        // Empty both for a player with no team and for a membership whose team is missing from the
        // teams map.
        return Optional.ofNullable(memberships.get(playerId)).flatMap(this::team);
    }
}
