// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Nested maps are sections; paths are dotted. The root may hold a defaults section. */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String fullPath;
    private MemorySection defaults;

    protected MemorySection() {
        root = this;
        fullPath = "";
    }

    private MemorySection(MemorySection root, String fullPath) {
        this.root = root;
        this.fullPath = fullPath;
    }

    public void setDefaults(MemorySection defaults) { root.defaults = defaults; }

    /**
     * Returns only the keys stored here, whereas Bukkit's getKeys also adds the defaults' keys
     * when the root's copyDefaults option is on; this class has no such option.
     */
    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection section) section.getKeys(true).forEach(sub -> keys.add(key + "." + sub));
        });
        return keys;
    }

    @Override
    public Object get(String path) {
        Object value = raw(path);
        return value == null && root.defaults != null ? root.defaults.raw(child(path)) : value;
    }

    private Object raw(String path) {
        String[] parts = path.split("\\.");
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.map.get(parts[i]) instanceof MemorySection next)) return null;
            section = next;
        }
        return section.map.get(parts[parts.length - 1]);
    }

    private String child(String key) { return fullPath.isEmpty() ? key : fullPath + "." + key; }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof MemorySection section ? section : null;
    }

    @Override public String getString(String path) { return string(get(path), null); }
    @Override public String getString(String path, String def) { return string(raw(path), def); }

    private static String string(Object value, String def) {
        return value == null || value instanceof MemorySection ? def : value.toString();
    }

    @Override public boolean getBoolean(String path, boolean def) { return raw(path) instanceof Boolean b ? b : def; }
    @Override public int getInt(String path, int def) { return raw(path) instanceof Number n ? n.intValue() : def; }
    @Override public double getDouble(String path, double def) { return raw(path) instanceof Number n ? n.doubleValue() : def; }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> entry) result.add(entry);
            }
        }
        return result;
    }

    /**
     * Checks only for a stored value, whereas Bukkit's isSet uses contains, and so counts
     * defaults, when copyDefaults is on.
     */
    @Override public boolean isSet(String path) { return raw(path) != null; }
    @Override public boolean contains(String path) { return get(path) != null; }

    @Override
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.map.get(parts[i]);
            if (!(next instanceof MemorySection)) {
                if (value == null) return;
                next = new MemorySection(root, section.child(parts[i]));
                section.map.put(parts[i], next);
            }
            section = (MemorySection) next;
        }
        section.put(parts[parts.length - 1], value);
    }

    /** Puts one key (no path splitting), turning maps into sections; null removes it. */
    protected void put(String key, Object value) {
        if (value == null) {
            map.remove(key);
        } else if (value instanceof Map<?, ?> values) {
            MemorySection section = new MemorySection(root, child(key));
            values.forEach((k, v) -> section.put(String.valueOf(k), v));
            map.put(key, section);
        } else {
            map.put(key, value);
        }
    }

    @Override
    public void addDefault(String path, Object value) {
        if (root.defaults == null) root.defaults = new MemorySection();
        root.defaults.set(child(path), value);
    }

    /** Copies every default value that is not set here. */
    protected void copyDefaults() {
        if (defaults != null) {
            for (String key : defaults.getKeys(true)) {
                Object value = defaults.raw(key);
                if (!(value instanceof MemorySection) && !isSet(key)) set(key, value);
            }
        }
    }

    /** The values as plain nested maps, for dumping. */
    protected Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(key, value instanceof MemorySection section ? section.toMap() : value));
        return result;
    }

    protected void clear() { map.clear(); }
}
