/*
 * A sampled surface spot with its score and the penalty flags it raised.
 */
package com.nortanix.comparator.capsule;

import java.util.Set;

import org.bukkit.Location;

public record SpawnCandidate(Location location, double score, Set<String> flags) {
}
