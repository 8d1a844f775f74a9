/*
 * Holds one event's normalized id, display name, creation time, lifecycle status and free-form
 * string metadata; status starts at DRAFT and is the only field besides metadata that changes.
 */
package com.nortanix.comparator.event;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runtime model for one server event.
 */
public final class ManagedEvent {
    private final String id;
    private final String displayName;
    private final Instant createdAt;
    private final Map<String, String> metadata = new ConcurrentHashMap<>();
    private volatile EventStatus status;

    public ManagedEvent(String id, String displayName) {
        this.id = normalize(id);
        // A null or blank display name falls back to the normalized id.
        this.displayName = displayName == null || displayName.isBlank() ? this.id : displayName;
        this.createdAt = Instant.now();
        this.status = EventStatus.DRAFT;
    }

    public String id() { return id; }
    public String displayName() { return displayName; }
    public Instant createdAt() { return createdAt; }
    public EventStatus status() { return status; }
    public void status(EventStatus status) { this.status = Objects.requireNonNull(status, "status"); }
    /**
     * Returns the live concurrent map, so callers change the event's metadata directly.
     */
    public Map<String, String> metadata() { return metadata; }

    public static String normalize(String id) {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("Event id cannot be blank.");
        }
        // Lowercases and turns spaces into hyphens, for example "Summer Cup" becomes "summer-cup",
        // so differently typed ids map to the same key.
        return id.toLowerCase().replace(' ', '-');
    }
}
