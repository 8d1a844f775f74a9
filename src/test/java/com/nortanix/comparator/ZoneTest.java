package com.nortanix.comparator;

import static org.junit.jupiter.api.Assertions.*;

import com.nortanix.comparator.zone.ComparatorZoneCaptureEvent;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

class ZoneTest extends StandInTest {
    @Test
    void capturePointGoesToPlayerOrTeamWhileEventSystemsRun() throws Exception {
        enable("default-capture-seconds: 20", "default-capture-seconds: 3");
        List<String> captures = new ArrayList<>();
        server.registerEvents(new Listener() {
            @EventHandler
            void on(ComparatorZoneCaptureEvent event) {
                captures.add(event.zone().id() + " " + event.owner());
            }
        }, server.getPlugin("Comparator"));
        run("join Alice", "join Bob", "op Alice", "as Alice comparator zone create A CAPTURE_POINT 2",
                "move Alice 50 -60 0", "as Alice comparator zone create b CAPTURE_POINT 2", "move Alice 0 -60 0",
                "comparator team create red", "comparator team assign Bob red", "move Bob 51 -60 1");
        server.tick(100);
        assertEquals(List.of(), captures, "lobby turns event systems off");
        run("comparator event start main");
        // 70 ticks is 3.5 seconds, past the 3-second capture time.
        server.tick(70);
        String alice = "player:" + server.player("Alice").getUniqueId();
        // A player owner reads player:<uuid> and a team owner reads team:<id>. Sorting makes the
        // order of the two events irrelevant.
        assertEquals(List.of("a " + alice, "b team:red"), captures.stream().sorted().toList());
        server.tick(100);
        String out = run("comparator zone list", "comparator stats Alice", "comparator stats Bob", "show Alice", "show Bob");
        assertTrue(out.contains("[CAPTURE_POINT] a: owner " + alice), out);
        assertTrue(out.contains("[CAPTURE_POINT] b: owner team:red"), out);
        // Each of the two capturers gets one objective capture, counted across both players' stats
        // output.
        assertEquals(2, out.split("objective_captures: 1\n").length - 1, out);
        assertEquals(2, out.split("inventory: GOLDEN_APPLE x1\n").length - 1, out);
        assertEquals(2, captures.size(), "an owner standing on does not capture again");
    }

    @Test
    void ownedKingOfTheHillScoresEverySecondAndRewardsEveryTenth() throws Exception {
        enable("default-capture-seconds: 20", "default-capture-seconds: 3");
        run("join Alice", "op Alice", "comparator event start main", "as Alice comparator zone create k KING_OF_THE_HILL 3");
        server.tick(60);
        String out = run("comparator zone list", "show Alice");
        assertTrue(out.contains("[KING_OF_THE_HILL] k: owner player:"), out);
        assertTrue(out.contains("inventory: GOLDEN_APPLE x1\n"), out);
        long before = api().statistics().value(server.player("Alice").getUniqueId(),
                com.nortanix.comparator.statistic.BuiltInStatistic.OBJECTIVE_CAPTURES);
        // Alice leaves the hill, yet over 200 ticks (10 seconds) it still scores one capture a
        // second for its owner. The tenth second also gives her a second golden apple.
        run("move Alice 30 -60 0");
        server.tick(200);
        out = run("comparator stats Alice", "show Alice");
        assertTrue(out.contains("objective_captures: " + (before + 10)), out);
        assertTrue(out.contains("inventory: GOLDEN_APPLE x2\n"), out);
    }

    @Test
    void safeZoneStopsDamageAndRestrictedZoneStopsBuildingButForAdmins() throws Exception {
        enable();
        run("join Alice", "join Bob", "op Alice", "comparator event start main",
                "as Alice comparator zone create spawn SAFE_ZONE 3", "move Alice 100 -60 0",
                "as Alice comparator zone create vault RESTRICTED_ZONE 2");
        // Alice stays at 100, 0, outside the safe zone. The first attack is refused because Bob
        // stands in the zone. Once Bob has moved to 4, 0, beyond radius 3, the 4 damage lands.
        String out = run("attack Alice Bob 4", "show Bob", "move Bob 4 -60 0", "attack Alice Bob 4", "show Bob",
                "break Bob 102 -61 2", "place Bob 98 -60 0 STONE", "break Bob 103 -61 0", "break Alice 101 -61 0",
                "place Alice 100 -60 1 STONE", "comparator zone list");
        assertEquals(List.of("attack cancelled", "health 20/20, SURVIVAL", "health 16/20, SURVIVAL",
                "break cancelled", "place cancelled"), out.lines().filter(l -> l.contains("cancelled") || l.startsWith("health")).toList());
        // Bob's break at 102, 2 is refused, though it lies about 2.83 blocks away diagonally. His
        // break at 103, 0, three blocks out on one axis, is allowed, and his place at 98, 0 is
        // refused. Alice, as op, breaks and places inside the zone.
        assertEquals("AIR GRASS_BLOCK AIR AIR STONE", server.world().getBlockAt(103, -61, 0).getType() + " "
                + server.world().getBlockAt(102, -61, 2).getType() + " " + server.world().getBlockAt(98, -60, 0).getType() + " "
                + server.world().getBlockAt(101, -61, 0).getType() + " " + server.world().getBlockAt(100, -60, 1).getType());
        assertTrue(out.contains("[SAFE_ZONE] spawn: owner none") && out.contains("[RESTRICTED_ZONE] vault: owner none"), out);
    }
}
