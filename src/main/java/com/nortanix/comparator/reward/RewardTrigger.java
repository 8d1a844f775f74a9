/*
 * Events that can fire reward plans; a plan's trigger must name one of these.
 */
package com.nortanix.comparator.reward;

public enum RewardTrigger {
    EVENT_START,
    EVENT_END,
    PLAYER_KILL,
    PLAYER_ELIMINATION,
    ZONE_CAPTURE,
    WORLD_EVENT,
    MANUAL
}
