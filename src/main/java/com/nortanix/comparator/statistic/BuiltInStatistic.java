/*
 * Kinds of per-player statistic; CENTI values are hundredths stored as whole numbers, and
 * DISTANCE_CM counts centimetres.
 */
package com.nortanix.comparator.statistic;

public enum BuiltInStatistic {
    KILLS,
    DEATHS,
    DAMAGE_DEALT_CENTI,
    DAMAGE_TAKEN_CENTI,
    HEALING_RECEIVED_CENTI,
    BLOCKS_PLACED,
    BLOCKS_BROKEN,
    ITEMS_CRAFTED,
    DISTANCE_CM,
    OBJECTIVE_CAPTURES,
    REWARDS_EARNED
}
