/*
 * One player's teleport destination, carrying the chosen spot's score.
 */
package com.nortanix.comparator.capsule;

import java.util.UUID;

import org.bukkit.Location;

public record CapsuleAssignment(UUID playerId, Location location, double score) {
}
