/*
 * A named, immutable list of reward actions bound to one trigger.
 */
package com.nortanix.comparator.reward;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RewardPlan {

    private final String id;
    private final RewardTrigger trigger;
    private final List<RewardAction> actions;

    public RewardPlan(String id, RewardTrigger trigger, List<RewardAction> actions) {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("Reward id cannot be blank.");
        }
        // Normalizes the id so that ids differing only in case or spaces become equal: "Daily
        // Kill" becomes "daily-kill". Only spaces are replaced.
        this.id = id.toLowerCase().replace(' ', '-');
        this.trigger = trigger;
        // Copied so later edits to the caller's list do not change the plan.
        this.actions = Collections.unmodifiableList(new ArrayList<>(actions));
    }

    public String id() {
        return id;
    }

    public RewardTrigger trigger() {
        return trigger;
    }

    public List<RewardAction> actions() {
        return actions;
    }
}
