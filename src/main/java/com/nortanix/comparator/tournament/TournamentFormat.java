/*
 * Chooses which bracket builder seeding uses and how the champion is found.
 */
package com.nortanix.comparator.tournament;

public enum TournamentFormat {
    SINGLE_ELIMINATION,
    ROUND_ROBIN
}
