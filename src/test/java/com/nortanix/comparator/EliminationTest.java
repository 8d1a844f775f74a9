/*
 * Tests when players are eliminated and with what placement, by collecting every elimination event
 * as a line of the form "name #placement reason [by killer]". The start method joins Alice, Bob
 * and Carl, and modes pulls each reported game mode out of "show" output in order. One test covers
 * a kill during the game. The other covers admin elimination and revive, a quit elimination, and
 * deaths outside the game, then checks the records, modes and death counts together.
 */
package com.nortanix.comparator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortanix.comparator.elimination.ComparatorPlayerEliminatedEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

class EliminationTest extends StandInTest {
    /**
     * Filled by the listener in firing order, so assertions also check the order of eliminations.
     */
    final List<String> records = new ArrayList<>();

    void start() throws Exception {
        enable();
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(ComparatorPlayerEliminatedEvent e) {
                // The killer part is added only when the record carries a killer id.
                records.add(name(e.record().playerId()) + " #" + e.record().placement() + " " + e.record().reason()
                        + e.record().killerId().map(id -> " by " + name(id)).orElse(""));
            }
        }, Bukkit.getPluginManager().getPlugin("Comparator"));
        run("join Alice", "join Bob", "join Carl");
    }

    String name(UUID id) {
        // Resolves a player id to its last known name through the plug-in API; it expects a
        // profile to exist.
        return api().competitors().profile(id).get().lastKnownName();
    }

    static List<String> modes(String out) {
        List<String> modes = new ArrayList<>();
        // Captures the word after "health <value>, " in each show line, which is the player's game
        // mode.
        for (Matcher m = Pattern.compile("health \\S+, (\\w+)").matcher(out); m.find(); ) modes.add(m.group(1));
        return modes;
    }

    @Test
    void deathInGameEliminatesWithPlacement() throws Exception {
        start();
        // Twenty damage kills Bob; with three players alive he places #3.
        String out = run("comparator event start", "attack Alice Bob 20", "show Bob");
        assertTrue(out.contains("Bob was slain by Alice"), out);
        assertEquals(List.of("SPECTATOR"), modes(out));
        assertEquals(List.of("Bob #3 death by Alice"), records);
        // The kill and the death are both counted in the statistics.
        assertTrue(run("comparator stats Alice").contains("kills: 1\ndeaths: 0"));
        assertTrue(run("comparator stats Bob").contains("kills: 0\ndeaths: 1"));
    }

    @Test
    void eliminateReviveAndDeathsOutsideTheGame() throws Exception {
        start();
        run("comparator state in_game");
        // the state changes before the world rules apply on the next tick, so PVP is still on
        server.run("comparator state paused");
        // Bob dies while the game is paused; no elimination record follows, but the death still
        // counts.
        server.run("attack Alice Bob 20");
        server.tick(1);
        String out = run("show Bob", "comparator eliminate Bob", "comparator eliminate Bob", "show Bob", "comparator revive Bob", "show Bob");
        // The elimination message appears exactly twice over the two eliminate commands, yet the
        // records get only one admin entry.
        assertEquals(2, out.split("Bob is eliminated in place #3 \\(admin\\)\\.", -1).length - 1, out);
        assertTrue(out.contains("[Comparator] Revived Bob."), out);
        // Carl leaves before his spectator mode applies, so only the respawn rule makes him a spectator again
        server.run("comparator eliminate Carl quit");
        server.run("quit Carl");
        server.tick(1);
        // Carl rejoins, then Bob dies in game; with Carl already out he places #2. Carl's own
        // death adds no record.
        out += run("join Carl", "show Carl", "comparator state in_game", "attack Alice Bob 20", "attack Alice Carl 20", "show Bob", "show Carl", "comparator stats Bob");
        assertEquals(List.of("SURVIVAL", "SPECTATOR", "SURVIVAL", "SURVIVAL", "SPECTATOR", "SPECTATOR"), modes(out));
        // Both of Bob's deaths count: the one during the pause and the one in game.
        assertTrue(out.contains("deaths: 2"), out);
        assertEquals(List.of("Bob #3 admin", "Carl #3 quit", "Bob #2 death by Alice"), records);
    }
}
