/*
 * Lifecycle hooks for services managed by the container, all no-ops by default; name defaults to
 * the simple class name.
 */
package com.nortanix.comparator.platform;

public interface ComparatorService {
    default String name() {
        return getClass().getSimpleName();
    }

    default void start() {
    }

    default void reload() {
    }

    default void stop() {
    }
}
