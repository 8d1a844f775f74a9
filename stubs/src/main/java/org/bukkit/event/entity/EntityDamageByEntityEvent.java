// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** Shares EntityDamageEvent's handler list, as in Bukkit. */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, double damage) {
        super(damagee, damage);
        this.damager = damager;
    }

    public Entity getDamager() { return damager; }
}
