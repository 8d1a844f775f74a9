/*
 * Runs one breakable loot crate as two non-persistent entities: a glowing block display that is
 * drawn and spun, and an invisible armor stand that takes hits. spawn creates both and starts a 50
 * ms timer. Each tick spins the display, lowers both entities toward the hover height, pings
 * periodically and expires the crate after its lifetime. hit lowers health, and at zero the crate
 * breaks open and scatters random loot. Breaking and expiring both set finished, cancel the timer,
 * remove the entities and pass the crate to onFinished, at most once between them.
 */
package com.nortanix.comparator.worldevent;

import com.nortanix.comparator.platform.ComparatorTask;
import com.nortanix.comparator.platform.SchedulerService;

import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A physical, breakable supply drop. Descends to hover {@value #HOVER_HEIGHT} blocks above the
 * target ground while spinning. Players break it by hitting it, which scatters the loot;
 * an unattended drop expires without loot.
 */
final class SupplyDropCrate {
    /**
     * Per 50 ms tick, the crate falls 3 blocks (from 5 to 2 above ground) in 60 ticks, about 3 s.
     * It turns 4 degrees a tick, a full turn every 90 ticks (4.5 s).
     */
    private static final double DESCENT_STEP = 0.05;
    private static final float ROTATION_STEP = 4.0F;
    private static final double START_HEIGHT = 5.0;

    /** Final hover height above the ground. */
    private static final double HOVER_HEIGHT = 2.0;

    /** Crate durability. */
    private static final double CRATE_HEALTH = 60.0;

    /** Vertical offset of the hitbox from the display's base. */
    private static final double HITBOX_Y_OFFSET = 0.0;

    /** 150 seconds of 50ms scheduler steps. */
    private static final int MAX_LIFETIME_TICKS = 3_000;

    /** Ticks between ambient beacon pulses. */
    private static final int AMBIENT_SOUND_INTERVAL = 25;

    private final SchedulerService scheduler;
    private final World world;
    private final double centerX;
    private final double centerZ;
    private final double targetY;
    /**
     * Receives this crate when it breaks or expires.
     */
    private final Consumer<SupplyDropCrate> onFinished;
    private final Random random = new Random();

    private BlockDisplay display;
    private ArmorStand hitbox;
    /**
     * NOOP lets cancel be called before spawn sets the real task.
     */
    private ComparatorTask animationTask = ComparatorTask.NOOP;

    /**
     * The base height shared by both entities' teleports and by center().
     */
    private double currentY;
    private float yaw;
    private double health = CRATE_HEALTH;
    private int ticksAlive;
    private boolean finished;

    /**
     * Snaps the ground location to its block. For ground y 64, the crate starts at 69 and settles
     * at 66; x and z sit on the block centre.
     */
    SupplyDropCrate(SchedulerService scheduler, World world, Location ground, Consumer<SupplyDropCrate> onFinished) {
        this.scheduler = scheduler;
        this.world = world;
        this.centerX = ground.getBlockX() + 0.5;
        this.centerZ = ground.getBlockZ() + 0.5;
        double groundY = ground.getBlockY();
        this.currentY = groundY + START_HEIGHT;
        this.targetY = groundY + HOVER_HEIGHT;
        this.onFinished = onFinished;
    }

    ArmorStand hitbox() {
        return hitbox;
    }

    void spawn() {
        // Lodestone block; the transformation provides the spin.
        display = world.spawn(new Location(world, centerX - 0.5, currentY, centerZ - 0.5), BlockDisplay.class, d -> {
            d.setBlock(Material.LODESTONE.createBlockData());
            d.setGlowing(true);
            // Full brightness regardless of surrounding light.
            d.setBrightness(new Display.Brightness(15, 15));
            d.setPersistent(false);
            // One-tick teleport and interpolation durations let the client smooth each 50 ms step
            // instead of jumping.
            d.setTeleportDuration(1);
            d.setInterpolationDuration(1);
            d.setTransformation(rotation(0.0F));
        });

        hitbox = world.spawn(new Location(world, centerX, currentY + HITBOX_Y_OFFSET, centerZ), ArmorStand.class, stand -> {
            stand.setInvisible(true);
            stand.setGravity(false);
            stand.setSmall(true);
            // Marker stands have no hitbox, so this stays false for players to strike it; with
            // gravity off, it stays wherever it is teleported.
            stand.setMarker(false);
            stand.setBasePlate(false);
            stand.setArms(false);
            stand.setPersistent(false);
        });

        // Animate every 50 ms.
        animationTask = scheduler.runAtEntityTimer(display, this::tick, Duration.ofMillis(50L), Duration.ofMillis(50L));
    }

    private void tick() {
        // The tick does nothing after finishing, or once the display is removed or otherwise
        // invalid.
        if (finished || display == null || !display.isValid()) {
            return;
        }
        ticksAlive++;
        yaw = (yaw + ROTATION_STEP) % 360.0F;
        // A delay of 0 makes the new rotation start interpolating at once.
        display.setInterpolationDelay(0);
        display.setTransformation(rotation(yaw));

        if (currentY > targetY) {
            // Math.max clamps the last step onto targetY: from 66.02 a full step would reach 65.97
            // but stops at 66.
            currentY = Math.max(targetY, currentY - DESCENT_STEP);
            display.teleport(new Location(world, centerX - 0.5, currentY, centerZ - 0.5));
            // The hitbox follows only while it is still valid.
            if (hitbox != null && hitbox.isValid()) {
                hitbox.teleport(new Location(world, centerX, currentY + HITBOX_Y_OFFSET, centerZ));
            }
        }

        // Faint ambient ping so players know a drop is waiting.
        if (ticksAlive % AMBIENT_SOUND_INTERVAL == 0) {
            world.playSound(center(), Sound.BLOCK_BEACON_AMBIENT, 0.5F, 1.7F);
        }

        // Never let a drop hover forever unattended.
        if (ticksAlive >= MAX_LIFETIME_TICKS) {
            expire();
        }
    }

    /** Registers a player blow; breaks the crate once {@link #CRATE_HEALTH} is depleted. */
    void hit(Player player, double damage) {
        if (finished) {
            return;
        }
        // Damage accumulates: with 60 health, six hits of 9 leave 6, and the seventh reaches -3
        // and breaks it.
        health -= damage;
        Location c = center();
        world.playSound(c, Sound.BLOCK_NETHERITE_BLOCK_HIT, 1.0F, 0.8F);
        world.spawnParticle(Particle.CRIT, c, 10, 0.3, 0.3, 0.3, 0.1);
        if (health <= 0.0) {
            breakOpen();
        }
    }

    private void breakOpen() {
        if (finished) {
            return;
        }
        // Set before any side effect so that a later hit or tick returns early.
        finished = true;
        animationTask.cancel();
        Location c = center();
        world.playSound(c, Sound.ENTITY_GENERIC_EXPLODE, 1.0F, 1.0F);
        world.playSound(c, Sound.BLOCK_BEACON_DEACTIVATE, 1.0F, 1.4F);
        world.spawnParticle(Particle.EXPLOSION_EMITTER, c, 1);
        world.spawnParticle(Particle.CLOUD, c, 40, 0.4, 0.4, 0.4, 0.1);
        // Effects and loot use center(), which depends only on currentY. onFinished runs last,
        // after the entities are gone.
        scatterLoot(c);
        removeEntities();
        onFinished.accept(this);
    }

    private void expire() {
        if (finished) {
            return;
        }
        finished = true;
        animationTask.cancel();
        world.playSound(center(), Sound.BLOCK_BEACON_DEACTIVATE, 0.7F, 0.8F);
        removeEntities();
        onFinished.accept(this);
    }

    private void scatterLoot(Location c) {
        for (ItemStack stack : loot()) {
            Item item = world.dropItem(c, stack);
            // nextDouble is in [0, 1), so x and z speeds fall in [-0.4, 0.4) and upward speed in
            // [0.35, 0.7).
            item.setVelocity(new Vector(
                    (random.nextDouble() - 0.5) * 0.8,
                    0.35 + random.nextDouble() * 0.35,
                    (random.nextDouble() - 0.5) * 0.8
            ));
        }
    }

    private List<ItemStack> loot() {
        // Ranges are inclusive: diamonds 2–4, golden apples 1–2, pearls 1–2, iron 4–8, gold 3–6,
        // bottles 3–6.
        return List.of(
                new ItemStack(Material.DIAMOND, 2 + random.nextInt(3)),
                new ItemStack(Material.GOLDEN_APPLE, 1 + random.nextInt(2)),
                new ItemStack(Material.ENDER_PEARL, 1 + random.nextInt(2)),
                new ItemStack(Material.IRON_INGOT, 4 + random.nextInt(5)),
                new ItemStack(Material.GOLD_INGOT, 3 + random.nextInt(4)),
                new ItemStack(Material.EXPERIENCE_BOTTLE, 3 + random.nextInt(4))
        );
    }

    /**
     * This neither sets finished nor cancels the timer, but tick then stops on its own because the
     * removed display is no longer valid.
     */
    void removeEntities() {
        if (display != null) {
            display.remove();
        }
        if (hitbox != null) {
            hitbox.remove();
        }
    }

    private Location center() {
        // Half a block above the base is the middle of the one-block crate.
        return new Location(world, centerX, currentY + 0.5, centerZ);
    }

    /**
     * Rotates about the block's centre instead of its corner: the translation moves the rotated
     * centre back onto (0.5, 0.5, 0.5). At 90 degrees the centre maps to (0.5, 0.5, -0.5), so the
     * translation is (0, 0, 1).
     */
    private Transformation rotation(float degrees) {
        Quaternionf left = new Quaternionf().rotateY((float) Math.toRadians(degrees));
        Vector3f centre = new Vector3f(0.5F, 0.5F, 0.5F);
        Vector3f rotated = left.transform(new Vector3f(centre));
        Vector3f translation = new Vector3f(centre).sub(rotated);
        return new Transformation(translation, left, new Vector3f(1.0F, 1.0F, 1.0F), new Quaternionf());
    }
}
