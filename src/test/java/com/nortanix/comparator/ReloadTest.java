/*
 * Tests that the reload command re-reads both config.yml and rewards.yml without a restart. The
 * sidebar title and the manual reward change after a reload. When rewards.yml is deleted, the
 * default prize plan returns. Players without admin rights are refused.
 */
package com.nortanix.comparator;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ReloadTest extends StandInTest {
    @Test
    void reloadPicksUpEditedConfigAndRewards() throws Exception {
        enable();
        run("join Alice", "join Bob");
        // The sidebar is read after 40 ticks so that it has been drawn.
        server.tick(40);
        assertTrue(run("show Alice").contains("sidebar: COMPARATOR"));
        Path config = dataFolder().resolve("config.yml");
        Files.writeString(config, Files.readString(config).replace("title: COMPARATOR", "title: RELOADED"));
        Files.writeString(dataFolder().resolve("rewards.yml"),
                "plans:\n  bonus:\n    trigger: MANUAL\n    actions:\n      - type: COMMAND\n        command: \"say Bonus for {player}\"\n");
        assertTrue(run("as Bob comparator reload").contains("You need the comparator.admin permission"));
        assertTrue(run("comparator reload").contains("Reloaded the configuration and reward plans."));
        // The new title shows up only after the sidebar redraws.
        server.tick(40);
        assertTrue(run("show Alice").contains("sidebar: RELOADED"));
        String out = run("comparator reward Alice");
        // The custom plan replaces the default prize instead of adding to it.
        assertTrue(out.contains("[Server] Bonus for Alice") && !out.contains("received a prize"), out);
        Files.delete(dataFolder().resolve("rewards.yml"));
        run("comparator reload");
        // With rewards.yml gone, a reload brings back the default prize.
        assertTrue(run("comparator reward Alice").contains("[Server] Alice received a prize."));
    }
}
