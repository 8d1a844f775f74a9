/*
 * A team with a normalized id, a display name that defaults to that id, a creation time, and a
 * concurrent member set that code outside the package can only read.
 */
package com.nortanix.comparator.team;

import java.time.Instant;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ComparatorTeam {
    private final String id;
    private final String displayName;
    private final Instant createdAt = Instant.now();
    private final Set<UUID> members = ConcurrentHashMap.newKeySet();

    public ComparatorTeam(String id, String displayName) {
        this.id = normalize(id);
        // A null or blank display name falls back to the normalized id, so "Red Team" with no name
        // displays as "red-team".
        this.displayName = displayName == null || displayName.isBlank() ? this.id : displayName;
    }

    public String id() { return id; }
    public String displayName() { return displayName; }
    public Instant createdAt() { return createdAt; }
    /**
     * Read-only view, so later member changes show through it.
     */
    public Set<UUID> members() { return Collections.unmodifiableSet(members); }
    void addMember(UUID playerId) { members.add(playerId); }
    void removeMember(UUID playerId) { members.remove(playerId); }

    /**
     * Lowercases with the default locale and replaces spaces with hyphens, so "Red Team" becomes
     * "red-team"; a null or blank id throws.
     */
    public static String normalize(String id) {
        if (id == null || id.isBlank()) throw new IllegalArgumentException("Team id cannot be blank.");
        return id.toLowerCase().replace(' ', '-');
    }
}
