/*
 * Checks plugin startup and reload against the files on disk: saving the bundled files, migrating
 * older ones, keeping unreadable ones, choosing the message language and re-reading changed files.
 * Each test starts from an empty or hand-written data folder.
 */
package mcast.campfire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupIT {
    @TempDir
    Path folder;

    /**
     * A path inside the plugin data folder.
     */
    private Path data(String path) {
        return folder.resolve("plugins/Mcast-Campfire").resolve(path);
    }

    private YamlConfiguration yaml(String path) {
        return YamlConfiguration.loadConfiguration(data(path).toFile());
    }

    @Test
    void enablingSavesTheBundledFilesAndDisablingStopsEveryTask() throws Exception {
        // A fresh folder. The scene at night gives disabling running tasks to stop.
        String output = ServerProcess.run(folder,
                "join alice op",
                "setblock world 1 64 0 CAMPFIRE",
                "as alice campfire create camp",
                "click alice 1 64 0",
                "time world 14000",
                "wait 180");

        for (String path : new String[] {"config.yml", "README_Mcast-Campfire.txt", "README_Mcast-Campfire_cs.txt",
                "language/en_messages.yml", "language/cs_messages.yml", "songs/good.yml", "songs/dark.yml", "fires/template-fire.yml"}) {
            assertTrue(Files.isRegularFile(data(path)), path);
        }
        assertTrue(output.contains("Mcast-Campfire is enabled with 1 fire definition(s)."), output);
        // A fresh config needs no migration, so neither migration message appears.
        assertFalse(output.contains("Updated campfire ownership limits") || output.contains("Added Campfire audit settings"), output);
        // Either particle shows that the scene was playing.
        assertTrue(output.contains("alice: particle SOUL_FIRE_FLAME") || output.contains("alice: particle ENCHANT"), output);
        assertTrue(output.contains("Mcast-Campfire is disabled."), output);
        // No task is left scheduled after disabling.
        assertTrue(output.contains("Stopped with 0 task(s) still scheduled."), output);
    }

    @Test
    void olderFilesAreMigrated() throws Exception {
        Files.createDirectories(data("language"));
        Files.createDirectories(data("fires"));
        // An old config holding only the language, messages at revision 2 with an edited text, and
        // a fire lacking created-order and created-at.
        Files.writeString(data("config.yml"), "language: en\n");
        Files.writeString(data("language/en_messages.yml"), "resource-revision: 2\ncommand:\n  no-permission: old text\n");
        Files.writeString(data("fires/old.yml"), "name: old\nowner-uuid: 00000000-0000-0000-0000-000000000001\nenabled: true\n");

        String output = ServerProcess.run(folder, "join bob", "as bob campfire");

        YamlConfiguration config = yaml("config.yml");
        // Migration adds the limit tiers and the audit section.
        assertEquals(4, config.getInt("limits.4.max-fires", 0));
        assertEquals("mcast.campfire.limit.2", config.getString("limits.2.permission", ""));
        assertEquals(20, config.getInt("audit.startup-delay-ticks", 0));
        // contains with ignoreDefault true counts only keys written to the file, not defaults.
        assertTrue(config.contains("audit.endpoint", true) && config.contains("audit.token", true));
        // The edited messages are kept in a backup named after the old revision, and the new file
        // is revision 3, so bob gets the new denial text.
        assertEquals("old text", yaml("language/en_messages-before-revision-3.yml").getString("command.no-permission", ""));
        assertEquals(3, yaml("language/en_messages.yml").getInt("resource-revision", 0));
        assertTrue(output.contains("bob: [Mcast Campfire] You do not have permission to do that."), output);
        YamlConfiguration fire = yaml("fires/old.yml");
        // The only fire gets created-order 1 and a positive created-at.
        assertEquals(1, fire.getLong("created-order", 0L));
        assertTrue(fire.getLong("created-at", 0L) > 0L);
        // No temporary migration file is left behind.
        assertFalse(new File(data("fires").toFile(), "old.yml.migration.tmp").exists());
    }

    @Test
    void unreadableFilesAreNeitherOverwrittenNorDeleted() throws Exception {
        // YAML forbids tabs for indentation, and the fire's " y" indent does not match its
        // siblings, so both files fail to parse.
        String config = "language: cs\nlimits:\n\t'1': x\n";
        String fire = "name: broken\nx: 5\n y: 64\n";
        Files.createDirectories(data("fires"));
        Files.writeString(data("config.yml"), config);
        Files.writeString(data("fires/broken.yml"), fire);

        try (ServerProcess server = new ServerProcess(folder, false)) {
            // camp is created normally, then its file is replaced with the broken text while the
            // server runs.
            server.send("setblock world 1 64 0 CAMPFIRE", "join alice op", "as alice campfire create camp", "click alice 1 64 0");
            Files.writeString(data("fires/camp.yml"), fire);
            // The refuse edit tries to save camp, an explosion goes off at 0 64 0 next to its
            // block, and reload re-reads everything.
            String output = server.send("campfire refuse camp add bob", "explode block world 0 64 0", "campfire reload");

            assertTrue(output.contains("Could not save fire: Cannot read camp.yml"), output);
            server.stop();
        }
        // After the stop, all three files are exactly as written: none was overwritten or deleted.
        assertEquals(config, Files.readString(data("config.yml")));
        assertEquals(fire, Files.readString(data("fires/broken.yml")));
        assertEquals(fire, Files.readString(data("fires/camp.yml")));
    }

    @Test
    void czechLanguageGivesCzechMessages() throws Exception {
        Files.createDirectories(data(""));
        Files.writeString(data("config.yml"), "language: cs\n");

        String output = ServerProcess.run(folder, "join bob", "as bob campfire help");

        // The Czech no-permission text.
        assertTrue(output.contains("bob: [Mcast Campfire] Na to nemáš oprávnění."), output);
    }

    @Test
    void reloadReadsTheChangedConfigAndFires() throws Exception {
        try (ServerProcess server = new ServerProcess(folder, false)) {
            server.send("join alice op", "setblock world 1 64 0 CAMPFIRE", "as alice campfire create camp", "click alice 1 64 0");
            // Both files are edited on disk while the server runs, so reload has to pick up the
            // change.
            Files.writeString(data("config.yml"), Files.readString(data("config.yml")).replace("language: en", "language: cs"));
            Files.writeString(data("fires/camp.yml"), Files.readString(data("fires/camp.yml")).replace("enabled: true", "enabled: false"));

            String output = server.send("campfire reload", "campfire list");

            assertTrue(output.contains("Mcast-Campfire byl znovu načten."), output);
            // The Czech labels and enabled false show that both edits were read.
            assertTrue(output.contains("camp world 1 64 0, zapnutý: false, vlastník: alice"), output);
            server.stop();
        }
    }
}
