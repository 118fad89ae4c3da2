/*
 * Checks what fires do while a server runs: the stay result at night with its scene and cooldown,
 * click activation, the dark result for refused players, quitting, and removal when the block is
 * destroyed. Tests that need timed phases keep one server and split its output with send, one
 * string per phase.
 */
package mcast.campfire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Fires at world 1 64 0 are 1.1 blocks from where players join; a stay takes 160 ticks. */
class RuntimeIT {
    /**
     * The message alice gets when a fire gives her the good result.
     */
    private static final String GOOD = "alice: The fire steadied you for a while.";

    @TempDir
    Path folder;

    @Test
    void stayingAtABurningFireAtNightGivesTheResultThenACooldown() throws Exception {
        try (ServerProcess server = new ServerProcess(folder, false)) {
            // 200 daytime ticks exceed one 160-tick stay, yet no result comes by day.
            String day = server.send("join alice mcast.campfire.limit.1", "setblock world 1 64 0 CAMPFIRE",
                    "as alice campfire create camp", "click alice 1 64 0", "wait 200");
            // Time 14000 is night, and 160 ticks is exactly one stay.
            String night = server.send("time world 14000", "wait 160");
            // The next 120 ticks hold the scene that follows the result.
            String scene = server.send("wait 120");
            // 400 more ticks bring neither particles nor a second result: the scene is over and
            // the cooldown holds.
            String later = server.send("wait 400");

            assertFalse(day.contains(GOOD), day);
            assertTrue(night.contains(GOOD), night);
            // Regeneration for 120 ticks at amplifier 0.
            assertTrue(night.contains("alice: effect REGENERATION 120 0"), night);
            assertTrue(night.contains("alice: sound BLOCK_AMETHYST_BLOCK_CHIME 0.70 1.15"), night);
            assertTrue(scene.contains("alice: particle FLAME 5") && scene.contains("alice: particle ENCHANT 1"), scene);
            assertTrue(scene.contains("alice: sound BLOCK_NOTE_BLOCK_GUITAR 0.50 2.00"), scene);
            assertFalse(later.contains("alice: particle") || later.contains(GOOD), later);
            server.stop();
        }
    }

    @Test
    void aClickFireIsTriggeredByARightClickAtNight() throws Exception {
        Files.createDirectories(folder.resolve("plugins/Mcast-Campfire"));
        // Only require-click is set in this config.
        Files.writeString(folder.resolve("plugins/Mcast-Campfire/config.yml"), "defaults:\n  activation:\n    require-click: true\n");

        try (ServerProcess server = new ServerProcess(folder, false)) {
            // A click by day, right after creating, gives nothing, and neither do 400 night ticks
            // without a click.
            String day = server.send("join alice mcast.campfire.limit.1", "setblock world 1 64 0 SOUL_CAMPFIRE",
                    "as alice campfire create camp", "click alice 1 64 0", "click alice 1 64 0", "time world 14000", "wait 400");
            // The off-hand click is ignored. Of the two main-hand clicks only the first gives the
            // result, and the second falls in the cooldown.
            String night = server.send("click alice 1 64 0 off_hand", "click alice 1 64 0", "click alice 1 64 0");

            assertFalse(day.contains(GOOD), day);
            assertEquals(1, night.lines().filter(GOOD::equals).count(), night);
            server.stop();
        }
    }

    @Test
    void aRefusedPlayerGetsTheDarkResultUntilLeaving() throws Exception {
        // In a Turkish locale "entity.blaze.hurt" upper-cases to ENTİTY_BLAZE_HURT unless the root locale is used.
        try (ServerProcess server = new ServerProcess(folder, false, "-Duser.language=tr", "-Duser.country=TR")) {
            // The refusal names "Bob" while the player is bob, so matching ignores case. A plain
            // FIRE block also serves as a fire.
            String result = server.send("join alice mcast.campfire.limit.2", "join bob", "setblock world 1 64 0 FIRE",
                    "as alice campfire create camp", "click alice 1 64 0", "as alice campfire refuse camp add Bob",
                    "time world 14000", "wait 180");
            // 30 blocks away, bob gets no more dark particles while alice still gets hers.
            String away = server.send("tp bob world 30 64 0", "wait 40");

            assertTrue(result.contains(GOOD), result);
            assertTrue(result.contains("bob: This fire does not welcome you."), result);
            assertTrue(result.contains("bob: effect SLOWNESS 120 0"), result);
            // Two damage takes bob from a full 20 health to 18.
            assertTrue(result.contains("bob: damage 2.0, health 18.0"), result);
            assertTrue(result.contains("bob: sound ENTITY_BLAZE_HURT 0.80 0.70"), result);
            assertTrue(result.contains("bob: particle SOUL_FIRE_FLAME") && result.contains("bob: sound BLOCK_NOTE_BLOCK_BASS"), result);
            // The results do not mix: bob gets no good result and alice gets no dark particles.
            assertFalse(result.contains("bob: The fire steadied") || result.contains("alice: particle SOUL_FIRE_FLAME"), result);
            assertFalse(away.contains("bob: particle"), away);
            assertTrue(away.contains("alice: particle"), away);
            server.stop();
        }
    }

    @Test
    void quittingClearsTheSelectionAndTheCooldown() throws Exception {
        // alice gets a result at camp, starts selecting other, then quits and rejoins. Her click
        // on 2 64 0 creates nothing, and after 160 more ticks she gets a second result from camp.
        String output = ServerProcess.run(folder, "join alice mcast.campfire.limit.2", "setblock world 1 64 0 CAMPFIRE",
                "setblock world 2 64 0 CAMPFIRE", "as alice campfire create camp", "click alice 1 64 0", "time world 14000",
                "wait 160", "as alice campfire create other", "quit alice", "join alice mcast.campfire.limit.2",
                "click alice 2 64 0", "wait 160");

        // Two results in all: quitting cleared the cooldown as well as the selection.
        assertEquals(2, output.lines().filter(GOOD::equals).count(), output);
        assertFalse(Files.exists(folder.resolve("plugins/Mcast-Campfire/fires/other.yml")));
    }

    @Test
    void breakingOrExplodingTheBlockRemovesTheFire() throws Exception {
        // a is broken by the admin, b is hit by a block explosion reaching 3 64 0, and c by an
        // entity explosion at 5 64 0. d at 7 64 0 is left standing.
        String output = ServerProcess.run(folder, "join admin op",
                "setblock world 1 64 0 CAMPFIRE", "as admin campfire create a", "click admin 1 64 0",
                "setblock world 3 64 0 CAMPFIRE", "as admin campfire create b", "click admin 3 64 0",
                "setblock world 5 64 0 CAMPFIRE", "as admin campfire create c", "click admin 5 64 0",
                "setblock world 7 64 0 CAMPFIRE", "as admin campfire create d", "click admin 7 64 0",
                "break admin 1 64 0", "explode block world 9 64 9 3 64 0", "explode entity world 5 64 0", "campfire list");

        for (String removed : new String[] {"a", "b", "c"}) {
            assertTrue(output.contains("Removed fire " + removed + " after its block was destroyed."), output);
            assertFalse(Files.exists(folder.resolve("plugins/Mcast-Campfire/fires/" + removed + ".yml")), removed);
        }
        assertTrue(output.contains("[Mcast Campfire] d world 7 64 0"), output);
        assertFalse(output.contains("[Mcast Campfire] a world"), output);
    }
}
