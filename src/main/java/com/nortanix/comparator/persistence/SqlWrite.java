package com.nortanix.comparator.persistence;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Single SQL write operation queued for a batched flush.
 */
@FunctionalInterface
public interface SqlWrite {
    /**
     * Runs inside the flush transaction; an SQLException for a broken constraint drops this write
     * alone, any other rolls back and requeues the whole batch.
     */
    void execute(Connection connection) throws SQLException;
}
