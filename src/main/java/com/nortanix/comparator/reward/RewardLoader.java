/*
 * Turns the plans section of a reward configuration into RewardPlan objects, one per child
 * section. Each plan needs a trigger naming a RewardTrigger constant in any case. Its actions list
 * is parsed entry by entry, and an entry with an unknown type or bad fields is dropped silently,
 * so a plan may end up with no actions.
 */
package com.nortanix.comparator.reward;

import com.nortanix.comparator.reward.actions.CommandRewardAction;
import com.nortanix.comparator.reward.actions.HealthRewardAction;
import com.nortanix.comparator.reward.actions.ItemRewardAction;
import com.nortanix.comparator.reward.actions.TitleRewardAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

public final class RewardLoader {

    private RewardLoader() {}

    public static List<RewardPlan> load(ConfigurationSection plansSection) {
        List<RewardPlan> result = new ArrayList<>();
        for (String planId : plansSection.getKeys(false)) {
            ConfigurationSection section = plansSection.getConfigurationSection(planId);
            // Top level keys whose value is not a section are skipped.
            if (section == null) continue;
            RewardTrigger trigger;
            try {
                String raw = section.getString("trigger", "");
                trigger = RewardTrigger.valueOf(raw.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                // A missing trigger reads as an empty string, which, like any unknown name, makes
                // valueOf throw, so the plan is skipped.
                continue;
            }
            List<RewardAction> actions = parseActions(section.getMapList("actions"));
            result.add(new RewardPlan(planId, trigger, actions));
        }
        // The returned list is unmodifiable.
        return List.copyOf(result);
    }

    private static List<RewardAction> parseActions(List<Map<?, ?>> rawActions) {
        List<RewardAction> actions = new ArrayList<>();
        for (Map<?, ?> map : rawActions) {
            RewardAction action = parseAction(map);
            if (action != null) {
                actions.add(action);
            }
        }
        return actions;
    }

    private static String str(Map<?, ?> map, String key) {
        Object value = map.get(key);
        // Missing keys become an empty string, so a TITLE without a subtitle shows empty text
        // rather than failing.
        return value == null ? "" : String.valueOf(value);
    }

    private static RewardAction parseAction(Map<?, ?> map) {
        Object typeObj = map.get("type");
        if (typeObj == null) return null;
        // Types match in any case, so "title" and "Title" both select TITLE.
        String type = String.valueOf(typeObj).toUpperCase(Locale.ROOT);
        try {
            return switch (type) {
                case "TITLE" -> new TitleRewardAction(
                        Component.text(str(map, "title")),
                        Component.text(str(map, "subtitle")));
                // A missing or non-numeric amount throws here, which drops the action.
                case "HEALTH" -> new HealthRewardAction(((Number) map.get("amount")).doubleValue());
                // A missing command throws and the action is dropped by the catch below.
                case "COMMAND" -> new CommandRewardAction(map.get("command").toString());
                // Material names also match in any case, and amount defaults to 1, so material:
                // diamond with no amount gives one diamond.
                case "ITEM" -> new ItemRewardAction(new ItemStack(
                        Material.valueOf(String.valueOf(map.get("material")).toUpperCase(Locale.ROOT)),
                        map.containsKey("amount") ? ((Number) map.get("amount")).intValue() : 1));
                default -> null;
            };
        } catch (Exception ignored) {
            return null;
        }
    }
}
