/*
 * Tracks zones by normalised id, cancels player damage inside safe zones and non-admin block edits
 * inside restricted zones, and runs a one-second global timer once start is called. Each tick, if
 * the game state allows, processPlayer runs on each online player's entity task and adds a second
 * of presence under the player's team or player key in every containing zone that can be captured;
 * reaching the configured threshold hands ownership over. A global task then scores owned
 * king-of-the-hill zones. kothTickCounters is shared by both paths: a capture removes the zone's
 * counter so the new owner's reward interval starts at zero.
 */
package com.nortanix.comparator.zone;

import com.nortanix.comparator.config.ComparatorConfig;
import com.nortanix.comparator.gamestate.GameStateService;
import com.nortanix.comparator.platform.ComparatorEventBus;
import com.nortanix.comparator.platform.ComparatorService;
import com.nortanix.comparator.platform.ComparatorTask;
import com.nortanix.comparator.platform.SchedulerService;
import com.nortanix.comparator.reward.RewardService;
import com.nortanix.comparator.reward.RewardTrigger;
import com.nortanix.comparator.statistic.BuiltInStatistic;
import com.nortanix.comparator.statistic.StatisticsService;
import com.nortanix.comparator.team.TeamService;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Tracks named zones and runs a global once-per-second presence-based
 * capture loop using the shared scheduler service.
 */
public final class ZoneService implements ComparatorService, Listener {
    private final JavaPlugin plugin;
    private final ComparatorConfig config;
    private final GameStateService gameStates;
    private final TeamService teams;
    private final StatisticsService statistics;
    private final RewardService rewards;
    private final SchedulerService scheduler;
    private final ComparatorEventBus eventBus;
    private final ConcurrentMap<String, Zone> zones = new ConcurrentHashMap<>();
    /**
     * Seconds since the last KOTH reward per zone id; reset to 0 on each reward and removed on
     * capture.
     */
    private final ConcurrentMap<String, AtomicInteger> kothTickCounters = new ConcurrentHashMap<>();
    /**
     * Starts as ComparatorTask.NOOP so stop can call cancel even if start never ran.
     */
    private ComparatorTask captureTask = ComparatorTask.NOOP;

    /** A KOTH reward fires once every this many capture ticks (seconds). */
    private static final int KOTH_REWARD_INTERVAL_TICKS = 10;

    public ZoneService(JavaPlugin plugin, ComparatorConfig config, GameStateService gameStates, TeamService teams,
                       StatisticsService statistics, RewardService rewards, SchedulerService scheduler, ComparatorEventBus eventBus) {
        this.plugin = plugin;
        this.config = config;
        this.gameStates = gameStates;
        this.teams = teams;
        this.statistics = statistics;
        this.rewards = rewards;
        this.scheduler = scheduler;
        this.eventBus = eventBus;
    }

    @Override
    public String name() {
        return "zones";
    }

