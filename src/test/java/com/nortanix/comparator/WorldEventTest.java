package com.nortanix.comparator;

import static org.junit.jupiter.api.Assertions.*;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class WorldEventTest extends StandInTest {
    private long count(String out, String regex) {
        return Pattern.compile(regex, Pattern.MULTILINE).matcher(out).results().count();
    }

    @Test
    void supplyDropDescendsAndBreaksIntoLootOrExpiresWithout() throws Exception {
        enable();
        String out = run("join Alice", "op Alice", "as Alice comparator worldevent supply-drop", "entities");
        assertTrue(out.contains("BLOCK_DISPLAY showing LODESTONE at world 0, -56, 0"), out);
        // The armor stand's entity id is captured so that later attack lines can hit the crate.
        Matcher stand = Pattern.compile("#(\\d+) ARMOR_STAND at world 0.5, -56, 0.5").matcher(out);
        assertTrue(stand.find(), out);
        server.tick(80);
        // After 80 ticks the crate has come down from y -56 to -59.
        assertTrue(run("entities").contains("ARMOR_STAND at world 0.5, -59, 0.5"));
        String id = stand.group(1);
        // 30 + 29.5 = 59.5 damage stays below the crate's health, so it survives without dropping
        // loot.
        out = run("attack Alice " + id + " 30", "attack Alice " + id + " 29.5", "entities");
        assertEquals(0, count(out, "ITEM"), out);
        assertEquals(1, count(out, "ARMOR_STAND"), out);
        // a hit counts at least 1 damage, which breaks the 60-health crate
        out = run("attack Alice " + id + " 0", "entities");
        assertEquals(6, count(out, "^#\\d+ ITEM"), out);
        assertEquals(0, count(out, "ARMOR_STAND|BLOCK_DISPLAY"), out);
        // The second drop appears above Alice's new spot, on the block centre 20.5, 0.5.
        out = run("move Alice 20 -60 0", "as Alice comparator worldevent supply-drop", "entities");
        assertTrue(out.contains("ARMOR_STAND at world 20.5, -56, 0.5"), out);
        server.tick(2990);
        // The second crate is still present 2990 ticks after it spawned and gone 10 ticks later.
        assertEquals(1, count(run("entities"), "ARMOR_STAND"));
        server.tick(10);
        out = run("entities");
        assertEquals(0, count(out, "ARMOR_STAND|BLOCK_DISPLAY"), out);
        // The expired crate adds no loot, so the 6 items counted are still those of the first
        // crate.
        assertEquals(6, count(out, "ITEM"), out);
    }

    @Test
    void eventsChangeTheWorldAndBadTriggersError() throws Exception {
        enable();
        String out = run("join Alice", "op Alice", "move Alice 10 -60 20", "comparator worldevent list", "comparator worldevent nope",
                "as Alice comparator worldevent sudden-death");
        // list is expected to print six lines of the form name: description —.
        assertEquals(6, count(out, "^[a-z-]+: .+ — "), out);
        assertTrue(out.contains("Unknown world event: nope"), out);
        server.tick(1);
        out = run("show Alice");
        // The slowness from sudden death shows on Alice one tick after the trigger.
        assertTrue(out.contains("effects: SLOWNESS 2 for 99 ticks"), out);
        server.tick(298);
        // After 299 ticks the border's target is 128 around Alice's 10, 20, while its size is
        // still 30000048. About 300 ticks later it has reached 128.
        assertTrue(run("world").contains("border: size 30000048, target 128, centre 10, 20"));
        server.tick(300);
        // The storm is switched on so that blood moon's clearing of it can be seen, along with the
        // night time of 18000.
        server.world().setStorm(true);
        out = run("world", "comparator worldevent blood-moon", "comparator worldevent border-collapse", "world");
        assertTrue(out.contains("border: size 128, target 128"), out);
        assertTrue(out.contains("world: time 18000, storm false"), out);
        assertTrue(out.contains("border: size 128, target 96"), out);
        server.tick(1199);
        // After 1199 ticks the collapse from 128 to 96 stands at 112, halfway there.
        assertTrue(run("world").contains("border: size 112, target 96"));
        for (int i = 0; i < 2; i++) {
            server.tick(2400);
            run("comparator worldevent border-collapse");
        }
        out = run("world");
        // Two more waits and collapses leave the border at 72, heading for 64.
        assertTrue(out.contains("border: size 72, target 64"), out);
        run("as Alice comparator worldevent meteor-storm", "as Alice comparator worldevent resource-rush");
        server.tick(60);
        long fireballs = count(run("entities"), "SMALL_FIREBALL heading 0, -1, 0 at world -?\\d+.5, -49, ");
        // Meteors arrive over time: after 60 ticks some, but not all 12, have appeared at y -49.
        assertTrue(fireballs > 1 && fireballs < 12, "" + fireballs);
        server.tick(60);
        out = run("entities");
        assertEquals(12, count(out, "SMALL_FIREBALL heading 0, -1, 0 at world -?\\d+.5, -49, -?\\d+.5$"), out);
        assertEquals(8, count(out, "ITEM (IRON_INGOT|GOLD_INGOT|DIAMOND|GOLDEN_APPLE) x\\d+ at world -?\\d+.5, -60, -?\\d+.5$"), out);
        Pattern.compile("(SMALL_FIREBALL|ITEM).* at world (\\S+), \\S+, (\\S+)$", Pattern.MULTILINE).matcher(out).results().forEach(m -> {
            // On each axis, fireballs must lie within 40.5 blocks of 10, 20 and rush items within
            // 24.5. Both are measured on block-centre coordinates.
            double r = m.group(1).equals("ITEM") ? 24.5 : 40.5;
            assertTrue(Math.abs(Double.parseDouble(m.group(2)) - 10) <= r && Math.abs(Double.parseDouble(m.group(3)) - 20) <= r, m.group());
        });
    }

    @Test
    void disabledWorldEventsRefuse() throws Exception {
        enable("world-events:\n  enabled: true", "world-events:\n  enabled: false");
        String out = run("comparator worldevent blood-moon", "world");
        // A time of 0 shows that blood moon did not run.
        assertTrue(out.contains("World events are disabled.") && out.contains("time 0,"), out);
    }
}
