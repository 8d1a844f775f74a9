// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.event;

public abstract class Event {
    public abstract HandlerList getHandlers();
}
