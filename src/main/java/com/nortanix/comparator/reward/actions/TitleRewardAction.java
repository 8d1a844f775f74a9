/*
 * Shows a fixed title and subtitle to the reward's player when one is present, declaring entity
 * execution so the call happens in that player's context.
 */
package com.nortanix.comparator.reward.actions;

import com.nortanix.comparator.reward.RewardAction;
import com.nortanix.comparator.reward.RewardContext;
import com.nortanix.comparator.reward.RewardExecution;

import java.time.Duration;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

public final class TitleRewardAction implements RewardAction {
    private final Component title;
    private final Component subtitle;

    public TitleRewardAction(Component title, Component subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    @Override public void execute(RewardContext context) {
        // Timings are 250 ms fade-in, 2 s stay and 350 ms fade-out, so the title shows for about
        // 2.6 s in total.
        context.player().ifPresent(player -> player.showTitle(Title.title(title, subtitle, Title.Times.times(Duration.ofMillis(250L), Duration.ofSeconds(2L), Duration.ofMillis(350L)))));
    }

    @Override public RewardExecution execution() { return RewardExecution.ENTITY; }
}
