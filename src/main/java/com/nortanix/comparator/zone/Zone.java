/*
 * Holds one zone's id, type, region and creation time, plus two mutable pieces of state that
 * ZoneService updates from scheduled tasks: the current owner and per-owner capture progress. The
 * constructor normalises the id so it matches ZoneService's lookups.
 */
package com.nortanix.comparator.zone;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A mutable server-defined zone with hot-path capture progress.
 */
public final class Zone {
    private final String id;
    private final ZoneType type;
    private final CuboidRegion region;
    private final Instant createdAt = Instant.now();
    /**
     * Keyed by owner string (team or player), value is seconds of presence; concurrent because
     * per-player tasks merge into it.
     */
    private final Map<String, Integer> captureProgress = new ConcurrentHashMap<>();
    /**
     * Volatile so an owner set on one task is seen by readers on others; null means unowned.
     */
    private volatile String owner;

    public Zone(String id, ZoneType type, CuboidRegion region) {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("Zone id cannot be blank.");
        }
        // "North Gate" becomes "north-gate"; ZoneService.zone applies the same normalisation to
        // lookups.
        this.id = id.toLowerCase().replace(' ', '-');
        this.type = type;
        this.region = region;
    }

    public String id() {
        return id;
    }

    public ZoneType type() {
        return type;
    }

    public CuboidRegion region() {
        return region;
    }

    public Instant createdAt() {
        return createdAt;
    }

    public Optional<String> owner() {
        return Optional.ofNullable(owner);
    }

    public void owner(String owner) {
        this.owner = owner;
    }

    /**
     * Returns the live map, which ZoneService merges into and clears directly.
     */
    public Map<String, Integer> captureProgress() {
        return captureProgress;
    }
}
