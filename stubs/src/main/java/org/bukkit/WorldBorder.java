// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit;

public interface WorldBorder {
    double getSize();
    /** Moves the size linearly to newSize over the given number of server ticks. */
    void changeSize(double newSize, long ticks);
    void setCenter(double x, double z);
    Location getCenter();
}
