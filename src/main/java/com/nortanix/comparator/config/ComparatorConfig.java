/*
 * Gives the rest of the plugin typed, defaulted access to the Bukkit plugin configuration, grouped
 * by feature: platform, events, database, web, capsules, lifesteal, statistics, scoreboard and
 * integrations. Each getter reads the currently held FileConfiguration on every call and falls
 * back to a built-in default when the key is absent. As a result, callers see new values as soon
 * as reload() has swapped the held configuration. The class also joins the plugin's service
 * lifecycle through ComparatorService, under the name "config".
 */
package com.nortanix.comparator.config;

import com.nortanix.comparator.platform.ComparatorService;

import java.util.Objects;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Typed view over the plugin config. Keys stay user-editable, while code touches only named methods.
 */
public final class ComparatorConfig implements ComparatorService {
    /**
     * Kept so reload() can ask the plugin to re-read its config file.
     */
    private final JavaPlugin plugin;
    /**
     * Not final because reload() replaces it: Bukkit's reloadConfig builds a new FileConfiguration
     * object, and the old reference would keep serving stale values.
     */
    private FileConfiguration config;

    public ComparatorConfig(JavaPlugin plugin) {
        // A null plugin fails here rather than on the first getter call.
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.config = plugin.getConfig();
    }

    @Override public String name() { return "config"; }

    @Override public void reload() {
        // Order matters: re-read first, then fetch, otherwise the field would be pointed at the
        // previous configuration object again.
        plugin.reloadConfig();
        this.config = plugin.getConfig();
    }

    /**
     * Each getter passes its default as the second argument, so a missing key, for example in an
     * empty config.yml, yields the literal shown rather than null or zero.
     */
    public String commandPrefix() { return config.getString("platform.command-prefix", "[Comparator]"); }
    public String defaultEventId() { return config.getString("platform.default-event-id", "main"); }
    public boolean autoCreateDefaultEvent() { return config.getBoolean("events.auto-create-default-event", true); }

    public boolean databaseEnabled() { return config.getBoolean("database.enabled", true); }
    public String databaseFile() { return config.getString("database.file", "comparator.db"); }
    public int databaseFlushIntervalSeconds() { return config.getInt("database.flush-interval-seconds", 20); }
    public int analyticsSampleIntervalSeconds() { return config.getInt("database.analytics-sample-interval-seconds", 30); }

    public boolean webEnabled() { return config.getBoolean("web.enabled", true); }
    public String webHost() { return config.getString("web.host", "127.0.0.1"); }
    public int webPort() { return config.getInt("web.port", 8087); }
    public String webToken() { return config.getString("web.token", "change-me"); }

    /**
     * Capsule values are read as plain ints with no range checks here, so a zero or negative
     * radius or spacing reaches callers unchanged.
     */
    public int defaultCapsuleRadius() { return config.getInt("capsules.default-radius", 1600); }
    public int capsuleCandidateMultiplier() { return config.getInt("capsules.candidate-multiplier", 4); }
    public int capsuleMinimumSpacing() { return config.getInt("capsules.minimum-spacing", 96); }
    public boolean avoidWaterCapsules() { return config.getBoolean("capsules.avoid-water", true); }
    public boolean avoidLiquidCapsules() { return config.getBoolean("capsules.avoid-liquid", true); }
    public int maximumVerticalSpread() { return config.getInt("capsules.maximum-vertical-spread", 42); }

    public boolean lifestealEnabled() { return config.getBoolean("lifesteal.enabled", true); }
    /**
     * Heart values are doubles, so fractions such as 9.5 can be configured; no ordering between
     * minimum, starting and maximum is enforced here.
     */
    public double startingHearts() { return config.getDouble("lifesteal.starting-hearts", 10.0); }
    public double minimumHearts() { return config.getDouble("lifesteal.minimum-hearts", 1.0); }
    public double maximumHearts() { return config.getDouble("lifesteal.maximum-hearts", 20.0); }
    public double stolenHeartsPerKill() { return config.getDouble("lifesteal.stolen-hearts-per-kill", 1.0); }
    public boolean applyMaxHealth() { return config.getBoolean("lifesteal.apply-max-health", true); }

    public boolean movementSamplingEnabled() { return config.getBoolean("statistics.movement-sampling-enabled", true); }
    public int statisticsFlushIntervalSeconds() { return config.getInt("statistics.flush-interval-seconds", 30); }
    public int defaultCaptureSeconds() { return config.getInt("zones.default-capture-seconds", 20); }
    public boolean worldEventsEnabled() { return config.getBoolean("world-events.enabled", true); }
    public boolean scoreboardEnabled() { return config.getBoolean("scoreboard.enabled", true); }
    public String scoreboardTitle() { return config.getString("scoreboard.title", "COMPARATOR"); }
    public boolean placeholderApiEnabled() { return config.getBoolean("integrations.placeholderapi", true); }
    public boolean metricsEnabled() { return config.getBoolean("metrics.enabled", true); }
    public int metricsPluginId() { return config.getInt("metrics.plugin-id", 0); }
    public boolean analyticsEnabled() { return config.getBoolean("analytics.enabled", true); }
}
