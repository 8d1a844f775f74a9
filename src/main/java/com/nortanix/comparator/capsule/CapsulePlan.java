/*
 * Result of one planning run: the assignments and the sampled candidate count.
 */
package com.nortanix.comparator.capsule;

import java.time.Instant;
import java.util.List;

public record CapsulePlan(Instant createdAt, List<CapsuleAssignment> assignments, int sampledCandidates) {
}
