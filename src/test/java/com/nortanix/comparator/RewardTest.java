/*
 * Tests reward plans. The first test checks the default manual plan and the kill plan through
 * broadcasts, inventory, title, health and the reward count. The second test writes a rewards.yml
 * before the first enable, so the loader reads it at startup. It checks that a plan with an
 * unknown trigger and any action with an unknown type or an unreadable amount are dropped, while
 * the valid entries in the same plan still run.
 */
package com.nortanix.comparator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class RewardTest extends StandInTest {
    @Test
    void manualAndKillPlansRunTheirActions() throws Exception {
        // Turning max-health application off keeps max health at 20.
        enable("apply-max-health: true", "apply-max-health: false");
        String out = run("join Alice", "join Bob", "comparator reward Alice", "show Alice");
        assertTrue(out.contains("[Server] Alice received a prize.\n"), out);
        // The default manual plan broadcasts, gives three diamonds and shows a title.
        assertTrue(out.contains("inventory: DIAMOND x3\ntitle: Reward / Granted by an admin\n"), out);
        out = run("comparator state in_game", "attack Bob Alice 3", "attack Alice Bob 20", "show Alice", "comparator stats Alice");
        // 17 + 4 is capped at the max health of 20
        assertTrue(out.contains("health 20/20, SURVIVAL\ninventory: DIAMOND x3\ntitle: Kill! / You took a heart\n"), out);
        // The manual reward and the kill reward both count.
        assertTrue(out.contains("rewards_earned: 2"), out);
    }

    @Test
    void loaderSkipsMalformedEntriesOnly() throws Exception {
        // The file is written before the plug-in starts, so its defaults do not replace it.
        Files.createDirectories(dataFolder());
        Files.writeString(dataFolder().resolve("rewards.yml"), """
                plans:
                  broken:
                    trigger: NO_SUCH_TRIGGER
                    actions:
                      - type: COMMAND
                        command: say broken plan ran
                  mixed:
                    trigger: manual
                    actions:
                      - type: FIREWORK
                        command: say firework plan ran
                      - type: HEALTH
                        amount: lots
                      - type: ITEM
                        material: DIAMOND
                        amount: many
                      - type: command
                        command: /say good {player}
                      - type: item
                        material: EMERALD
                """);
        enable();
        String out = run("join Alice", "comparator reward Alice", "show Alice", "comparator stats Alice");
        // A lowercase command type with a leading slash still runs, with the player's name filled
        // in.
        assertTrue(out.contains("[Server] good Alice\n"), out);
        assertFalse(out.contains("plan ran"), out);
        // The lowercase item action without an amount gives one emerald; the diamond action with
        // the amount "many" gives nothing.
        assertTrue(out.contains("inventory: EMERALD x1\ntitle: none\n"), out);
        assertTrue(out.contains("rewards_earned: 1"), out);
    }
}
