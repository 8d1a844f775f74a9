/*
 * Keeps a case-insensitive registry of world events, each a definition whose executor receives a
 * world and an optional origin, and fills it with six built-in events on start. trigger checks the
 * config flag, looks up the definition, runs its executor and then fires a WORLD_EVENT reward with
 * no player subject. Executors hand their world work to the scheduler: runGlobal for server-wide
 * changes and broadcasts, and runAtLocation or runAtEntity for work tied to a block column or a
 * player. Supply-drop crates are shared between spawning, the damage listener and stop through a
 * map keyed by the crate hitbox's entity UUID.
 */
package com.nortanix.comparator.worldevent;

import com.nortanix.comparator.config.ComparatorConfig;
import com.nortanix.comparator.platform.ComparatorService;
import com.nortanix.comparator.platform.SchedulerService;
import com.nortanix.comparator.reward.RewardService;
import com.nortanix.comparator.reward.RewardTrigger;
import com.nortanix.comparator.util.Text;

import java.time.Duration;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Registers and triggers world events (supply drops, blood moons, border
 * collapses and more) and broadcasts them to the server.
 */
public final class WorldEventService implements ComparatorService, Listener {

    private final JavaPlugin plugin;
    private final ComparatorConfig config;
    private final SchedulerService scheduler;
    private final RewardService rewards;
    /**
     * Keyed by lower-cased id, so a later register call replaces any definition whose id differs
     * only in case.
     */
    private final ConcurrentMap<String, WorldEventDefinition> events = new ConcurrentHashMap<>();

    /**
     * Live crates keyed by hitbox UUID so onCrateDamage can match a damaged entity with one
     * lookup; entries are added in supplyDrop and removed by the crate's finish callback or
     * cleared in stop.
     */
    private final ConcurrentMap<UUID, SupplyDropCrate> crates = new ConcurrentHashMap<>();

    public WorldEventService(JavaPlugin plugin, ComparatorConfig config, SchedulerService scheduler, RewardService rewards) {
        this.plugin = plugin;
        this.config = config;
        this.scheduler = scheduler;
        this.rewards = rewards;
    }

    @Override
    public String name() {
        return "world-events";
    }

    @Override
    public void start() {
        // Registering the listener is what lets onCrateDamage see damage events on crate hitboxes.
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Registration order has no effect on callers, since events() sorts by id.
        register(new WorldEventDefinition("supply-drop", "Supply Drop",
                "Drops a glowing lodestone crate that descends from the sky; break it with a weapon to scatter the loot.", this::supplyDrop));
        register(new WorldEventDefinition("blood-moon", "Blood Moon",
                "Forces night and creates a high-pressure combat window.", this::bloodMoon));
        register(new WorldEventDefinition("border-collapse", "Border Collapse",
                "Shrinks the world border to force late-game interaction.", this::borderCollapse));

        register(new WorldEventDefinition("meteor-storm", "Meteor Storm",
                "Rains a barrage of fireballs and falling blocks across ~40 blocks of the origin over ~6 seconds.", this::meteorStorm));
        register(new WorldEventDefinition("sudden-death", "Sudden Death",
                "Rapidly shrinks the world border to a small radius over 30 seconds and applies pressure to all players.", this::suddenDeath));
        register(new WorldEventDefinition("resource-rush", "Resource Rush",
                "Scatters a burst of valuable item drops across ~24 blocks around the origin.", this::resourceRush));
    }

    @Override
    public void stop() {
        // Each tracked crate gets removeEntities before the map is cleared; once cleared,
        // onCrateDamage matches no hitbox.
        for (SupplyDropCrate crate : crates.values()) {
            crate.removeEntities();
        }
        crates.clear();
    }

    public void register(WorldEventDefinition definition) {
        // Lower-casing here pairs with event(), which lower-cases the lookup, so "Blood-Moon"
        // finds "blood-moon".
        events.put(definition.id().toLowerCase(), definition);
    }

