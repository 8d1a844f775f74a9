// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
