/*
 * Keeps one CompetitorProfile per player UUID in a concurrent map, created on first sight and
 * refreshed whenever a player joins or quits. start registers the join and quit handlers and then
 * touches every player already online, so players present before start still get a profile. Other
 * code reads profiles by id, changes their state and counts who is still ALIVE.
 */
package com.nortanix.comparator.player;

import com.nortanix.comparator.platform.ComparatorService;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

public final class CompetitorService implements ComparatorService, Listener {

    private final Plugin plugin;
    private final ConcurrentMap<UUID, CompetitorProfile> profiles = new ConcurrentHashMap<>();

    public CompetitorService(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String name() {
        return "competitors";
    }

    @Override
    public void start() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
        for (Player player : Bukkit.getOnlinePlayers()) {
            touch(player);
        }
    }

    public CompetitorProfile touch(Player player) {
        CompetitorProfile profile = profiles.computeIfAbsent(player.getUniqueId(),
                id -> new CompetitorProfile(id, player.getName()));
        // computeIfAbsent uses the name only when it creates a profile, so this line keeps the
        // stored name current for an existing profile after a rename.
        profile.lastKnownName(player.getName());
        profile.touch();
        return profile;
    }

    public Optional<CompetitorProfile> profile(UUID playerId) {
        return Optional.ofNullable(profiles.get(playerId));
    }

    /**
     * Unlike touch, this leaves lastKnownName and lastSeenAt as they are; nameHint is used only
     * when no profile exists yet.
     */
    public CompetitorProfile profileOrCreate(UUID playerId, String nameHint) {
        return profiles.computeIfAbsent(playerId, id -> new CompetitorProfile(id, nameHint));
    }

    /**
     * Does nothing for an id with no profile; it does not create one.
     */
    public void state(UUID playerId, CompetitorState state) {
        profile(playerId).ifPresent(profile -> profile.state(state));
    }

    /**
     * Counts every stored profile, online or not, and new profiles start ALIVE, so with three
     * profiles of which one is ELIMINATED this returns 2.
     */
    public long aliveCount() {
        return profiles.values().stream().filter(profile -> profile.state() == CompetitorState.ALIVE).count();
    }

    /**
     * Live view of the map, so it reflects profiles added later.
     */
    public Collection<CompetitorProfile> profiles() {
        return profiles.values();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        touch(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        touch(event.getPlayer());
    }
}
