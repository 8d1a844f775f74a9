/*
 * Rewards a player by running a configured command as the console, after filling player
 * placeholders from the reward context.
 */
package com.nortanix.comparator.reward.actions;

import com.nortanix.comparator.reward.RewardAction;
import com.nortanix.comparator.reward.RewardContext;

import org.bukkit.Bukkit;

public final class CommandRewardAction implements RewardAction {
    private final String command;

    public CommandRewardAction(String command) {
        // Only one leading slash is dropped, so "/give {player} x" and "give {player} x" dispatch
        // the same text.
        this.command = command.startsWith("/") ? command.substring(1) : command;
    }

    @Override public void execute(RewardContext context) {
        String resolved = command;
        if (context.playerId() != null) {
            // If the player is offline, {player} falls back to the UUID string, and with no player
            // id both placeholders stay literal.
            resolved = resolved.replace("{player}", context.player().map(player -> player.getName()).orElse(context.playerId().toString()));
            resolved = resolved.replace("{uuid}", context.playerId().toString());
        }
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), resolved);
    }
}
