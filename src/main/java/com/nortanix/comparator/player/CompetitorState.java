/*
 * Match states a competitor profile can be in; profiles start ALIVE.
 */
package com.nortanix.comparator.player;

public enum CompetitorState {
    ALIVE,
    ELIMINATED,
    SPECTATOR,
    RESPAWN_ELIGIBLE
}
