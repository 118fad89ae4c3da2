/*
 * Checks each /campfire subcommand on a fresh server per test. run first plays a shared opening in
 * which alice creates camp by clicking a lit campfire, then plays the test's own lines. The
 * assertions match the prefixed messages each receiver gets, the saved fire YAML files and the
 * printed tab completions.
 */
package mcast.campfire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandIT {
    /**
     * Messages print as "<receiver>: [Mcast Campfire] text", so putting a name in front ties a
     * line to its player. Console lines start right after a newline.
     */
    private static final String PREFIX = ": [Mcast Campfire] ";

    @TempDir
    Path folder;

    /**
     * The saved file of a fire. Names are stored lower-cased, as "Second Fire" turning into second
     * shows.
     */
    private Path fire(String name) {
        return folder.resolve("plugins/Mcast-Campfire/fires/" + name + ".yml");
    }

    /** alice (limit 2) owns camp at world 1 64 0; bob (limit 1) and carol (no permission) are online. */
    private String run(String... lines) throws Exception {
        // alice's click on the burning block at 1 64 0 completes the create, so camp gets
        // created-order 1.
        List<String> all = new java.util.ArrayList<>(List.of("join alice mcast.campfire.limit.2", "join bob mcast.campfire.limit.1",
                "join carol", "setblock world 1 64 0 CAMPFIRE", "as alice campfire create camp", "click alice 1 64 0"));
        all.addAll(List.of(lines));
        return ServerProcess.run(folder, all.toArray(String[]::new));
    }

    @Test
    void helpShowsWhatTheSenderMayUse() throws Exception {
        // A bare "campfire" from alice also shows the help.
        String output = run("join admin op", "as bob campfire help", "as alice campfire", "as admin campfire help", "as carol campfire help");

        assertTrue(output.contains("bob" + PREFIX + "/campfire create <name>"), output);
        assertTrue(output.contains("bob" + PREFIX + "Fires you may own"), output);
        // bob, with limit 1, sees create and his allowance but neither refuse nor reload.
        assertFalse(output.contains("bob" + PREFIX + "/campfire refuse") || output.contains("bob" + PREFIX + "/campfire reload"), output);
        // alice, with limit 2, gets refuse, but reload needs op.
        assertTrue(output.contains("alice" + PREFIX + "/campfire refuse <name> clear"), output);
        assertFalse(output.contains("alice" + PREFIX + "/campfire reload"), output);
        assertTrue(output.contains("admin" + PREFIX + "/campfire reload"), output);
        // carol has no limit permission and gets only the denial, with no usage lines.
        assertTrue(output.contains("carol" + PREFIX + "You do not have permission to do that."), output);
        assertFalse(output.contains("carol" + PREFIX + "/campfire"), output);
    }

    @Test
    void createSavesTheFireOnlyOnABurningBlock() throws Exception {
        // The unlit block is refused, but the selection stays. After the block is lit, an off-hand
        // click and then a main-hand click follow, and the fire is saved.
        String output = run("setblock world 5 64 5 CAMPFIRE unlit", "as alice campfire create Second Fire", "click alice 5 64 5",
                "setblock world 5 64 5 CAMPFIRE lit", "click alice 5 64 5 off_hand", "click alice 5 64 5");

        assertTrue(output.contains("alice" + PREFIX + "Fire camp created at world 1 64 0."), output);
        // Creating plays flame particles to the world and a pickup sound to the creator.
        assertTrue(output.contains("world: particle FLAME 24"), output);
        assertTrue(output.contains("alice: sound ENTITY_EXPERIENCE_ORB_PICKUP 1.00 1.00"), output);
        assertTrue(output.contains("alice" + PREFIX + "That block is not burning."), output);
        assertTrue(output.contains("alice" + PREFIX + "Fire second created at world 5 64 5."), output);
        YamlConfiguration second = YamlConfiguration.loadConfiguration(fire("second").toFile());
        assertEquals("alice", second.getString("owner-name", ""));
        // The second fire created in this folder, after camp.
        assertEquals(2, second.getLong("created-order", 0L));
        assertEquals(5, second.getInt("x", 0));
        assertEquals("CAMPFIRE", second.getString("block", ""));
    }

    @Test
    void createRefusesConsoleMissingNameTakenNameAndTheLimit() throws Exception {
        Files.createDirectories(fire("lodge").getParent());
        // lodge.yml holds a fire named cabin, so the name lodge passes the name check even though
        // its file already exists.
        Files.writeString(fire("lodge"), "name: cabin\n");
        // bob creates first on the same block as camp and then hits his limit of 1. The op has no
        // limit. alice, owning one of two allowed fires, is prompted for fourth and later selects
        // lodge.
        String output = run("campfire create other", "as alice campfire create", "as alice campfire create CAMP",
                "as bob campfire create first", "click bob 1 64 0", "as bob campfire create second", "join admin op",
                "as admin campfire create third", "click admin 1 64 0", "as alice campfire create fourth",
                "as alice campfire create lodge", "click alice 1 64 0");

        assertTrue(output.contains("\n[Mcast Campfire] Only a player can do that."), output);
        assertTrue(output.contains("alice" + PREFIX + "Name the fire"), output);
        // Names clash regardless of case: CAMP is refused because camp exists.
        assertTrue(output.contains("alice" + PREFIX + "A fire named CAMP already exists."), output);
        assertTrue(output.contains("bob" + PREFIX + "Fire first created"), output);
        assertTrue(output.contains("bob" + PREFIX + "You own 1 of 1 allowed fires."), output);
        assertTrue(output.contains("admin" + PREFIX + "Fire third created"), output);
        assertTrue(output.contains("alice" + PREFIX + "Right click a burning campfire or fire to make it fourth."), output);
        // The save error reaches alice without the plugin prefix.
        assertTrue(output.contains("alice: Could not save fire: Fire already exists: lodge"), output);
        // The refused save leaves the existing file as it was.
        assertEquals("cabin", YamlConfiguration.loadConfiguration(fire("lodge").toFile()).getString("name", ""));
    }

    @Test
    void cancelEndsTheSelection() throws Exception {
        // The click after cancel lands on a burning campfire, yet creates nothing.
        String output = run("as alice campfire create other", "as alice campfire cancel", "click alice 1 64 0");

        assertTrue(output.contains("alice" + PREFIX + "Selection cancelled."), output);
        assertFalse(Files.exists(fire("other")));
    }

    @Test
    void listShowsAdminsEveryFireAndOthersTheirOwn() throws Exception {
        String output = run("as alice campfire list", "as bob campfire list", "campfire list");

        // alice, who is not an op, sees her own camp but not template-fire.
        assertTrue(output.contains("alice" + PREFIX + "camp world 1 64 0, enabled: true, owner: alice"), output);
        assertFalse(output.contains("alice" + PREFIX + "template-fire"), output);
        assertTrue(output.contains("bob" + PREFIX + "There are no fires."), output);
        // The console sees every fire, including the disabled template-fire with owner "-".
        assertTrue(output.contains("\n[Mcast Campfire] template-fire world 0 64 0, enabled: false, owner: -"), output);
        assertTrue(output.contains("\n[Mcast Campfire] camp world 1 64 0"), output);
    }

    @Test
    void showPlaysAtTheFireForItsOwner() throws Exception {
        // The 100 ticks let alice's show play out. bob is not the owner, nothing names no fire,
        // and the console cannot show.
        String output = run("as alice campfire show camp", "wait 100", "as bob campfire show camp", "as bob campfire show nothing",
                "campfire show camp");

        assertTrue(output.contains("alice" + PREFIX + "Showing fire camp."), output);
        // Exactly eight chime sounds reach alice over the wait.
        assertEquals(8, output.lines().filter("alice: sound BLOCK_AMETHYST_BLOCK_CHIME 0.45 1.40"::equals).count(), output);
        assertTrue(output.contains("world: particle END_ROD 6"), output);
        assertTrue(output.contains("bob" + PREFIX + "Fire camp is not yours."), output);
        assertTrue(output.contains("bob" + PREFIX + "There is no fire named nothing."), output);
        assertTrue(output.contains("\n[Mcast Campfire] Only a player can do that."), output);
    }

    @Test
    void removeDeletesTheFireForItsOwner() throws Exception {
        // 170 ticks at night let alice's stay result start, since a stay is 160 ticks, so flame
        // particles reach her before she removes camp. 40 more ticks follow the removal.
        String output = run("time world 14000", "wait 170", "as bob campfire remove camp", "as alice campfire remove camp",
                "wait 40", "as alice campfire remove camp");
        // Everything printed after the removal message.
        String removed = output.substring(output.indexOf("alice" + PREFIX + "Fire camp removed."));

        assertTrue(output.contains("bob" + PREFIX + "Fire camp is not yours."), output);
        assertTrue(output.contains("alice: particle FLAME"), output);
        // No particle reaches alice after the removal, so the running scene ended with the fire.
        assertFalse(removed.contains("alice: particle"), removed);
        assertTrue(output.contains("alice" + PREFIX + "There is no fire named camp."), output);
        assertFalse(Files.exists(fire("camp")));
    }

    @Test
    void refuseEditsTheSpecialPlayers() throws Exception {
        // The duplicate bob is added once, and Carol keeps its case. A bare "refuse camp" and the
        // "remove" action, which is neither add nor clear, each print the usage. bob lacks the
        // refuse permission.
        String added = run("as alice campfire refuse camp add bob Carol bob", "as alice campfire refuse camp",
                "as alice campfire refuse camp remove bob", "as bob campfire refuse camp add carol");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(fire("camp").toFile());

        assertTrue(added.contains("alice" + PREFIX + "Fire camp now refuses those players."), added);
        // bob is still listed, because the remove line only printed the usage.
        assertEquals(List.of("bob", "Carol"), config.getStringList("special-players.players"));
        assertTrue(config.getBoolean("special-players.enabled", false));
        assertEquals(2, added.lines().filter(line -> line.startsWith("alice" + PREFIX + "Usage: /campfire refuse")).count(), added);
        assertTrue(added.contains("bob" + PREFIX + "You do not have permission to do that."), added);

        // A second run in the same folder reads the saved camp back before clearing it.
        String cleared = ServerProcess.run(folder, "join alice mcast.campfire.limit.2", "as alice campfire refuse camp clear");
        config = YamlConfiguration.loadConfiguration(fire("camp").toFile());

        assertTrue(cleared.contains("alice" + PREFIX + "Fire camp refuses nobody now."), cleared);
        assertEquals(List.of(), config.getStringList("special-players.players"));
        // Clearing empties the list and turns the refusal off.
        assertFalse(config.getBoolean("special-players.enabled", true));
    }

    @Test
    void tabCompletesWhatTheSenderMayUse() throws Exception {
        // The expected lines follow the tab lines in order. bob gets no refuse or reload, and
        // alice's "re" matches refuse and remove but not reload. The console gets all eight
        // subcommands, and bob owns no fire to show. alice's remove offers her own camp, and the
        // console's show adds template-fire. refuse offers add and clear, "add b" gives the online
        // name starting with b, and carol gets nothing.
        String output = run("tab bob campfire ", "tab alice campfire re", "tab console campfire ", "tab bob campfire show ",
                "tab alice campfire remove ", "tab console campfire show ", "tab alice campfire refuse camp ",
                "tab alice campfire refuse camp add b", "tab carol campfire ");

        assertEquals(List.of("completions: [cancel, create, help, list, remove, show]",
                "completions: [refuse, remove]",
                "completions: [cancel, create, help, list, refuse, reload, remove, show]",
                "completions: []",
                "completions: [camp]",
                "completions: [camp, template-fire]",
                "completions: [add, clear]",
                "completions: [bob]",
                "completions: []"), output.lines().filter(line -> line.startsWith("completions")).toList());
    }
}
