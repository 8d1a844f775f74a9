/*
 * Tests the heart system. Each heart is two points of max health, shown as "current/max" in "show"
 * output, which health collects in order. One test checks how a kill moves hearts between players
 * within the upper and lower limits. The other checks the admin set, take and give commands and
 * the player bank, withdraw and transfer commands, with their limits and permission checks.
 */
package com.nortanix.comparator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class LifestealTest extends StandInTest {
    static List<String> health(String out) {
        List<String> health = new ArrayList<>();
        // Captures the "current/max" health figure that precedes each game mode.
        for (Matcher m = Pattern.compile("health (\\S+),").matcher(out); m.find(); ) health.add(m.group(1));
        return health;
    }

    @Test
    void killStealsHeartsWithinLimits() throws Exception {
        // Players start with 7 hearts and a kill steals 2.
        enable("starting-hearts: 10.0", "starting-hearts: 7.0", "stolen-hearts-per-kill: 1.0", "stolen-hearts-per-kill: 2.0");
        String out = run("join Alice", "join Bob", "show Bob", "comparator event start", "attack Alice Bob 14", "show Bob", "show Alice");
        // 7 hearts give 14/14; Bob loses 2 hearts and has 10/10, while Alice gains 2 and has
        // 18/18.
        assertEquals(List.of("14/14", "10/10", "18/18"), health(out));
        // Alice at 19 gains 2 but stops at 20; Bob at 2 loses 2 but keeps 1 heart, which is 2/2
        // health.
        out = run("comparator revive Bob", "comparator hearts set Alice 19", "comparator hearts set Bob 2", "attack Alice Bob 4",
                "comparator hearts Alice", "comparator hearts Bob", "show Bob");
        assertTrue(out.contains("Hearts · Alice ──────────────────\nActive: 20"), out);
        assertTrue(out.contains("Hearts · Bob ──────────────────\nActive: 1\nBanked: 0"), out);
        assertEquals(List.of("2/2"), health(out));
    }

    @Test
    void heartCommandsMoveWithinLimits() throws Exception {
        enable();
        String out = run("join Alice", "join Bob", "comparator hearts set Bob 25", "comparator hearts take Bob 2", "comparator hearts give Bob 0.5",
                "as Alice comparator hearts bank 20", "as Alice comparator hearts withdraw 4", "as Alice comparator hearts transfer Bob 3",
                "as Alice comparator hearts bank -3", "as Bob comparator hearts set Bob 5", "as Bob comparator hearts Alice", "show Alice", "show Bob");
        // Setting 25 is clamped to 20, and taking 2 leaves 18.
        assertTrue(out.contains("Bob now has 20 active hearts.") && out.contains("Bob now has 18 active hearts."), out);
        assertTrue(out.contains("Bob now has 18.50 active hearts."), out);
        assertTrue(out.contains("[Alice] [Comparator] Banked 9 hearts.\n[Alice] [Comparator] Withdrew 4 hearts."), out);
        // Bob holds 18.50, so only 1.50 of the 3 fits under his 20-heart limit.
        assertTrue(out.contains("[Alice] [Comparator] Transferred 1.50 hearts to Bob."), out);
        // A negative amount is refused with the typed text quoted back.
        assertTrue(out.contains("[Alice] [Comparator] Expected a positive number of hearts but got '-3'."), out);
        assertTrue(out.contains("[Bob] [Comparator] You need the comparator.admin permission for that."), out);
        // A player without admin rights can still view another player's hearts.
        assertTrue(out.contains("[Bob] Active: 3.50\n[Bob] Banked: 5"), out);
        // Alice's 3.50 hearts give max health 7; Bob's 20 hearts give 40.
        assertEquals(List.of("2/7", "20/40"), health(out));
    }
}
