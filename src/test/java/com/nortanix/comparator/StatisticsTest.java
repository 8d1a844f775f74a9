package com.nortanix.comparator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class StatisticsTest extends StandInTest {
    /**
     * Bob's 3.456 damage and Alice's 2 healing are kept in hundredths: 345.6 rounds to 346, and 2
     * becomes 200. One break, one place and a craft of 4 sticks give the other values.
     */
    private static final String ALICE = "damage_taken_centi: 346\nhealing_received_centi: 200\nblocks_placed: 1\nblocks_broken: 1\n"
            + "items_crafted: 4\ndistance_cm: 100\n";

    @Test
    void countsInGameListsTopsAndPersistsAcrossRestart() throws Exception {
        enable();
        String out = run("join Alice", "join Bob", "comparator state in_game",
                "move Alice 3 -60 3", "move Alice 3.9 -60 3.2", "move Alice 5 -60 3",
                "attack Bob Alice 3.456", "heal Alice 2", "break Alice 1 -61 1", "place Alice 1 -60 1 STONE", "craft Alice STICK 4",
                "break Bob 2 -61 2", "break Bob 3 -61 3",
                "comparator stats Alice", "comparator top blocks_broken", "comparator top kills", "comparator top blocks_broken 1");
        assertTrue(out.contains(ALICE), out);
        assertTrue(out.contains("#1 Bob: 2\n#2 Alice: 1\n"), out);
        // With a limit of 1, top lists only Bob. A statistic that nobody has, such as kills here,
        // prints Nothing to show.
        assertTrue(out.endsWith("Nothing to show.\n── Top blocks_broken ──────────────────\n#1 Bob: 2"), out);
        server.tick(600);
        // Only Bob's non-zero counters have rows, and they are ordered by value, so 346 comes
        // before 2. The table is read only after 600 ticks have passed.
        assertEquals(List.of("DAMAGE_DEALT_CENTI|346", "BLOCKS_BROKEN|2"), rows("SELECT statistic, value FROM statistics WHERE player_id = ? ORDER BY value DESC",
                server.player("Bob").getUniqueId().toString()));
        run("break Alice 4 -61 4");
        server.shutdown();
        enable();
        out = run("join Alice", "comparator stats Alice");
        // The break made after that last wait still shows after shutdown and a new enable.
        assertTrue(out.contains(ALICE.replace("broken: 1", "broken: 2")), out);
    }

    @Test
    void skipsStatesWithoutStatisticsAndCancelledEvents() throws Exception {
        enable();
        String out = run("join Alice", "join Bob", "op Alice",
                "move Bob 3 -60 3", "move Bob 6 -60 3", "heal Bob 1", "craft Bob STICK 1", "place Bob 9 -60 9 STONE", "break Bob 9 -61 9",
                "comparator state pre_game", "break Bob 8 -61 9", "comparator state paused", "place Bob 8 -60 8 STONE",
                "comparator state post_game", "craft Bob STICK 4",
                "comparator state in_game", "as Alice comparator zone create s safe_zone 5", "as Alice comparator zone create r restricted_zone 5",
                "attack Bob Alice 3", "break Bob 1 -61 1", "place Bob 1 -60 1 STONE", "comparator stats Bob");
        assertTrue(out.contains("attack cancelled\nbreak cancelled\nplace cancelled"), out);
        // Lobby, pre_game and paused count nothing. The only craft counted is the 4 made in
        // post_game, since adding the lobby craft of 1 would give 5.
        assertTrue(out.contains("damage_dealt_centi: 0\ndamage_taken_centi: 0\nhealing_received_centi: 0\nblocks_placed: 0\nblocks_broken: 0\n"
                + "items_crafted: 4\ndistance_cm: 0\n"), out);
    }
}
