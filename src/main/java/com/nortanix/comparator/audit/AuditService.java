/*
 * Writes audit entries to the database, each with a random UUID id, the current epoch-millisecond
 * time and its metadata serialized as JSON.
 */
package com.nortanix.comparator.audit;

import com.nortanix.comparator.persistence.DatabaseService;
import com.nortanix.comparator.platform.ComparatorService;
import com.nortanix.comparator.util.Json;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

public final class AuditService implements ComparatorService {
    private final DatabaseService database;

    public AuditService(DatabaseService database) {
        this.database = database;
    }

    @Override
    public String name() {
        return "audit";
    }

    public void record(String actor, String action, String target, Map<String, String> metadata) {
        // A null or blank actor becomes "system", a null target becomes an empty string and null
        // metadata becomes an empty map. Because of this, actor, target and metadata are never
        // passed on as null.
        database.saveAudit(UUID.randomUUID().toString(), Instant.now().toEpochMilli(), actor == null || actor.isBlank() ? "system" : actor, action, target == null ? "" : target, Json.object(metadata == null ? Map.of() : metadata));
    }

    public void record(String actor, String action, String target) {
        record(actor, action, target, Map.of());
    }
}
