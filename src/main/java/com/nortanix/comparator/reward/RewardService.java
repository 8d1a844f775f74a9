/*
 * Loads reward plans from rewards.yml, keeps them by normalized id and indexes them by trigger.
 * trigger builds one context, then schedules every action of every plan for that trigger, each as
 * its own task, and counts one earned reward per plan for the player. Any change to the plan set
 * goes through rebuild, which publishes a new trigger index.
 */
package com.nortanix.comparator.reward;

import com.nortanix.comparator.platform.ComparatorService;
import com.nortanix.comparator.platform.SchedulerService;
import com.nortanix.comparator.statistic.BuiltInStatistic;
import com.nortanix.comparator.statistic.StatisticsService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class RewardService implements ComparatorService {

    private final JavaPlugin plugin;
    private final SchedulerService scheduler;
    private final StatisticsService statistics;
    private final ConcurrentMap<String, RewardPlan> plans = new ConcurrentHashMap<>();
    /**
     * Plans grouped by trigger, rebuilt after every change to plans so trigger lookups avoid
     * scanning every plan; each rebuild swaps in a whole new map.
     */
    private volatile Map<RewardTrigger, List<RewardPlan>> compiled = new EnumMap<>(RewardTrigger.class);

    public RewardService(JavaPlugin plugin, SchedulerService scheduler, StatisticsService statistics) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.statistics = statistics;
    }

    @Override
    public String name() {
        return "rewards";
    }

    @Override
    public void start() {
        reloadPlans();
    }

    @Override
    public void reload() {
        reloadPlans();
    }

    public void reloadPlans() {
        File rewardsFile = new File(plugin.getDataFolder(), "rewards.yml");
        if (!rewardsFile.exists()) {
            // On first run the bundled default file is copied into the data folder without
            // overwriting.
            plugin.saveResource("rewards.yml", false);
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(rewardsFile);
        ConfigurationSection plansSection = config.getConfigurationSection("plans");
        // Until rebuild runs, trigger keeps reading the previous compiled map, so calls made
        // during a reload still use the old plans.
        plans.clear();
        if (plansSection == null) {
            rebuild();
            return;
        }
        for (RewardPlan plan : RewardLoader.load(plansSection)) {
            // Plans whose ids normalize the same, such as "Kill Bonus" and "kill-bonus", collide,
            // and the later one replaces the earlier.
            plans.put(plan.id(), plan);
        }
        rebuild();
    }

    public void register(RewardPlan plan) {
        // Replaces any plan with the same id. A registered plan is dropped at the next reloadPlans
        // unless the file also defines it.
        plans.put(plan.id(), plan);
        rebuild();
    }

    public Collection<RewardPlan> plans() {
        return plans.values();
    }

    public void trigger(RewardTrigger trigger, UUID playerId, Map<String, String> metadata) {
        RewardContext context = new RewardContext(trigger, playerId, metadata);
        List<RewardPlan> rewardPlans = compiled.getOrDefault(trigger, List.of());
        for (RewardPlan plan : rewardPlans) {
            for (RewardAction action : plan.actions()) {
                Runnable execution = () -> action.execute(context);
                // Entity-bound actions run through the player's entity scheduler when the player
                // is online and fall back to the global path when not, so they still run for an
                // offline player or a null id.
                if (action.execution() == RewardExecution.ENTITY) {
                    context.player()
                            .ifPresentOrElse(player -> scheduler.runAtEntity(player, execution),
                                    () -> scheduler.runGlobal(execution));
                } else {
                    scheduler.runGlobal(execution);
                }
            }
            // Counted once per matching plan at scheduling time, not after its actions finish, and
            // even for a plan with no actions, so two PLAYER_KILL plans add 2.
            if (playerId != null) {
                statistics.add(playerId, BuiltInStatistic.REWARDS_EARNED, 1L);
            }
        }
    }

    /**
     * Builds a fresh map and only then publishes it, so a concurrent trigger call reading compiled
     * unlocked never sees it partly built.
     */
    private synchronized void rebuild() {
        Map<RewardTrigger, List<RewardPlan>> fresh = new EnumMap<>(RewardTrigger.class);
        for (RewardPlan plan : plans.values()) {
            fresh.computeIfAbsent(plan.trigger(), ignored -> new ArrayList<>()).add(plan);
        }
        compiled = fresh;
    }
}
