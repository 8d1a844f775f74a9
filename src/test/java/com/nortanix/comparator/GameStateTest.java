/*
 * Tests how event commands and direct state commands move the game state, by recording every state
 * change event as "previous>new". The first test drives a created event through start, pause,
 * resume and stop. After each step it checks the status message, the broadcast and the world's PvP
 * and immediate-respawn rules. The second test starts with no default event and checks
 * permissions, repeated states and the status readout.
 */
package com.nortanix.comparator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortanix.comparator.gamestate.ComparatorStateChangeEvent;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

class GameStateTest extends StandInTest {
    final List<String> changes = new ArrayList<>();

    void listen() {
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(ComparatorStateChangeEvent e) {
                // The listener is registered after enable, so it sees only changes made by the
                // test's own commands.
                changes.add(e.transition().previousState() + ">" + e.transition().newState());
            }
        }, Bukkit.getPluginManager().getPlugin("Comparator"));
    }

    @Test
    void eventLifecycleDrivesStateWorldAndRewards() throws Exception {
        enable();
        listen();
        String out = run("comparator event create cup Summer Cup", "world");
        assertTrue(out.contains("[Comparator] Event cup (Summer Cup) status: DRAFT."), out);
        // In the lobby, PvP is off and players respawn immediately.
        assertTrue(out.contains("pvp false\ngamerules: immediate_respawn=true"), out);
        out = run("comparator event start cup", "world");
        assertTrue(out.contains("Event cup (Summer Cup) status: RUNNING.\n[Server] The event has started. Good luck!"), out);
        // Starting the event switches to IN_GAME, which turns PvP on and immediate respawn off.
        assertTrue(out.contains("pvp true\ngamerules: immediate_respawn=false"), out);
        out = run("comparator event pause", "world", "comparator event list");
        assertTrue(out.contains("status: PAUSED."), out);
        assertTrue(out.contains("pvp false\ngamerules: immediate_respawn=true"), out);
        // The list marks the paused event as active, while the default main event stays READY.
        assertTrue(out.contains("[READY] main: Main Event\n[PAUSED] cup: Summer Cup (active)"), out);
        out = run("comparator event resume", "comparator event stop", "world");
        assertTrue(out.contains("status: RUNNING.") && out.contains("status: COMPLETED."), out);
        assertTrue(out.contains("[Server] The event is over. Thanks for playing!"), out);
        assertTrue(out.contains("pvp false\ngamerules: immediate_respawn=true"), out);
        // Creating the event fired no change; each of the four steps fired exactly one.
        assertEquals(List.of("IN_LOBBY>IN_GAME", "IN_GAME>PAUSED", "PAUSED>IN_GAME", "IN_GAME>POST_GAME"), changes);
    }

    @Test
    void stateChangesFireOnceAndPauseNeedsAnEvent() throws Exception {
        // With default-event creation turned off, no event exists, so the pause below has nothing
        // to pause.
        enable("auto-create-default-event: true", "auto-create-default-event: false");
        listen();
        String out = run("comparator event pause", "join Bob", "as Bob comparator state in_game",
                "comparator state in_game", "comparator state in_game", "comparator state paused", "comparator state", "comparator state post_game");
        assertTrue(out.contains("[Comparator] No active Comparator event."), out);
        assertTrue(out.contains("[Bob] [Comparator] You need the comparator.admin permission for that."), out);
        // Setting IN_GAME again is reported as IN_GAME -> IN_GAME but fires no second change
        // event.
        assertTrue(out.contains("Game state: IN_GAME -> IN_GAME."), out);
        // Splitting on the phrase gives two pieces, so the start broadcast appears exactly once.
        assertEquals(2, out.split("The event has started", -1).length, out);
        // A bare state command prints a readout; while paused, PvP and statistics are off and
        // event systems stay on.
        assertTrue(out.contains("State: PAUSED\nPvP: false\nStatistics: false\nEvent systems: true"), out);
        assertTrue(out.contains("[Server] The event is over."), out);
        assertEquals(List.of("IN_LOBBY>IN_GAME", "IN_GAME>PAUSED", "PAUSED>POST_GAME"), changes);
    }
}