    public Optional<WorldEventDefinition> event(String id) {
        // A null id yields empty instead of failing on toLowerCase.
        if (id == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(events.get(id.toLowerCase()));
    }

    public Collection<WorldEventDefinition> events() {
        // Builds a new unmodifiable list sorted by id, so the built-ins come out as blood-moon,
        // border-collapse, meteor-storm, resource-rush, sudden-death, supply-drop.
        return events.values().stream().sorted(Comparator.comparing(WorldEventDefinition::id)).toList();
    }

    public void trigger(String id, World world, Location origin) {
        // The enabled check comes before the lookup, so with events disabled even an unknown id
        // gets IllegalStateException.
        if (!config.worldEventsEnabled()) {
            throw new IllegalStateException("World events are disabled.");
        }
        WorldEventDefinition definition = event(id).orElseThrow(() -> new IllegalArgumentException("Unknown world event: " + id));
        // Executors only queue scheduler tasks, so the reward below fires once the work is queued,
        // not after it has run.
        definition.executor().execute(world, origin);
        // The context carries the registered id rather than the caller's spelling, and the null
        // subject ties the reward to no player.
        rewards.trigger(RewardTrigger.WORLD_EVENT, null, Map.of("world_event", definition.id()));
    }

    /**
     * Spawns a descending supply crate on the highest block at the origin
     * (or world spawn), tracks it by hitbox and announces it globally.
     */
    private void supplyDrop(World world, Location origin) {
        // A null origin falls back to the world spawn, as in the other location-based events.
        Location anchor = origin == null ? world.getSpawnLocation() : origin;
        // The ground lookup and spawn run on the anchor location's scheduler task.
        scheduler.runAtLocation(anchor, () -> {
            // Uses the anchor's block coordinates, so fractional X/Z are dropped and the crate
            // sits on the topmost block of that column.
            int groundY = world.getHighestBlockYAt(anchor.getBlockX(), anchor.getBlockZ());
            Location ground = new Location(world, anchor.getBlockX(), groundY, anchor.getBlockZ());

            // The finish callback removes the crate by hitbox UUID; the entry only leaves the map
            // when the crate invokes it or stop runs.
            SupplyDropCrate crate = new SupplyDropCrate(scheduler, world, ground,
                    finished -> crates.remove(finished.hitbox().getUniqueId()));
            crate.spawn();
            // Stored under the same hitbox UUID that onCrateDamage and the finish callback use.
            crates.put(crate.hitbox().getUniqueId(), crate);

            // The announcement is server-wide, so it goes through the global task rather than the
            // location task.
            scheduler.runGlobal(() -> Bukkit.broadcast(Text.message(
                    "World event triggered: Supply Drop — a crate is descending near "
                            + ground.getBlockX() + ", " + ground.getBlockZ() + ". Break it open!")));
        });
    }

    /**
     * Routes damage on a crate's hitbox to its crate: the damage itself is
     * always cancelled, and a player attack counts as a hit on the crate.
     */
    @EventHandler
    public void onCrateDamage(EntityDamageEvent event) {
        // Any entity that is not a tracked hitbox falls through unchanged.
        SupplyDropCrate crate = crates.get(event.getEntity().getUniqueId());
        if (crate == null) {
            return;
        }
        // Cancelled for every damage source, so the hitbox itself never takes damage; only a
        // player attack below is turned into a crate hit.
        event.setCancelled(true);
        if (event instanceof EntityDamageByEntityEvent byEntity && byEntity.getDamager() instanceof Player player) {
            // Damage is floored at 1.0, so a 0.5-damage hit still counts as 1.0 against the crate.
            crate.hit(player, Math.max(1.0, event.getDamage()));
        }
    }

    private void bloodMoon(World world, Location origin) {
        scheduler.runGlobal(() -> {
            // 18000 ticks is midnight in the 24000-tick day, forcing night.
            world.setTime(18000L);
            world.setStorm(false);
            Bukkit.broadcast(Text.message("World event triggered: Blood Moon."));
        });
    }

    private void borderCollapse(World world, Location origin) {
        scheduler.runGlobal(() -> {
            double current = world.getWorldBorder().getSize();
            // The new width is 75% of the current one but at least 64: 1000 becomes 750, while 70
            // becomes 64 because 52.5 is below the floor.
            double target = Math.max(64.0, current * 0.75);
            // The change spans 2400 ticks, i.e. 120 seconds at 20 ticks per second.
            world.getWorldBorder().changeSize(target, 2400L);
            Bukkit.broadcast(Text.message("World event triggered: Border Collapse."));
        });
    }

    /**
     * Rains 12 small fireballs on random spots within ~40 blocks of
     * {@code origin}, spaced out across ~6 seconds. The global task
     * announces the event; each impact is spawned on its region thread.
     */
    private void meteorStorm(World world, Location origin) {
        scheduler.runGlobal(() -> Bukkit.broadcast(Text.message(
                "World event triggered: Meteor Storm incoming!")));

        // A null origin centres the storm on world spawn.
        Location anchor = origin == null ? world.getSpawnLocation() : origin;
        Random rng = new Random();

        // 12 fireballs spread over ~6 seconds (one every 500 ms)
        for (int i = 0; i < 12; i++) {
            // nextInt(81) yields 0..80, so subtracting 40 gives an offset in [-40, +40].
            final int offsetX = rng.nextInt(81) - 40; // [-40, +40]
            final int offsetZ = rng.nextInt(81) - 40;
            // The +0.5 centres the point in its block; only X and Z matter, as the impact task
            // replaces Y with the surface height.
            final Location impactXZ = new Location(world, anchor.getBlockX() + offsetX + 0.5, anchor.getY(), anchor.getBlockZ() + offsetZ + 0.5);
            // Delays are 500 ms times i, so the first fireball is queued at once and the twelfth
            // at 5500 ms; each delayed global task then hops to the impact location's task for the
            // surface lookup and spawn.
            scheduler.runGlobalLater(() -> scheduler.runAtLocation(impactXZ, () -> {
                int surfaceY = world.getHighestBlockYAt(impactXZ.getBlockX(), impactXZ.getBlockZ());
                // Fireballs spawn 12 blocks above the surface at the impact column, facing straight
                // down (pitch 90) so they fly onto it.
                Location spawnAbove = new Location(world, impactXZ.getX(), surfaceY + 12, impactXZ.getZ(), 0.0F, 90.0F);
                world.spawnEntity(spawnAbove, EntityType.SMALL_FIREBALL);
            }), Duration.ofMillis(500L * i));
        }
    }

    /**
     * Centres the world border on {@code origin} (or world spawn), shrinks it
     * to 128 blocks over 30 seconds and applies Slowness II to all online
     * players.
     */
    private void suddenDeath(World world, Location origin) {
        scheduler.runGlobal(() -> {
            Bukkit.broadcast(Text.message(
                    "World event triggered: Sudden Death — move to the centre NOW!"));

            // The centre is set before the shrink so the border closes in on the origin (or spawn)
            // rather than its old centre.
            world.getWorldBorder().setCenter(
                    origin != null ? origin.getX() : world.getSpawnLocation().getX(),
                    origin != null ? origin.getZ() : world.getSpawnLocation().getZ());
            // changeSize takes ticks, so 30 seconds at 20 ticks/s shrink the border to a width of 128.
            world.getWorldBorder().changeSize(128.0, 30L * 20L);

            // 100 ticks is 5 seconds; amplifier 1 is Slowness II, with particles and icon shown
            // and ambient off.
            PotionEffect slowness = new PotionEffect(PotionEffectType.SLOWNESS, 100, 1, false, true, true);
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Each player's effect is applied on that player's own entity task; the same
                // effect instance is shared by all of them.
                scheduler.runAtEntity(player, () -> player.addPotionEffect(slowness));
            }
        });
    }

