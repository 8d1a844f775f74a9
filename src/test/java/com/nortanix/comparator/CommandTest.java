package com.nortanix.comparator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class CommandTest extends StandInTest {
    @Test
    void helpListsWhatTheSenderMayUse() throws Exception {
        enable();
        run("join Bob");
        String console = run("comparator");
        assertEquals(console, run("comparator help"));
        assertTrue(console.startsWith("── Comparator"));
        assertTrue(console.contains("\n/comparator reload\n"));
        assertTrue(console.contains("\n/comparator capsules [<radius>]\n"));
        assertTrue(console.contains("\n/comparator team create <id> [name…] | assign <player> <team> | remove <player>\n"));
        assertFalse(console.contains("dashboard"));
        assertFalse(console.contains("hearts bank"));
        String bob = run("as Bob comparator help");
        assertTrue(bob.contains("[Bob] /comparator team list\n"));
        assertTrue(bob.contains("[Bob] /comparator hearts bank | withdraw <amount> | transfer <player> <amount>\n"));
        assertTrue(bob.endsWith("[Bob] /comparator dashboard [<page>] [<search>]"));
        assertFalse(bob.contains("reload") || bob.contains("capsules") || bob.contains("team create") || bob.contains("state <state>"));
    }

    @Test
    void tabCompletionOffersWhatFitsTheSender() throws Exception {
        enable();
        run("join Alice", "join Bob", "op Alice", "comparator team create red", "comparator tournament create cup single_elimination",
                "comparator tournament add cup Alice", "comparator tournament add cup Bob", "comparator tournament add cup Cara",
                "comparator tournament seed cup");
        // As typed at the stand-in server: a trailing space asks for the next, empty word.
        String[][] cases = {
                {"Alice comparator ", "help, reload, state, event, team, capsules, eliminate, revive, hearts, stats, top, reward, zone, "
                        + "worldevent, tournament, dashboard"},
                {"Bob comparator ", "help, state, event, team, hearts, stats, top, zone, worldevent, tournament, dashboard"},
                {"Bob comparator re", "No suggestions"},
                {"Alice comparator T", "team, top, tournament"},
                {"Alice comparator team ", "list, create, assign, remove"},
                {"Bob comparator team ", "list"},
                {"Alice comparator team assign ", "Alice, Bob"},
                {"Alice comparator team assign b", "Bob"},
                {"Bob comparator team assign ", "No suggestions"},
                {"Alice comparator team assign Bob ", "red"},
                {"Alice comparator tournament report ", "cup"},
                {"Alice comparator tournament report cup ", "cup-r0-s1"},
                {"Alice comparator tournament report cup cup-r0-s1 ", "Bob, Cara"},
                {"Bob comparator tournament report cup ", "No suggestions"},
                {"Bob comparator tournament standings ", "cup"},
                {"Alice comparator state in", "in_lobby, in_game"},
                {"Bob comparator state ", "No suggestions"},
                {"Alice comparator zone create hill k", "king_of_the_hill"},
                {"Alice comparator tournament create x ", "single_elimination, round_robin"},
                {"Alice comparator hearts ", "Alice, Bob, set, give, take, bank, withdraw, transfer"},
                {"Bob comparator hearts ", "Alice, Bob, bank, withdraw, transfer"},
                {"Bob comparator hearts transfer a", "Alice"},
                {"Alice comparator event start ", "main"},
                {"Bob comparator worldevent ", "list"},
                {"Alice Comparator worldevent s", "sudden-death, supply-drop"},
                {"Alice nothing ", "Error: Unknown command: nothing"}};
        for (String[] c : cases) {
            assertEquals(c[1], run("tab " + c[0]), c[0]);
        }
    }

    @Test
    void teamsAreCreatedAssignedAndListed() throws Exception {
        enable();
        String out = run("join Alice", "join Bob", "join Cara", "comparator team create red Red Team",
                "comparator team assign Alice red", "comparator team assign Bob red", "comparator team assign Cara Blue", "comparator team list");
        assertTrue(out.contains("[Comparator] Team red (Red Team) is ready.\n[Comparator] Assigned Alice to team red."));
        assertTrue(out.contains("[Comparator] Assigned Cara to team blue.\n── Teams"));
        List<String> lines = out.lines().toList();
        assertTrue(lines.contains("Red Team (red): Alice, Bob") || lines.contains("Red Team (red): Bob, Alice"), out);
        assertTrue(lines.contains("blue (blue): Cara"), out);
        out = run("comparator team assign Bob blue", "comparator team remove Cara", "comparator team list");
        assertTrue(out.endsWith("Removed Cara from their team.\n── Teams ──────────────────\nRed Team (red): Alice\nblue (blue): Bob"), out);
        assertTrue(run("comparator team remove Bob", "comparator team list").endsWith("blue (blue): no members"));
    }

    @Test
    void capsulesPlaceTeamsOnRingsFarApart() throws Exception {
        enable();
        run("join Alice", "join Bob", "join Cara", "join Dan", "join Eve", "join Finn",
                "comparator team assign Alice red", "comparator team assign Bob red", "comparator team assign Cara red");
        // 4 groups in radius 110: the four best-scored spots are closer than the 96 spacing
        String reply = run("comparator capsules 110");
        assertTrue(reply.startsWith("[Comparator] Planning capsules for 6 players within 110 blocks…\n── Capsules"), reply);
        assertTrue(reply.endsWith("\nSampled 16 candidates."), reply);
        server.tick(2);
        Matcher m = Pattern.compile("(\\w+) #\\d+ at world (\\S+), (\\S+), (\\S+)")
                .matcher(run("show Alice", "show Bob", "show Cara", "show Dan", "show Eve", "show Finn"));
        Map<String, double[]> at = new HashMap<>();
        while (m.find()) {
            double[] p = {Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4))};
            at.put(m.group(1), p);
            assertTrue(reply.contains("\n" + m.group(1) + ": " + (int) Math.floor(p[0]) + ", " + (int) p[1] + ", " + (int) Math.floor(p[2]) + " (score "), reply);
        }
        double[] centre = new double[3];
        for (String name : List.of("Alice", "Bob", "Cara")) {
            for (int i = 0; i < 3; i++) {
                centre[i] += at.get(name)[i] / 3;
            }
        }
        for (String name : List.of("Alice", "Bob", "Cara")) {
            assertEquals(2.5, distance(at.get(name), centre), 0.02, name);
        }
        List<double[]> spots = List.of(centre, at.get("Dan"), at.get("Eve"), at.get("Finn"));
        for (int i = 0; i < spots.size(); i++) {
            for (int j = i + 1; j < spots.size(); j++) {
                assertTrue(distance(spots.get(i), spots.get(j)) >= 96, i + "-" + j + " " + distance(spots.get(i), spots.get(j)));
            }
        }
    }

    @Test
    void adminChangesAreAuditedListingsAreNot() throws Exception {
        enable();
        run("join Alice", "join Bob", "op Alice", "as Alice comparator state pre_game", "comparator event start",
                "as Alice comparator team create blue Blue Team", "comparator team assign Bob blue", "comparator hearts give Bob 2.5",
                "comparator revive Bob", "comparator state", "comparator event list", "comparator team list", "comparator hearts Bob",
                "comparator stats Bob", "comparator top kills", "comparator tournament list", "as Bob comparator hearts", "comparator worldevent list");
        assertEquals(List.of("Alice|state.transition|PRE_GAME|{\"previous\":\"IN_LOBBY\"}", "CONSOLE|event.start|main|{}",
                "Alice|team.create|blue|{\"name\":\"Blue Team\"}", "CONSOLE|team.assign|Bob|{\"team\":\"blue\"}",
                "CONSOLE|hearts.give|Bob|{\"amount\":\"2.50\"}", "CONSOLE|player.revive|Bob|{}"),
                rows("SELECT actor, action, target, metadata FROM audit_log ORDER BY rowid"));
    }

    @Test
    void wrongInputEndsInOneErrorLine() throws Exception {
        enable("world-events:\n  enabled: true", "world-events:\n  enabled: false");
        run("join Alice", "join Bob", "op Alice");
        refuses("comparator frob", "Unknown subcommand 'frob'. Try /comparator help.");
        refuses("comparator revive Zed", "Unknown or offline player: Zed.");
        refuses("comparator team assign Alice", "Usage: /comparator team assign <player> <team>");
        refuses("comparator team", "Usage: /comparator team list | create | assign | remove");
        refuses("comparator top kills x", "Expected a positive whole number but got 'x'.");
        refuses("comparator hearts give Bob lots", "Expected a positive number of hearts but got 'lots'.");
        refuses("comparator state warp", "Unknown GameState 'warp'. Allowed: in_lobby, pre_game, in_game, paused, post_game.");
        refuses("as Alice comparator zone create z bogus 3",
                "Unknown ZoneType 'bogus'. Allowed: capture_point, resource_area, team_base, safe_zone, restricted_zone, king_of_the_hill.");
        refuses("comparator dashboard", "Only players can use /comparator dashboard.");
        refuses("comparator hearts bank 2", "Only players can use /comparator hearts bank.");
        refuses("as Bob comparator state in_game", "You need the comparator.admin permission for that.");
        refuses("as Bob comparator team create x", "You need the comparator.admin permission for that.");
        refuses("as Bob comparator hearts set Bob 20", "You need the comparator.admin permission for that.");
        refuses("comparator tournament seed x", "Tournament 'x' does not exist.");
        refuses("as Alice comparator hearts transfer Alice 1", "Cannot transfer hearts to yourself.");
        refuses("comparator worldevent blood-moon", "World events are disabled.");
        assertTrue(run("comparator state").contains("State: IN_LOBBY"));
        assertTrue(run("comparator team list").endsWith("Nothing to show."));
        assertTrue(run("comparator hearts Bob").contains("Active: 10"));
        assertEquals(List.of(), rows("SELECT * FROM audit_log"));
    }

    private void refuses(String line, String error) {
        assertEquals((line.startsWith("as ") ? "[" + line.split(" ")[1] + "] " : "") + "[Comparator] " + error, run(line));
    }

    private static double distance(double[] a, double[] b) {
        return Math.sqrt(Math.pow(a[0] - b[0], 2) + Math.pow(a[1] - b[1], 2) + Math.pow(a[2] - b[2], 2));
    }
}
