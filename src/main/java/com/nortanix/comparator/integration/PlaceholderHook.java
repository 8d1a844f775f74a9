/*
 * Serves PlaceholderAPI placeholders under the comparator identifier and answers each request from
 * the API's services at the moment it is asked. onRequest first tries keys that describe the whole
 * server, which work without a player. It then tries per-player keys, which need the player's
 * UUID. Heart values go through trim, so whole numbers print without a decimal point.
 */
package com.nortanix.comparator.integration;

import com.nortanix.comparator.api.ComparatorApi;
import com.nortanix.comparator.statistic.BuiltInStatistic;
import com.nortanix.comparator.team.ComparatorTeam;

import java.util.Locale;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PlaceholderAPI expansion. Every value is read directly from the owning service it belongs to.
 */
public final class PlaceholderHook extends PlaceholderExpansion {

    private final JavaPlugin plugin;
    private final ComparatorApi api;

    public PlaceholderHook(JavaPlugin plugin, ComparatorApi api) {
        this.plugin = plugin;
        this.api = api;
    }

    @Override
    public @NotNull String getIdentifier() {
        // PlaceholderAPI builds placeholders from this identifier and the params, so
        // %comparator_state% reaches onRequest with params state.
        return "comparator";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    @Override
    public boolean persist() {
        // Keep the expansion registered across PlaceholderAPI reloads.
        return true;
    }

    /**
     * Server-wide keys that don't match fall through the first switch with break rather than
     * returning, so the same params are then matched against the per-player keys. Lowercasing with
     * Locale.ROOT makes matching case-insensitive and independent of the server's default locale.
     */
    @Override
    public @Nullable String onRequest(@Nullable OfflinePlayer player, @NotNull String params) {
        // Plugin-wide values do not need a player.
        switch (params.toLowerCase(Locale.ROOT)) {
            case "state":
                return api.gameStates().currentState().name();
            case "event":
                return api.events().activeEvent().map(e -> e.displayName()).orElse("None");
            case "alive":
                return String.valueOf(api.competitors().aliveCount());
            case "teams":
                return String.valueOf(api.teams().teams().size());
            case "zones":
                return String.valueOf(api.zones().zones().size());
            default:
                break;
        }

        // Per-player keys can't be answered without a player, so null is returned here, the same
        // value any unknown key gets below.
        if (player == null) {
            return null;
        }
        UUID id = player.getUniqueId();
        switch (params.toLowerCase(Locale.ROOT)) {
            case "hearts":
                return trim(api.hearts().account(id).activeHearts());
            case "hearts_banked":
                return trim(api.hearts().account(id).bankedHearts());
            case "kills":
                return String.valueOf(api.statistics().value(id, BuiltInStatistic.KILLS));
            case "deaths":
                return String.valueOf(api.statistics().value(id, BuiltInStatistic.DEATHS));
            case "team":
                // A player with no team is shown as None, the same text used when no event is
                // active.
                return api.teams().teamOf(id).map(ComparatorTeam::displayName).orElse("None");
            default:
                return null;
        }
    }

    /**
     * Prints whole values as integers and others with one decimal, so 10.0 becomes 10 and 7.5
     * stays 7.5. The comparison with rint, the nearest whole number, tells the two cases apart.
     */
    private String trim(double value) {
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
