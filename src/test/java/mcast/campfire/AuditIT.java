/*
 * Checks the audit end to end. A first server run creates four fires, and a separate audit server
 * process then listens with its limits file. runAudit restarts the server with the audit settings
 * written into config.yml. Each test reads the server log, the fires folder and the audit
 * process's output.
 */
package mcast.campfire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** alice owns a, b and c (in that order), bob owns d; the audit stand-in lets alice keep one fire. */
class AuditIT {
    @TempDir
    Path folder;
    private Process endpoint;
    private BufferedReader endpointOutput;
    private String endpointUrl;

    @BeforeEach
    void createFiresAndStartTheEndpoint() throws Exception {
        // Creation order sets created-order, so a, b and c rise in that order and d comes last.
        ServerProcess.run(folder, "join alice op", "join bob mcast.campfire.limit.1",
                "setblock world 1 64 0 CAMPFIRE", "as alice campfire create a", "click alice 1 64 0",
                "setblock world 3 64 0 CAMPFIRE", "as alice campfire create b", "click alice 3 64 0",
                "setblock world 5 64 0 CAMPFIRE", "as alice campfire create c", "click alice 5 64 0",
                "setblock world 7 64 0 CAMPFIRE", "as bob campfire create d", "click bob 7 64 0");
        // Gives the audit process one fire for Alice and no entry for bob.
        Path limits = Files.writeString(folder.resolve("limits.txt"), "Alice=1\n");
        // Port 0, the token the audit process accepts and the limits path are passed as arguments,
        // using the test's own java binary.
        endpoint = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("server.jar"), "mcast.standin.AuditServer", "0", "secret", limits.toString()).start();
        endpointOutput = new BufferedReader(new InputStreamReader(endpoint.getInputStream(), StandardCharsets.UTF_8));
        endpointUrl = "http://" + endpointOutput.readLine().replaceFirst(".* on ", "") + "/audit";
    }

    @AfterEach
    void stopTheEndpoint() {
        // Ends the audit process so it does not outlive the test.
        endpoint.destroy();
    }

    /**
     * Edits the config.yml saved by the first run. It then starts the server with pause on, so
     * without --no-pause, and waits 60 ticks, past the default 20-tick startup delay, before
     * stopping it.
     */
    private String runAudit(boolean enabled, String url, String token) throws Exception {
        File file = folder.resolve("plugins/Mcast-Campfire/config.yml").toFile();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set("audit.enabled", enabled);
        config.set("audit.endpoint", url);
        config.set("audit.token", token);
        config.save(file);
        try (ServerProcess server = new ServerProcess(folder, true)) {
            return server.send("wait 60") + server.stop();
        }
    }

    private List<String> fires() {
        return Arrays.stream(folder.resolve("plugins/Mcast-Campfire/fires").toFile().list()).sorted().toList();
    }

    @Test
    void anOwnerOverTheAnsweredLimitLosesTheNewestFires() throws Exception {
        String output = runAudit(true, endpointUrl, "secret");

        // b and c are alice's two newest fires and a is her oldest. bob's d stays because the
        // limits name only Alice.
        assertTrue(output.contains("Campfire audit removed fire b of alice, who may keep 1."), output);
        assertTrue(output.contains("Campfire audit removed fire c of alice, who may keep 1."), output);
        assertEquals(List.of("a.yml", "d.yml", "template-fire.yml"), fires());
        // Four fires were sent, so the template fire is not among the audited ones.
        assertTrue(endpointOutput.readLine().startsWith("Audited 4 fire(s)"));
    }

    @Test
    void aWrongTokenOrAnUnreachableEndpointRemovesNothing() throws Exception {
        // A wrong token makes the audit process answer 401.
        String refused = runAudit(true, endpointUrl, "wrong");
        // The first ":" followed by digits is the port, because "http:" is followed by "//". Port
        // 9 refuses the connection.
        String unreachable = runAudit(true, endpointUrl.replaceFirst(":\\d+", ":9"), "secret");

        assertTrue(refused.contains("Campfire audit endpoint answered status 401; no fire removed."), refused);
        assertTrue(unreachable.contains("Campfire audit request failed"), unreachable);
        assertEquals(List.of("a.yml", "b.yml", "c.yml", "d.yml", "template-fire.yml"), fires());
    }

    @Test
    void aDisabledAuditSendsNothing() throws Exception {
        runAudit(false, endpointUrl, "secret");
        runAudit(true, "", "secret");

        // Nothing more was printed, so neither run reached the audit process: both stop at start's
        // early return.
        assertFalse(endpointOutput.ready());
        assertEquals(5, fires().size());
    }
}
