// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit;

import org.bukkit.attribute.Attribute;

public interface Registry<T extends Keyed> {
    Registry<Attribute> ATTRIBUTE = key -> Attribute.MAX_HEALTH.getKey().equals(key) ? Attribute.MAX_HEALTH : null;

    T get(NamespacedKey key);
}
