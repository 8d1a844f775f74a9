/*
 * Gives the reward's player a copy of a configured item stack, doing nothing when no player is
 * present, and declares entity execution.
 */
package com.nortanix.comparator.reward.actions;

import com.nortanix.comparator.reward.RewardAction;
import com.nortanix.comparator.reward.RewardContext;
import com.nortanix.comparator.reward.RewardExecution;

import org.bukkit.inventory.ItemStack;

public final class ItemRewardAction implements RewardAction {
    private final ItemStack itemStack;

    public ItemRewardAction(ItemStack itemStack) {
        this.itemStack = itemStack.clone();
    }

    @Override public void execute(RewardContext context) {
        // The stored stack is only ever cloned, here and in the constructor, so no inventory holds
        // the template itself.
        context.player().ifPresent(player -> player.getInventory().addItem(itemStack.clone()));
    }

    @Override public RewardExecution execution() { return RewardExecution.ENTITY; }
}
