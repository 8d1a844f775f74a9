/*
 * Pairs a world event's id and texts with its executor.
 */
package com.nortanix.comparator.worldevent;

public record WorldEventDefinition(String id, String displayName, String description, WorldEventExecutor executor) {
}
