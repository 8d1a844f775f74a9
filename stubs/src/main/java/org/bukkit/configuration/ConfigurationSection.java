// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    /** The value at a dotted path, falling back to the root's defaults. */
    Object get(String path);
    ConfigurationSection getConfigurationSection(String path);
    String getString(String path);
    /** Getters with an explicit default ignore the root's defaults, as in Bukkit. */
    String getString(String path, String def);
    boolean getBoolean(String path, boolean def);
    int getInt(String path, int def);
    double getDouble(String path, double def);
    List<Map<?, ?>> getMapList(String path);
    boolean isSet(String path);
    boolean contains(String path);
    void set(String path, Object value);
    void addDefault(String path, Object value);
}
