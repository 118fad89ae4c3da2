package mcast.campfire;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The server stand-in started as an admin starts it, in a folder with plugins/mcast-campfire.jar,
 * fed console lines; its output and the log come back as text.
 */
final class ServerProcess implements AutoCloseable {
    private final Process process;
    private final BufferedReader output;
    private final Writer input;

    ServerProcess(Path folder, boolean pause, String... javaOptions) throws IOException {
        Files.createDirectories(folder.resolve("plugins"));
        Files.copy(Path.of(System.getProperty("plugin.jar")), folder.resolve("plugins/mcast-campfire.jar"), StandardCopyOption.REPLACE_EXISTING);
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", System.getProperty("server.jar")));
        command.addAll(1, List.of(javaOptions));
        if (!pause) {
            command.add("--no-pause");
        }
        process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
        output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
    }

    /** Starts the server without the pause, runs the lines, stops it and returns all it printed. */
    static String run(Path folder, String... lines) throws IOException, InterruptedException {
        try (ServerProcess server = new ServerProcess(folder, false)) {
            server.write(lines);
            return server.stop();
        }
    }

    /** Runs the lines and returns what the server printed until they are done. */
    String send(String... lines) throws IOException {
        write(lines);
        write("sync-marker");
        StringBuilder text = new StringBuilder();
        for (String line = output.readLine(); line != null && !line.endsWith("Unknown command: sync-marker"); line = output.readLine()) {
            text.append(line).append('\n');
        }
        return text.toString();
    }

    String stop() throws IOException, InterruptedException {
        write("stop");
        input.close();
        StringBuilder text = new StringBuilder();
        output.lines().forEach(line -> text.append(line).append('\n'));
        process.waitFor();
        return text.toString();
    }

    private void write(String... lines) throws IOException {
        for (String line : lines) {
            input.write(line + "\n");
        }
        input.flush();
    }

    @Override
    public void close() {
        process.destroy();
    }
}
