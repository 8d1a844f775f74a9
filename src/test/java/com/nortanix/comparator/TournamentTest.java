/*
 * Checks tournament brackets through console commands, with a listener for the completion event.
 * enableWithListener records each ComparatorTournamentCompletedEvent as id:champion in champions,
 * so a test can tell exactly when a tournament ends. Match ids read tournament-r{round}-s{slot},
 * with both numbers counted from 0, while standings print rounds from 1. The tests cover single
 * elimination with byes, round robin with a phantom entrant, and refusals of bad seeding, adding
 * and reporting.
 */
package com.nortanix.comparator;

import static org.junit.jupiter.api.Assertions.*;

import com.nortanix.comparator.tournament.ComparatorTournamentCompletedEvent;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

class TournamentTest extends StandInTest {
    final List<String> champions = new ArrayList<>();

    void enableWithListener() throws Exception {
        enable();
        server.registerEvents(new Listener() {
            @EventHandler
            void on(ComparatorTournamentCompletedEvent event) {
                champions.add(event.tournament().id() + ":" + event.champion());
            }
        }, server.getPlugin("Comparator"));
    }

    @Test
    void singleEliminationGivesTopSeedsByesAndCrownsTheChampion() throws Exception {
        enableWithListener();
        run("comparator tournament create cup single_elimination Spring Cup");
        for (String entrant : "A B C D E".split(" ")) {
            run("comparator tournament add cup " + entrant);
        }
        // Five entrants fill a bracket of 8, giving 4 + 2 + 1 = 7 matches. The three missing
        // opponents become byes for the top seeds A, B and C. That leaves D vs E in slot 3 as the
        // only real first-round match.
        assertTrue(run("comparator tournament seed cup").contains("Seeded cup: 7 matches."));
        String standings = run("comparator tournament standings cup");
        assertTrue(standings.contains("Current round: 1\nPending matches: D vs E\nRemaining (5)"), standings);
        run("comparator tournament report cup cup-r0-s3 D");
        standings = run("comparator tournament standings cup");
        // D's win closes round 1, so round 2 pairs the three bye winners and D.
        assertTrue(standings.contains("Current round: 2\nPending matches: A vs B, C vs D\nRemaining (4): A, B, C, D"), standings);
        run("comparator tournament report cup cup-r1-s0 A", "comparator tournament report cup cup-r1-s1 C");
        assertTrue(run("comparator tournament standings cup").contains("Pending matches: A vs C\nRemaining (2): A, C"));
        assertEquals(List.of(), champions);
        // The completion event fires only on the final report, when C beats A.
        assertTrue(run("comparator tournament report cup cup-r2-s0 C").contains("Recorded C as the winner of cup-r2-s0."));
        assertEquals(List.of("cup:C"), champions);
        // The words after the format, Spring Cup, become the display name shown in the standings
        // header.
        assertTrue(run("comparator tournament standings cup").contains("Spring Cup [SINGLE_ELIMINATION] — COMPLETED\nChampion: C"));
    }

    @Test
    void roundRobinPairsEveryoneOnceAndBreaksTiesByEntryOrder() throws Exception {
        enableWithListener();
        run("comparator tournament create rr round_robin", "comparator tournament add rr A",
                "comparator tournament add rr B", "comparator tournament add rr C");
        // three entrants get a phantom bye: 3 rounds of 2 slots
        assertTrue(run("comparator tournament seed rr").contains("Seeded rr: 6 matches."));
        // A's first-round opponent is the phantom, so only B vs C in slot 1 is pending.
        assertTrue(run("comparator tournament standings rr").contains("Current round: 1\nPending matches: B vs C"));
        run("comparator tournament report rr rr-r0-s1 C");
        // B lost but keeps playing
        assertTrue(run("comparator tournament standings rr").contains("Current round: 2\nPending matches: A vs C\nRemaining (3): A, B, C"));
        run("comparator tournament report rr rr-r1-s0 A");
        assertTrue(run("comparator tournament standings rr").contains("Current round: 3\nPending matches: A vs B"));
        run("comparator tournament report rr rr-r2-s0 B");
        // Each entrant wins one real match: C over B, A over C and B over A. All three are tied,
        // and A is champion as the first one added.
        assertEquals(List.of("rr:A"), champions);
        assertTrue(run("comparator tournament standings rr").contains("COMPLETED\nChampion: A"));
    }

    @Test
    void refusesInvalidSeedingAddsAndReports() throws Exception {
        enable();
        // After seeding, three entrants give a bracket of 4. A's slot-0 match is a bye that is
        // already DONE, and B vs C sit in slot 1. Reports then fail for a winner who is not an
        // entrant, for the bye, and for a second result on slot 1.
        String out = run("comparator tournament create t single_elimination",
                "comparator tournament report t t-r0-s0 A",
                "comparator tournament add t A", "comparator tournament seed t",
                "comparator tournament add t B", "comparator tournament add t C", "comparator tournament seed t",
                "comparator tournament add t D",
                "comparator tournament report t t-r0-s1 A",
                "comparator tournament report t t-r0-s0 A",
                "comparator tournament report t t-r0-s1 B",
                "comparator tournament report t t-r0-s1 C");
        assertTrue(out.contains("Tournament 't' has not been seeded yet."), out);
        assertTrue(out.contains("needs at least 2 entrants to seed (has 1)."));
        assertTrue(out.contains("Cannot add entrants to tournament 't' — state is SEEDED"));
        assertTrue(out.contains("Winner 'A' is not an entrant of match 't-r0-s1'."));
        assertTrue(out.contains("Match 't-r0-s0' is already resolved (state=DONE)."));
        assertTrue(out.contains("Match 't-r0-s1' is already resolved (state=DONE)."));
        // Once B's valid report resolves slot 1, the next round pairs A with B.
        assertTrue(run("comparator tournament standings t").contains("Pending matches: A vs B\nRemaining (2): A, B"));
    }
}
