// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
    void setInvisible(boolean invisible);
    void setGravity(boolean gravity);
    void setSmall(boolean small);
    void setMarker(boolean marker);
    void setBasePlate(boolean basePlate);
    void setArms(boolean arms);
}
