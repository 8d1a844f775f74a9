/*
 * Collects per-player counters from Bukkit events while the current game state enables statistics,
 * holding them in memory as one LongAdder map per player. attachDatabase adds stored values into
 * those same counters, and persist writes each counter's current sum, both on a global timer
 * started by start and once more in stop. value, top and snapshot read the live counters without
 * taking the per-player lock. Stored statistics are matched to enum constants by name, so a
 * renamed constant loses its stored value on load.
 */
package com.nortanix.comparator.statistic;

import com.nortanix.comparator.config.ComparatorConfig;
import com.nortanix.comparator.gamestate.GameStateService;
import com.nortanix.comparator.persistence.DatabaseService;
import com.nortanix.comparator.platform.ComparatorService;
import com.nortanix.comparator.platform.ComparatorTask;
import com.nortanix.comparator.platform.SchedulerService;

import java.time.Duration;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.LongAdder;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public final class StatisticsService implements ComparatorService, Listener {
    private final Plugin plugin;
    private final ComparatorConfig config;
    private final GameStateService gameStates;
    private final SchedulerService scheduler;
    /**
     * Per-player EnumMap is not thread-safe, so its counters are created while holding its lock.
     */
    private final ConcurrentMap<UUID, EnumMap<BuiltInStatistic, LongAdder>> values = new ConcurrentHashMap<>();
    /**
     * Last block each player stood in, keyed as world UID:x:y:z; a player's first recorded move
     * only seeds this and adds no distance.
     */
    private final ConcurrentMap<UUID, String> lastMovementBlock = new ConcurrentHashMap<>();
    /**
     * Null until attachDatabase supplies one, and persist reads it once per call, doing nothing
     * while it is null.
     */
    private volatile DatabaseService database;
    /**
     * Stays NOOP until start, so stop without start only runs persist.
     */
    private ComparatorTask flushTask = ComparatorTask.NOOP;

    public StatisticsService(Plugin plugin, ComparatorConfig config, GameStateService gameStates, SchedulerService scheduler) {
        this.plugin = plugin;
        this.config = config;
        this.gameStates = gameStates;
        this.scheduler = scheduler;
    }

    @Override public String name() { return "statistics"; }

    @Override public void start() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // The interval is both the first delay and the period: 60 gives a flush after 60 s and
        // then every 60 s.
        flushTask = scheduler.runGlobalTimer(this::persist, Duration.ofSeconds(config.statisticsFlushIntervalSeconds()), Duration.ofSeconds(config.statisticsFlushIntervalSeconds()));
    }

    @Override public void stop() {
        flushTask.cancel();
        // Cancelling first and then persisting writes the counts recorded since the last timer
        // run.
        persist();
    }

    public void attachDatabase(DatabaseService database) {
        this.database = database;
        if (database == null) return;
        // Loaded values are added to any existing counters, so counts recorded before attaching
        // are kept on top of the stored totals, and attaching twice adds the stored totals twice.
        database.loadStatistics().forEach((playerId, stored) -> {
            EnumMap<BuiltInStatistic, LongAdder> playerValues = values.computeIfAbsent(playerId, ignored -> new EnumMap<>(BuiltInStatistic.class));
            stored.forEach((name, value) -> {
                // Names that match no constant, and null values, are skipped rather than failing
                // the whole load.
                BuiltInStatistic statistic = parse(name);
                if (statistic == null || value == null) return;
                // Takes the same lock as add, because the per-player EnumMap is not thread-safe.
                synchronized (playerValues) {
                    playerValues.computeIfAbsent(statistic, ignored -> new LongAdder()).add(value);
                }
            });
        });
    }

    public void persist() {
        DatabaseService target = database;
        if (target == null) return;
        // Each entry is a sum read at that moment, so adds running in parallel may or may not be
        // included in this save.
        for (StatisticEntry entry : snapshot()) {
            target.saveStatistic(entry.playerId(), entry.statistic().name(), entry.value());
        }
    }

    private BuiltInStatistic parse(String name) {
        try {
            // valueOf matches the exact constant name, so "kills" is treated as unknown and yields
            // null.
            return BuiltInStatistic.valueOf(name);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    public void add(UUID playerId, BuiltInStatistic statistic, long amount) {
        // Zero amounts create no map entries, so a player only appears after a non-zero amount;
        // negative amounts are accepted and subtract.
        if (amount == 0L) return;
        EnumMap<BuiltInStatistic, LongAdder> playerValues = values.computeIfAbsent(playerId, ignored -> new EnumMap<>(BuiltInStatistic.class));
        synchronized (playerValues) {
            playerValues.computeIfAbsent(statistic, ignored -> new LongAdder()).add(amount);
        }
    }

    /**
     * A missing player or a missing counter both read as 0.
     */
    public long value(UUID playerId, BuiltInStatistic statistic) {
        Map<BuiltInStatistic, LongAdder> playerValues = values.get(playerId);
        if (playerValues == null) return 0L;
        LongAdder adder = playerValues.get(statistic);
        return adder == null ? 0L : adder.sum();
    }

    /**
     * Players whose value is 0 or below are left out, and a limit below 1 is treated as 1, so
     * limit 0 still returns up to one entry; ties keep the map's iteration order, which is
     * unspecified.
     */
    public List<StatisticEntry> top(BuiltInStatistic statistic, int limit) {
        return values.entrySet().stream()
                .map(entry -> new StatisticEntry(entry.getKey(), statistic, entry.getValue().getOrDefault(statistic, new LongAdder()).sum()))
                .filter(entry -> entry.value() > 0L)
                .sorted(Comparator.comparingLong(StatisticEntry::value).reversed())
                .limit(Math.max(1, limit))
                .toList();
    }

    /**
     * Yields one entry per existing counter, including counters whose sum has returned to zero or
     * gone negative.
     */
    public List<StatisticEntry> snapshot() {
        return values.entrySet().stream()
                .flatMap(entry -> entry.getValue().entrySet().stream().map(stat -> new StatisticEntry(entry.getKey(), stat.getKey(), stat.getValue().sum())))
                .toList();
    }

    /**
     * At MONITOR with ignoreCancelled, only damage that went through is counted, as final damage
     * in hundredths: 3.456 becomes 346. Player against player records both dealt and taken; a
     * non-player damager credits no one with damage dealt.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!recording()) return;
        if (event.getDamager() instanceof Player damager) add(damager.getUniqueId(), BuiltInStatistic.DAMAGE_DEALT_CENTI, Math.round(event.getFinalDamage() * 100.0D));
        if (event.getEntity() instanceof Player victim) add(victim.getUniqueId(), BuiltInStatistic.DAMAGE_TAKEN_CENTI, Math.round(event.getFinalDamage() * 100.0D));
    }

    /**
     * Healing is stored in hundredths, so regaining 1.5 health adds 150.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHeal(EntityRegainHealthEvent event) {
        if (recording() && event.getEntity() instanceof Player player) add(player.getUniqueId(), BuiltInStatistic.HEALING_RECEIVED_CENTI, Math.round(event.getAmount() * 100.0D));
    }

    /**
     * Each uncancelled break adds exactly one, whatever the block.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (recording()) add(event.getPlayer().getUniqueId(), BuiltInStatistic.BLOCKS_BROKEN, 1L);
    }

    /**
     * Each uncancelled placement adds exactly one, whatever the block.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (recording()) add(event.getPlayer().getUniqueId(), BuiltInStatistic.BLOCKS_PLACED, 1L);
    }

    /**
     * Adds the recipe result's amount per craft event, so a recipe yielding 4 planks adds 4, and a
     * result amount below 1 still counts as 1.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        if (!recording() || !(event.getWhoClicked() instanceof Player player)) return;
        ItemStack result = event.getRecipe().getResult();
        add(player.getUniqueId(), BuiltInStatistic.ITEMS_CRAFTED, Math.max(1, result.getAmount()));
    }

    /**
     * Distance is approximated: each change of block position adds 100 cm however far the move
     * went, so a one-block step and a long jump or teleport both count 100.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!recording() || !config.movementSamplingEnabled() || event.getTo() == null) return;
        Location to = event.getTo();
        // The world UID is part of the key, so moving to another world always counts as a block
        // change.
        String key = to.getWorld().getUID() + ":" + to.getBlockX() + ":" + to.getBlockY() + ":" + to.getBlockZ();
        String previous = lastMovementBlock.put(event.getPlayer().getUniqueId(), key);
        if (previous != null && !previous.equals(key)) add(event.getPlayer().getUniqueId(), BuiltInStatistic.DISTANCE_CM, 100L);
    }

    /**
     * Checked on every event, so switching to a game state with statistics off stops counting
     * straight away.
     */
    private boolean recording() { return gameStates.currentState().statisticsEnabled(); }
}
