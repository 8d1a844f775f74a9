// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners of one event class, by priority, then in registration order. */
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final List<RegisteredListener> listeners = new CopyOnWriteArrayList<>();

    public HandlerList() { ALL.add(this); }
    public synchronized void register(RegisteredListener listener) {
        int at = 0;
        while (at < listeners.size() && listeners.get(at).getPriority().compareTo(listener.getPriority()) <= 0) at++;
        listeners.add(at, listener);
    }
    public RegisteredListener[] getRegisteredListeners() { return listeners.toArray(new RegisteredListener[0]); }

    public static void unregisterAll(Plugin plugin) {
        ALL.forEach(list -> list.listeners.removeIf(listener -> listener.getPlugin() == plugin));
    }

    public static void unregisterAll() { ALL.forEach(list -> list.listeners.clear()); }
}
