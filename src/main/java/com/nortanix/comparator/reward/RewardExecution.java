package com.nortanix.comparator.reward;

/** Where a {@link RewardAction} must be executed relative to its target entity. */
public enum RewardExecution {
    /**
     * Run on the global scheduler.
     */
    GLOBAL,
    /**
     * Run on the target player's entity scheduler when they are online.
     */
    ENTITY
}
