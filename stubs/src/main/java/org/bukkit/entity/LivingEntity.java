// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.entity;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.potion.PotionEffect;

public interface LivingEntity extends Entity {
    double getHealth();
    /** Throws IllegalArgumentException outside 0..max health; 0 kills. */
    void setHealth(double health);
    AttributeInstance getAttribute(Attribute attribute);
    boolean addPotionEffect(PotionEffect effect);
    Player getKiller();
}