    /**
     * Drops a grab-bag of valuable items in a ~24-block area around
     * {@code origin}, each spawned on its own region thread. Uses Bukkit's
     * natural-drop API so items scatter with a small random offset.
     */
    private void resourceRush(World world, Location origin) {
        scheduler.runGlobal(() -> Bukkit.broadcast(Text.message(
                "World event triggered: Resource Rush — grab what you can!")));

        // A null origin scatters the loot around world spawn.
        Location anchor = origin == null ? world.getSpawnLocation() : origin;
        Random rng = new Random();

        // Define the items we want to spread: material + amount
        Object[][] loot = {
                {Material.IRON_INGOT, 16},
                {Material.GOLD_INGOT, 8},
                {Material.DIAMOND, 4},
                {Material.GOLDEN_APPLE, 3},
                {Material.IRON_INGOT, 12},
                {Material.GOLD_INGOT, 6},
                {Material.DIAMOND, 2},
                {Material.GOLDEN_APPLE, 2}
        };

        // Eight drops in total, together 28 iron ingots, 14 gold ingots, 6 diamonds and 5 golden
        // apples, each at its own random spot.
        for (Object[] entry : loot) {
            // The casts rely on every row being {Material, Integer} in that order.
            final Material material = (Material) entry[0];
            final int quantity = (Integer) entry[1];
            // nextInt(49) yields 0..48, so subtracting 24 gives an offset in [-24, +24].
            final int offsetX = rng.nextInt(49) - 24; // [-24, +24]
            final int offsetZ = rng.nextInt(49) - 24;
            final Location dropXZ = new Location(world, anchor.getBlockX() + offsetX + 0.5, anchor.getY(), anchor.getBlockZ() + offsetZ + 0.5);

            scheduler.runAtLocation(dropXZ, () -> {
                // The +1 starts the drop one block above the topmost block, so it does not spawn
                // inside it.
                int surfaceY = world.getHighestBlockYAt(dropXZ.getBlockX(), dropXZ.getBlockZ()) + 1;
                Location dropLoc = new Location(world, dropXZ.getX(), surfaceY, dropXZ.getZ());
                world.dropItemNaturally(dropLoc, new ItemStack(material, quantity));
            });
        }
    }
}
