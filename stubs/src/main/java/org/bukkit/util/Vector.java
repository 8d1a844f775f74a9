// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.util;

public class Vector {
    private final double x;
    private final double y;
    private final double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public String toString() { return x + "," + y + "," + z; }
}
