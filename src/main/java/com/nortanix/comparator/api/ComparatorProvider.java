/*
 * Static holder for the active ComparatorApi. register publishes an instance and get returns it,
 * throwing until one is registered; find returns it as an Optional instead of throwing.
 */
package com.nortanix.comparator.api;

import java.util.Optional;

public final class ComparatorProvider {
    private static volatile ComparatorApi api;

    private ComparatorProvider() {
    }

    public static ComparatorApi get() {
        ComparatorApi current = api;
        if (current == null) {
            throw new IllegalStateException("Comparator is not enabled yet.");
        }
        return current;
    }

    public static Optional<ComparatorApi> find() {
        return Optional.ofNullable(api);
    }

    public static void register(ComparatorApi api) {
        ComparatorProvider.api = api;
    }

    public static void unregister(ComparatorApi api) {
        // The identity check stops a stale instance from clearing a newer registration.
        if (ComparatorProvider.api == api) {
            ComparatorProvider.api = null;
        }
    }
}
