// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.plugin;

import java.util.function.Consumer;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;

public class RegisteredListener {
    private final Plugin plugin;
    private final EventPriority priority;
    private final boolean ignoreCancelled;
    private final Consumer<Event> executor;

    public RegisteredListener(Plugin plugin, EventPriority priority, boolean ignoreCancelled, Consumer<Event> executor) {
        this.plugin = plugin;
        this.priority = priority;
        this.ignoreCancelled = ignoreCancelled;
        this.executor = executor;
    }

    public Plugin getPlugin() { return plugin; }
    public EventPriority getPriority() { return priority; }
    public boolean isIgnoringCancelled() { return ignoreCancelled; }
    /**
     * Ignores ignoreCancelled; Bukkit's callEvent returns early for a cancelled event when it is
     * set.
     */
    public void callEvent(Event event) { executor.accept(event); }
}
