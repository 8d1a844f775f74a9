/*
 * Turns in-game player deaths into one-time eliminations and passes each one on to the competitor,
 * statistics, heart, reward and event-bus services. Death events are accepted only while the game
 * state is IN_GAME and feed eliminate(), which stores one record per player in a concurrent map.
 * That map is the shared state that turns later deaths into no-ops and keeps respawned players in
 * spectator mode; revive() clears it for one player. start() must run before the listeners receive
 * any events.
 */
package com.nortanix.comparator.elimination;

import com.nortanix.comparator.gamestate.GameState;
import com.nortanix.comparator.gamestate.GameStateService;
import com.nortanix.comparator.lifesteal.HeartEconomyService;
import com.nortanix.comparator.platform.ComparatorEventBus;
import com.nortanix.comparator.platform.ComparatorService;
import com.nortanix.comparator.platform.SchedulerService;
import com.nortanix.comparator.player.CompetitorService;
import com.nortanix.comparator.player.CompetitorState;
import com.nortanix.comparator.reward.RewardService;
import com.nortanix.comparator.reward.RewardTrigger;
import com.nortanix.comparator.statistic.BuiltInStatistic;
import com.nortanix.comparator.statistic.StatisticsService;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.Plugin;

/**
 * Death and removal pipeline.
 */
public final class EliminationService implements ComparatorService, Listener {
    private final Plugin plugin;
    private final GameStateService gameStates;
    private final CompetitorService competitors;
    private final StatisticsService statistics;
    private final RewardService rewards;
    private final HeartEconomyService hearts;
    private final SchedulerService scheduler;
    private final ComparatorEventBus eventBus;
    /**
     * Keyed by the eliminated player's id; a present key means that player stays out until
     * revive() removes it.
     */
    private final ConcurrentMap<UUID, EliminationRecord> eliminations = new ConcurrentHashMap<>();

    public EliminationService(
            Plugin plugin,
            GameStateService gameStates,
            CompetitorService competitors,
            StatisticsService statistics,
            RewardService rewards,
            HeartEconomyService hearts,
            SchedulerService scheduler,
            ComparatorEventBus eventBus
    ) {
        this.plugin = plugin;
        this.gameStates = gameStates;
        this.competitors = competitors;
        this.statistics = statistics;
        this.rewards = rewards;
        this.hearts = hearts;
        this.scheduler = scheduler;
        this.eventBus = eventBus;
    }

    @Override public String name() { return "eliminations"; }

    @Override public void start() { Bukkit.getPluginManager().registerEvents(this, plugin); }

    public Optional<EliminationRecord> record(UUID playerId) {
        return Optional.ofNullable(eliminations.get(playerId));
    }

    /**
     * Live view of the map's values, not a copy, so it reflects later eliminations and revivals.
     */
    public Collection<EliminationRecord> records() { return eliminations.values(); }

    /**
     * Eliminate a player once. Repeated deaths do not award duplicate placement or statistics.
     */
    public EliminationRecord eliminate(Player player, UUID killerId, String reason) {
        competitors.touch(player);
        // Placement is read before this player's state changes, so with 5 competitors alive the
        // victim places 5th; Math.max keeps it at 1 when the count is already 0.
        int placement = Math.max(1, (int) competitors.aliveCount());
        EliminationRecord record = EliminationRecord.create(player.getUniqueId(), killerId, placement, reason);
        // putIfAbsent is the once-only guard: a second death returns the first record, and the
        // record and placement computed above are discarded.
        EliminationRecord existing = eliminations.putIfAbsent(player.getUniqueId(), record);
        if (existing != null) {
            return existing;
        }

        // Everything below runs only for a first elimination; reason must be non-null because
        // Map.of rejects null values.
        competitors.state(player.getUniqueId(), CompetitorState.ELIMINATED);
        statistics.add(player.getUniqueId(), BuiltInStatistic.DEATHS, 1L);
        // Kill credit, heart transfer and the kill reward apply only when a killer is known.
        if (killerId != null) {
            statistics.add(killerId, BuiltInStatistic.KILLS, 1L);
            hearts.handleKill(player.getUniqueId(), killerId);
            rewards.trigger(RewardTrigger.PLAYER_KILL, killerId, Map.of("victim", player.getName()));
        }
        rewards.trigger(RewardTrigger.PLAYER_ELIMINATION, player.getUniqueId(), Map.of("reason", reason));
        // The game mode change is handed to the scheduler for this player's entity rather than set
        // inline.
        scheduler.runAtEntity(player, () -> player.setGameMode(GameMode.SPECTATOR));
        eventBus.publish(new ComparatorPlayerEliminatedEvent(record));
        return record;
    }

    public void revive(Player player) {
        // Removing the record lets a later death eliminate the player again with a fresh
        // placement; statistics already added stay.
        eliminations.remove(player.getUniqueId());
        competitors.touch(player).state(CompetitorState.ALIVE);
        scheduler.runAtEntity(player, () -> player.setGameMode(GameMode.SURVIVAL));
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        // Deaths outside IN_GAME, such as while paused, eliminate no one.
        if (gameStates.currentState() != GameState.IN_GAME) return;
        // getKiller is null when no player caused the death, which leads to a kill-less
        // elimination.
        Player killer = event.getEntity().getKiller();
        eliminate(event.getEntity(), killer == null ? null : killer.getUniqueId(), "death");
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        // Only recorded players are put back into spectator, so an eliminated player who respawns
        // stays out of play.
        if (record(event.getPlayer().getUniqueId()).isPresent()) {
            scheduler.runAtEntity(event.getPlayer(), () -> event.getPlayer().setGameMode(GameMode.SPECTATOR));
        }
    }
}
