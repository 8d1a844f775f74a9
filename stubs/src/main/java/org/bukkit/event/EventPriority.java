// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.event;

/** Listeners run from LOWEST to MONITOR; MONITOR is for observing the outcome only. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
