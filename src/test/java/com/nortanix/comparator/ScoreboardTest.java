/*
 * Tests the sidebar lines against the game state, team, hearts, kills and tournament. The first
 * check is the fresh lobby view, and the second comes after a team, a bank, a kill and a
 * tournament round.
 */
package com.nortanix.comparator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ScoreboardTest extends StandInTest {
    @Test
    void sidebarShowsTheGame() throws Exception {
        enable();
        String out = run("join Alice", "show Alice", "comparator state pre_game", "show Alice");
        assertTrue(out.contains("sidebar: COMPARATOR\n  State: In lobby\n  Event: Main Event\n  Alive: 1\n  Team: —\n  Hearts: 10\n  Kills: 0\n  ─────────────\nopen"), out);
        assertTrue(out.contains("State: Pre game"), out);
        // Ticks let the sidebar redraw before the next setup commands run.
        server.tick(20);
        run("comparator team create red Red Team", "comparator team assign Alice red", "as Alice comparator hearts bank 2",
                "comparator tournament create cup single_elimination Cup", "comparator tournament add cup A", "comparator tournament add cup B",
                "comparator tournament add cup C", "comparator tournament add cup D", "comparator tournament seed cup",
                "comparator tournament report cup cup-r0-s0 A", "join Bob", "comparator event start", "attack Alice Bob 20");
        server.tick(40);
        out = run("show Alice");
        // Alice had 10 hearts, banked 2 and stole 1 from Bob, so she shows 9 with +2 banked;
        // reporting the first match leaves the cup at Round 1.
        assertTrue(out.contains("State: In game\n  Event: Main Event\n  Alive: 1\n  Team: Red Team\n  Hearts: 9  +2 banked\n  Kills: 1\n  Tournament: Cup  Round 1\n"), out);
    }
}
