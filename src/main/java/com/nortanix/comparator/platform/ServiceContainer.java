/*
 * Registry that maps a type key to a service instance and keeps an ordered lifecycle list.
 * register stores each instance under its key and appends ComparatorService instances to the list.
 * start and reload therefore run in registration order and stop runs in reverse. Every method
 * synchronizes on the container, so registration and lookups from different threads do not
 * interleave.
 */
package com.nortanix.comparator.platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class ServiceContainer {
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    private final List<ComparatorService> lifecycle = new ArrayList<>();

    public synchronized <T> T register(Class<T> type, T service) {
        // Registering a key twice replaces the map entry, but the new instance is still appended
        // to lifecycle, and the earlier one stays there too.
        services.put(type, service);
        if (service instanceof ComparatorService comparatorService) {
            lifecycle.add(comparatorService);
        }
        return service;
    }

    public synchronized <T> Optional<T> find(Class<T> type) {
        // Matches the exact class used at registration only; asking by a subtype or a different
        // supertype returns empty.
        return Optional.ofNullable(type.cast(services.get(type)));
    }

    public synchronized <T> T require(Class<T> type) {
        return find(type).orElseThrow(() -> new IllegalStateException("Missing Comparator service: " + type.getName()));
    }

    public synchronized List<ComparatorService> lifecycle() {
        // A snapshot copy, so callers cannot change the list or see later registrations through
        // it.
        return Collections.unmodifiableList(new ArrayList<>(lifecycle));
    }

    public synchronized void startAll() {
        for (ComparatorService service : lifecycle) {
            service.start();
        }
    }

    public synchronized void reloadAll() {
        for (ComparatorService service : lifecycle) {
            service.reload();
        }
    }

    public synchronized void stopAll() {
        // Reverses a copy so the most recently registered service stops first, while lifecycle
        // keeps its order for any later startAll.
        List<ComparatorService> copy = new ArrayList<>(lifecycle);
        Collections.reverse(copy);
        for (ComparatorService service : copy) {
            service.stop();
        }
    }
}
