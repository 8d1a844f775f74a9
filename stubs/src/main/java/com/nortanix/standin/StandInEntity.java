// Stand-in for the Paper API (stubs/): the plain server behind it.
package com.nortanix.standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;

/** An entity with a small integer id; looks and physics (glow, velocity, display settings) keep no state. */
public class StandInEntity implements Entity {
    final StandInServer server;
    private final int id;
    private final UUID uuid;
    private final EntityType type;
    private volatile Location location;
    private volatile boolean valid = true;
    private final EntityScheduler scheduler = new EntityScheduler() {
        @Override
        public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
            return isValid() ? server.scheduler.schedule(plugin, task, 1, 0, StandInEntity.this, retired) : null;
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delay, long period) {
            return isValid() ? server.scheduler.schedule(plugin, task, delay, Scheduler.period(period), StandInEntity.this, retired) : null;
        }
    };

    StandInEntity(StandInServer server, EntityType type, UUID uuid, Location location) {
        this.server = server;
        this.id = server.nextEntityId();
        // A generated entity's UUID is derived from its id, so it repeats from run to run, whereas
        // a Paper entity gets a random UUID.
        this.uuid = uuid != null ? uuid : UUID.nameUUIDFromBytes(("Entity:" + id).getBytes(StandardCharsets.UTF_8));
        this.type = type;
        this.location = location.clone();
    }

    public int id() { return id; }

    /** Extra text for the entities verb. */
    String detail() { return ""; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public EntityType getType() { return type; }
    @Override public String getName() { return type.name(); }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }

    @Override
    public boolean teleport(Location target) {
        if (!valid) return false;
        location = target.clone();
        return true;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location target) {
        if (server.scheduler.onGlobalRegion()) throw new IllegalStateException("Cannot teleport an entity from the global region, which owns none");
        // The future comes back already complete, while on Paper it may finish later, once the
        // target chunk has loaded.
        return CompletableFuture.completedFuture(teleport(target));
    }

    @Override
    public void remove() {
        valid = false;
        server.world().remove(this);
    }

    @Override public boolean isValid() { return valid; }
    @Override public EntityScheduler getScheduler() { return scheduler; }
    @Override public void setPersistent(boolean persistent) {}
    @Override public void setGlowing(boolean glowing) {}
    @Override public void setVelocity(Vector velocity) {}

    /** A small fireball, heading along the facing of the location it was spawned at, as on Paper. */
    static final class Fireball extends StandInEntity {
        private final String heading;

        Fireball(StandInServer server, Location location) {
            super(server, EntityType.SMALL_FIREBALL, null, location);
            double yaw = Math.toRadians(location.getYaw()), pitch = Math.toRadians(location.getPitch());
            heading = Math.round(-Math.cos(pitch) * Math.sin(yaw)) + ", " + Math.round(-Math.sin(pitch)) + ", " + Math.round(Math.cos(pitch) * Math.cos(yaw));
        }

        @Override String detail() { return " heading " + heading; }
    }

    /** Health, the max_health attribute, potion effects and the last attacking player (credited for 100 ticks). */
    public static class Living extends StandInEntity implements org.bukkit.entity.LivingEntity {
        private final MaxHealth maxHealth = new MaxHealth();
        private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
        private volatile double health = 20.0;
        private volatile Player killer;
        private volatile long killerTick;

        Living(StandInServer server, EntityType type, UUID uuid, Location location) {
            super(server, type, uuid, location);
        }

        private final class MaxHealth implements AttributeInstance {
            private volatile double base = 20.0;

            /**
             * No modifiers are kept, so the value always equals the base, while on Paper getValue
             * adds the attribute's modifiers to it.
             */
            @Override public double getValue() { return base; }
            @Override public double getBaseValue() { return base; }

            @Override
            public void setBaseValue(double value) {
                base = value;
                health = Math.min(health, value);
            }
        }

        @Override public double getHealth() { return health; }

        @Override
        public void setHealth(double value) {
            if (value < 0 || value > maxHealth.base) {
                throw new IllegalArgumentException("Health " + value + " is outside 0.." + maxHealth.base);
            }
            health = value;
            if (value == 0) die();
        }

        @Override
        public AttributeInstance getAttribute(Attribute attribute) {
            // Every attribute other than max_health gives null here, whereas a Paper living entity
            // also has others such as armor and movement speed.
            return Attribute.MAX_HEALTH.getKey().equals(attribute.getKey()) ? maxHealth : null;
        }

        @Override
        public boolean addPotionEffect(PotionEffect effect) {
            synchronized (effects) {
                // Replaces any effect of the same type outright and always reports true, where
                // vanilla merging keeps the higher amplifier or the longer duration of the two.
                effects.put(effect.getType(), effect);
            }
            return true;
        }

        List<PotionEffect> effects() {
            synchronized (effects) {
                return new ArrayList<>(effects.values());
            }
        }

        /** Counts effect durations down by one tick and drops the expired ones (negative is infinite). */
        void tickEffects() {
            synchronized (effects) {
                effects.replaceAll((type, e) -> e.getDuration() < 0 ? e
                        : new PotionEffect(e.getType(), e.getDuration() - 1, e.getAmplifier(), e.isAmbient(), e.hasParticles(), e.hasIcon()));
                effects.values().removeIf(e -> e.getDuration() == 0);
            }
        }

        @Override
        public Player getKiller() {
            return killer != null && server.scheduler.currentTick() - killerTick <= 100 ? killer : null;
        }

        void damage(double amount, Player attacker) {
            if (attacker != null) {
                killer = attacker;
                killerTick = server.scheduler.currentTick();
            }
            setHealth(Math.max(0.0, health - amount));
        }

        /** Takes over health, max health and effects, as a rejoining player keeps them. */
        void copyFrom(Living old) {
            maxHealth.base = old.maxHealth.base;
            health = old.health;
            old.effects().forEach(this::addPotionEffect);
        }

        /** Full health, no effects, no killer. */
        void reset() {
            health = maxHealth.base;
            killer = null;
            synchronized (effects) {
                effects.clear();
            }
        }

        /**
         * Removes the entity at once and calls no EntityDeathEvent, whereas on Paper a dying mob
         * fires that event and stays for its death animation before it is removed.
         */
        void die() { remove(); }
    }

    static final class Stand extends Living implements ArmorStand {
        Stand(StandInServer server, Location location) { super(server, EntityType.ARMOR_STAND, null, location); }
        /**
         * These armor stand setters keep nothing, unlike Paper, where they change how the stand
         * looks and moves.
         */
        @Override public void setInvisible(boolean invisible) {}
        @Override public void setGravity(boolean gravity) {}
        @Override public void setSmall(boolean small) {}
        @Override public void setMarker(boolean marker) {}
        @Override public void setBasePlate(boolean basePlate) {}
        @Override public void setArms(boolean arms) {}
    }

    static final class Display extends StandInEntity implements BlockDisplay {
        private volatile BlockData block;

        Display(StandInServer server, Location location) { super(server, EntityType.BLOCK_DISPLAY, null, location); }
        @Override String detail() { return block == null ? "" : " showing " + block.getMaterial(); }
        @Override public void setBlock(BlockData block) { this.block = block; }
        /**
         * Only the block is kept, and brightness, teleport duration, interpolation and
         * transformation are dropped, unlike on Paper.
         */
        @Override public void setBrightness(Brightness brightness) {}
        @Override public void setTeleportDuration(int duration) {}
        @Override public void setInterpolationDuration(int duration) {}
        @Override public void setInterpolationDelay(int ticks) {}
        @Override public void setTransformation(Transformation transformation) {}
    }

    static final class Drop extends StandInEntity implements Item {
        private final ItemStack stack;

        Drop(StandInServer server, Location location, ItemStack stack) {
            super(server, EntityType.ITEM, null, location);
            this.stack = stack.clone();
        }

        @Override String detail() { return " " + stack; }
    }
}
