/*
 * Immutable reading of one player's value for one statistic.
 */
package com.nortanix.comparator.statistic;

import java.util.UUID;

public record StatisticEntry(UUID playerId, BuiltInStatistic statistic, long value) {}
