// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    void setBrightness(Brightness brightness);
    void setTeleportDuration(int duration);
    void setInterpolationDuration(int duration);
    void setInterpolationDelay(int ticks);
    void setTransformation(Transformation transformation);

    record Brightness(int blockLight, int skyLight) {
    }
}
