package com.nortanix.comparator.reward;

/**
 * A single reward action. {@link #execute(RewardContext)} runs on a thread appropriate for the
 * action's {@link #execution()} mode. Implement {@code execution()} to declare entity affinity
 * when the action touches the player entity.
 */
@FunctionalInterface
public interface RewardAction {

    void execute(RewardContext context);

    /**
     * Defaults to GLOBAL, so an action touching the player must override this to be scheduled on
     * the entity.
     */
    default RewardExecution execution() {
        return RewardExecution.GLOBAL;
    }
}
