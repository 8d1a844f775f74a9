/*
 * Heals or damages the reward's player by a fixed amount, clamped between zero and the player's
 * maximum health, and declares entity execution so it runs in that player's context.
 */
package com.nortanix.comparator.reward.actions;

import com.nortanix.comparator.reward.RewardAction;
import com.nortanix.comparator.reward.RewardContext;
import com.nortanix.comparator.reward.RewardExecution;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

public final class HealthRewardAction implements RewardAction {
    private final double health;

    public HealthRewardAction(double health) {
        this.health = health;
    }

    @Override public void execute(RewardContext context) {
        context.player().ifPresent(player -> {
            Attribute attribute = Registry.ATTRIBUTE.get(NamespacedKey.minecraft("max_health"));
            AttributeInstance instance = attribute == null ? null : player.getAttribute(attribute);
            // When the max_health attribute or its instance cannot be resolved, current health
            // becomes the cap, so a positive amount then leaves health unchanged.
            double maxHealth = instance == null ? player.getHealth() : instance.getValue();
            // Example: health 15, max 20, amount 10 gives min(20, 25) = 20, and amount -30 gives
            // max(0, -15) = 0.
            player.setHealth(Math.min(maxHealth, Math.max(0.0D, player.getHealth() + health)));
        });
    }

    @Override public RewardExecution execution() { return RewardExecution.ENTITY; }
}