    @Override
    public void start() {
        // First run after 1 s, then every 1 s, so capture progress counts seconds.
        captureTask = scheduler.runGlobalTimer(this::captureTick, Duration.ofSeconds(1), Duration.ofSeconds(1));
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void stop() {
        captureTask.cancel();
    }

    public Zone create(String id, ZoneType type, CuboidRegion region) {
        Zone zone = new Zone(id, type, region);
        // putIfAbsent keeps the first zone for an id: creating "North Gate" when "north-gate"
        // exists returns the old zone and discards the new type and region.
        Zone existing = zones.putIfAbsent(zone.id(), zone);
        return existing == null ? zone : existing;
    }

    public Optional<Zone> zone(String id) {
        if (id == null) {
            return Optional.empty();
        }
        // Same normalisation as the Zone constructor, so "North Gate" finds "north-gate".
        return Optional.ofNullable(zones.get(id.toLowerCase().replace(' ', '-')));
    }

    public Collection<Zone> zones() {
        // A snapshot list ordered by creation time.
        return zones.values().stream().sorted(Comparator.comparing(Zone::createdAt)).toList();
    }

    public Collection<Zone> zonesAt(Location location) {
        // Scans every zone and returns all whose region contains the location, so overlapping
        // zones are all included.
        return zones.values().stream().filter(zone -> zone.region().contains(location)).toList();
    }

    @EventHandler(ignoreCancelled = true)
    public void onPvp(EntityDamageByEntityEvent event) {
        // Only the victim is checked, so damage from any attacker, player or not, is cancelled on
        // a player standing in a safe zone.
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }
        // One safe zone among overlapping zones is enough to cancel.
        for (Zone zone : zonesAt(victim.getLocation())) {
            if (zone.type() == ZoneType.SAFE_ZONE) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Holders of comparator.admin bypass restricted-zone protection.
        if (event.getPlayer().hasPermission("comparator.admin")) {
            return;
        }
        Location blockLocation = event.getBlock().getLocation();
        for (Zone zone : zonesAt(blockLocation)) {
            if (zone.type() == ZoneType.RESTRICTED_ZONE) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (event.getPlayer().hasPermission("comparator.admin")) {
            return;
        }
        Location blockLocation = event.getBlock().getLocation();
        for (Zone zone : zonesAt(blockLocation)) {
            if (zone.type() == ZoneType.RESTRICTED_ZONE) {
                event.setCancelled(true);
                return;
            }
        }
    }

    private void captureTick() {
        // When the state disables event systems the whole tick is skipped; progress is kept as is,
        // not decayed.
        if (!gameStates.currentState().eventSystemsEnabled()) {
            return;
        }

        // Each player's region fiber handles its own capture
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Reading the player's location and updating progress happen on that player's entity
            // task.
            scheduler.runAtEntity(player, () -> processPlayer(player));
        }

        // KOTH scoring runs on the global fiber
        scheduler.runGlobal(this::processKothScoring);
    }

    private void processPlayer(Player player) {
        for (Zone zone : zonesAt(player.getLocation())) {
            // Safe and restricted zones never accrue progress or change owner.
            if (zone.type() == ZoneType.SAFE_ZONE || zone.type() == ZoneType.RESTRICTED_ZONE) {
                continue;
            }
            // Team members share the team key, so teammates' seconds add up; a player with no team
            // counts alone.
            String owner = teams.teamOf(player.getUniqueId())
                    .map(team -> "team:" + team.id())
                    .orElse("player:" + player.getUniqueId());
            // merge adds 1 and returns the new total: with a threshold of 10, two teammates
            // standing in the zone for 5 seconds reach 10.
            int progress = zone.captureProgress().merge(owner, 1, Integer::sum);
            // The current owner keeps accruing but never recaptures; only a different key at or
            // above the threshold takes over.
            if (progress >= config.defaultCaptureSeconds() && zone.owner().filter(owner::equals).isEmpty()) {
                zone.owner(owner);
                // A new owner starts its own king-of-the-hill reward interval.
                kothTickCounters.remove(zone.id());
                // Clearing wipes every contender's progress, so rivals restart from zero after a
                // capture.
                zone.captureProgress().clear();
                // The capture statistic goes to the player whose second crossed the threshold, not
                // to the whole team.
                statistics.add(player.getUniqueId(), BuiltInStatistic.OBJECTIVE_CAPTURES, 1L);
                rewards.trigger(RewardTrigger.ZONE_CAPTURE, player.getUniqueId(), Map.of("zone", zone.id(), "owner", owner));
                eventBus.publish(new ComparatorZoneCaptureEvent(zone, owner));
            }
        }
    }

    /**
     * King of the Hill: every owned KOTH zone awards points each second.
     * Rewards fire every {@link #KOTH_REWARD_INTERVAL_TICKS} seconds.
     */
    private void processKothScoring() {
        for (Zone zone : zones.values()) {
            if (zone.type() != ZoneType.KING_OF_THE_HILL) {
                continue;
            }
            Optional<String> ownerOpt = zone.owner();
            if (ownerOpt.isEmpty()) {
                continue;
            }
            String owner = ownerOpt.get();
            // A team key yields all its members, a player key one UUID, and anything unresolvable
            // nothing, so that zone awards no points.
            Collection<UUID> recipients = resolveOwnerMembers(owner);
            for (UUID playerId : recipients) {
                // Each member gets 1 OBJECTIVE_CAPTURES per second of ownership, whether online or
                // not.
                statistics.add(playerId, BuiltInStatistic.OBJECTIVE_CAPTURES, 1L);
            }

            // Periodic reward for trigger listeners
            AtomicInteger counter = kothTickCounters.computeIfAbsent(zone.id(), id -> new AtomicInteger(0));
            int ticks = counter.incrementAndGet();
            // With an interval of 10, rewards fire on the 10th, 20th, ... second of continuous
            // ownership.
            if (ticks >= KOTH_REWARD_INTERVAL_TICKS) {
                counter.set(0);
                // The reward's subject is the first recipient currently online, or null if none
                // is.
                UUID subject = recipients.stream().filter(id -> Bukkit.getPlayer(id) != null).findFirst().orElse(null);
                rewards.trigger(RewardTrigger.ZONE_CAPTURE, subject,
                        Map.of("zone", zone.id(), "owner", owner, "koth", "true"));
            }
        }
    }

    /**
     * Resolves an owner key (team:&lt;id&gt; or player:&lt;uuid&gt;) to the
     * concrete set of player {@link UUID}s it represents.
     */
    private Collection<UUID> resolveOwnerMembers(String owner) {
        if (owner.startsWith("team:")) {
            String teamId = owner.substring("team:".length());
            // An unknown team id resolves to no members.
            return teams.team(teamId).<Collection<UUID>>map(team -> team.members()).orElse(Collections.emptyList());
        }
        if (owner.startsWith("player:")) {
            try {
                // A malformed UUID after "player:" resolves to no members instead of throwing.
                UUID id = UUID.fromString(owner.substring("player:".length()));
                return List.of(id);
            } catch (IllegalArgumentException ignored) {
                return Collections.emptyList();
            }
        }
        // Keys with neither prefix resolve to no members.
        return Collections.emptyList();
    }
}
