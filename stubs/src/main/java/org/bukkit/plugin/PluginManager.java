// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers each @EventHandler method with the handler list of its parameter class or nearest superclass that has one. */
    void registerEvents(Listener listener, Plugin plugin);
    /** Runs the handlers in registration order, skipping ignoreCancelled ones once the event is cancelled. */
    void callEvent(Event event);
    Plugin getPlugin(String name);
}
