/*
 * Reports usage charts to bStats. After construction, start() checks the metrics toggle and the
 * configured plugin id. Only when both allow it does it create the bStats Metrics instance and
 * register six charts, whose values come from the API services and the config.
 */
package com.nortanix.comparator.integration;

import com.nortanix.comparator.api.ComparatorApi;
import com.nortanix.comparator.config.ComparatorConfig;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * bStats metrics hook. Only starts when metrics are enabled and a positive {@code metrics.plugin-id}
 * is configured.
 */
public final class MetricsHook {

    private final JavaPlugin plugin;
    private final ComparatorConfig config;
    private final ComparatorApi api;

    public MetricsHook(JavaPlugin plugin, ComparatorConfig config, ComparatorApi api) {
        this.plugin = plugin;
        this.config = config;
        this.api = api;
    }

    /** Starts metrics when enabled and configured. */
    public void start() {
        if (!config.metricsEnabled()) {
            return;
        }
        int pluginId = config.metricsPluginId();
        // Zero or a negative id means none has been set, so the method logs how to get one and
        // returns without creating Metrics.
        if (pluginId <= 0) {
            plugin.getLogger().info("bStats metrics are enabled but no plugin id is set; register Comparator at https://bstats.org and set metrics.plugin-id in config.yml.");
            return;
        }

        Metrics metrics = new Metrics(plugin, pluginId);
        // Each chart takes a supplier rather than a value, so the state, toggles and counts are
        // read again whenever bStats collects chart data, not fixed at start.
        metrics.addCustomChart(new SimplePie("game_state", () -> api.gameStates().currentState().name()));
        metrics.addCustomChart(new SimplePie("lifesteal_enabled", () -> String.valueOf(config.lifestealEnabled())));
        metrics.addCustomChart(new SimplePie("scoreboard_enabled", () -> String.valueOf(config.scoreboardEnabled())));
        // Reports only whether a plugin with that name is loaded, as the text true or false.
        metrics.addCustomChart(new SimplePie("placeholderapi_present", () -> String.valueOf(Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null)));
        metrics.addCustomChart(new SingleLineChart("tournaments", () -> api.tournaments().tournaments().size()));
        metrics.addCustomChart(new SingleLineChart("active_teams", () -> api.teams().teams().size()));

        plugin.getLogger().info("bStats metrics started (plugin id " + pluginId + ").");
    }
}
