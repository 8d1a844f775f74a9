/*
 * Tuning for spawn sampling, group spacing and terrain avoidance.
 */
package com.nortanix.comparator.capsule;

public record CapsuleOptions(int radius, int candidateMultiplier, int minimumSpacing, int maximumVerticalSpread, boolean avoidWater, boolean avoidLiquid) {
}
