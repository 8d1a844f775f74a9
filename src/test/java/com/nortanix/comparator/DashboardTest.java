/*
 * Tests the dashboard menu by opening it for a joined player, reading the rendered slots through
 * "show" and clicking slots as that player. The first test checks that the overview page
 * summarises game state, event, competitors and tournament, and that clicks change nothing. The
 * second test fills the Teams tab with 30 teams and walks its paging, its name sort and its search
 * filter. Each console line runs one tick apart, so every view is re-read after the click that
 * changed it.
 */
package com.nortanix.comparator;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DashboardTest extends StandInTest {
    @Test
    void overviewShowsTheServerAndCancelsEveryClick() throws Exception {
        enable();
        String shown = run("join Alice", "as Alice comparator dashboard", "show Alice");
        // The overview is a 54-slot inventory, so slot indexes 0 to 53 belong to the menu.
        assertTrue(shown.contains("open: Comparator · Overview (54 slots)"), shown);
        assertTrue(shown.contains("10: COMPARATOR x1 \"── Game state ──────────────────\" | [IN_LOBBY] | PvP: off"));
        assertTrue(shown.contains("11: CLOCK x1 \"── Active event ──────────────────\" | Event: Main Event | Id: main | [READY]"));
        assertTrue(shown.contains("12: PLAYER_HEAD x1 \"── Competitors ──────────────────\" | Online: 1 | Alive: 1 | Eliminated: 0"));
        assertTrue(shown.contains("15: GOLDEN_HELMET x1 \"── Active tournament ──────────────────\" | No tournament in progress."));
        // Slot 10 holds a menu item and slot 60 lies past the 54 menu slots; both clicks are
        // cancelled.
        assertEquals("click cancelled\nclick cancelled", run("click Alice 10", "click Alice 60"));
        shown = run("show Alice");
        // Nothing reached the player's own inventory and the same page stays open after both
        // clicks.
        assertTrue(shown.contains("inventory: none\n"), shown);
        assertTrue(shown.contains("open: Comparator · Overview") && shown.contains("10: COMPARATOR x1"));
    }

    @Test
    void tabsPagesSortAndSearchListTheRightTeams() throws Exception {
        enable();
        // Thirty teams overflow the 28 entries a page holds, so the list splits over two pages.
        for (int i = 0; i < 30; i++) {
            run("comparator team create t" + i);
        }
        run("join Alice", "as Alice comparator dashboard");
        // Slot 3 opens the Teams tab, which starts in creation order.
        String shown = run("click Alice 3", "show Alice");
        assertTrue(shown.contains("open: Comparator · Teams (1/2)"), shown);
        // Entries fill columns 1 to 7 of rows 1 to 4 (slots 10–16, 19–25, 28–34, 37–43), so t27 is
        // the 28th entry at slot 43; slot 53 is the next-page arrow.
        assertTrue(shown.contains("10: WHITE_BANNER x1 \"── t0 ─") && shown.contains("12: WHITE_BANNER x1 \"── t2 ─")
                && shown.contains("43: WHITE_BANNER x1 \"── t27 ─") && shown.contains("53: SPECTRAL_ARROW"));
        // Page 2 holds only t28 and t29 and shows no next arrow.
        shown = run("click Alice 53", "show Alice");
        assertTrue(shown.contains("Teams (2/2)") && shown.contains("10: WHITE_BANNER x1 \"── t28 ─")
                && shown.contains("11: WHITE_BANNER x1 \"── t29 ─") && !shown.contains("12: WHITE") && !shown.contains("53: SPECTRAL"), shown);
        // Slot 49 switches to name order and returns to page 1. String order runs t0, t1, t10…t19,
        // t2, t20…t29, t3…t7, so t10 lands at slot 12 and the 28th entry, t7, at slot 43.
        shown = run("click Alice 49", "show Alice");
        assertTrue(shown.contains("Teams (1/2)") && shown.contains("Sorted by: name | Search: none | Entries: 30")
                && shown.contains("12: WHITE_BANNER x1 \"── t10 ─") && shown.contains("43: WHITE_BANNER x1 \"── t7 ─"), shown);
        shown = run("click Alice 53", "show Alice");
        assertTrue(shown.contains("Teams (2/2)") && shown.contains("10: WHITE_BANNER x1 \"── t8 ─")
                && shown.contains("11: WHITE_BANNER x1 \"── t9 ─") && shown.contains("45: ARROW"), shown);
        // Slot 45 is the previous-page arrow; the name sort is kept.
        shown = run("click Alice 45", "show Alice");
        assertTrue(shown.contains("Teams (1/2)") && shown.contains("12: WHITE_BANNER x1 \"── t10 ─"), shown);
        // Searching "t1" matches t1 and t10–t19, which is 11 entries; the 11th lands at slot 22.
        shown = run("as Alice comparator dashboard teams t1", "show Alice");
        assertTrue(shown.contains("Search: t1 | Entries: 11") && shown.contains("10: WHITE_BANNER x1 \"── t1 ─")
                && shown.contains("22: WHITE_BANNER x1 \"── t19 ─") && !shown.contains("t2") && !shown.contains("t0"), shown);
        // A search with no match shows a barrier in slot 22 that names the search text.
        assertTrue(run("as Alice comparator dashboard teams zz", "show Alice").contains("22: BARRIER x1 \"── Nothing here ──────────────────\" | No entry matches \"zz\"."));
    }
}
