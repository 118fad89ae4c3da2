/*
 * Sends the owned fires to the remote audit endpoint once, startup-delay-ticks after start, and
 * removes each listed owner's newest fires past the limit that the endpoint answers. The request
 * runs asynchronously; the answer is handled back on the main thread, and only when the fires have
 * a stable creation order. A failed request, another status or a body that is not the expected
 * JSON is logged and removes nothing. stop cancels a pending run and drops a late answer.
 */
package mcast.campfire;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.scheduler.BukkitTask;

public final class CampfireAuditService {
    private static final Gson GSON = new Gson();

    private final McastCampfirePlugin plugin;
    private final CampfireService campfireService;
    /**
     * The pending delayed send: start sets it, send clears it once the task fires, and stop
     * cancels it only while it is still waiting.
     */
    private BukkitTask task;
    /**
     * Raised by stop, so an answer to an earlier run is dropped.
     */
    private int run;

    public CampfireAuditService(McastCampfirePlugin plugin, CampfireService campfireService) {
        this.plugin = plugin;
        this.campfireService = campfireService;
    }

    /**
     * Schedules nothing when audit.enabled is false or audit.endpoint is blank. The delay is
     * clamped at zero, so a negative audit.startup-delay-ticks sends on the next tick.
     */
    public void start() {
        FileConfiguration config = plugin.getConfig();
        String endpoint = config.getString("audit.endpoint", "");
        if (!config.getBoolean("audit.enabled", false) || endpoint == null || endpoint.isBlank()) {
            return;
        }
        // Tags this run. If run is 0 here, a stop before the answer raises run to 1, and receive
        // drops the answer tagged 0.
        int currentRun = run;
        // The config object itself is handed on, so the timeouts and the token are read when the
        // task fires, not now.
        task = Bukkit.getScheduler().runTaskLater(plugin, () -> send(config, endpoint.trim(), currentRun),
                Math.max(0L, config.getLong("audit.startup-delay-ticks", 20L)));
    }

    /**
     * run is raised before anything else, so even a request already sent has its answer ignored.
     * The null check covers a start that scheduled nothing or a task that already ran.
     */
    public void stop() {
        run++;
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * Runs on the main thread as the scheduled task. Each auditable fire becomes one
     * insertion-ordered map, which gives a body of the form
     * {"fires":[{"name","owner-uuid","owner-name","created-order","created-at"}]}.
     */
    private void send(FileConfiguration config, String endpoint, int currentRun) {
        task = null;
        List<Map<String, Object>> fires = new ArrayList<>();
        for (CampfireDefinition fire : campfireService.auditableFires()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", fire.name());
            entry.put("owner-uuid", fire.ownerUuid().toString());
            entry.put("owner-name", fire.ownerName());
            entry.put("created-order", fire.createdOrder());
            entry.put("created-at", fire.createdAt());
            fires.add(entry);
        }
        HttpRequest.Builder request;
        try {
            // URI.create and newBuilder throw IllegalArgumentException for a malformed URL or an
            // unsupported scheme, and nothing is sent. Timeouts below one second, including zero,
            // are raised to one.
            request = HttpRequest.newBuilder(URI.create(endpoint))
                    .timeout(Duration.ofSeconds(Math.max(1L, config.getLong("audit.request-timeout-seconds", 10L))))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(Map.of("fires", fires))));
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Campfire audit endpoint is not a valid URL: " + exception.getMessage());
            return;
        }
        String token = config.getString("audit.token", "");
        // The Bearer header is sent only for a non-blank token, which is trimmed first.
        if (token != null && !token.isBlank()) {
            request.header("Authorization", "Bearer " + token.trim());
        }
        // sendAsync returns at once, and whenComplete runs on an HTTP client thread. The result is
        // therefore passed back to the main thread with runTask before any fire is touched.
        // Exactly one of response and error is non-null there.
        HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(Math.max(1L, config.getLong("audit.connect-timeout-seconds", 5L))))
                .build()
                .sendAsync(request.build(), HttpResponse.BodyHandlers.ofString())
                .whenComplete((response, error) -> Bukkit.getScheduler().runTask(plugin, () -> receive(response, error, currentRun)));
    }

    private void receive(HttpResponse<String> response, Throwable error, int currentRun) {
        // An answer from a run that stop has superseded is dropped before anything is logged.
        if (currentRun != run) {
            return;
        }
        if (error != null) {
            plugin.getLogger().warning("Campfire audit request failed: " + error);
            return;
        }
        // Only 200 counts. A 401 for a wrong token, for example, is logged and removes nothing.
        if (response.statusCode() != 200) {
            plugin.getLogger().warning("Campfire audit endpoint answered status " + response.statusCode() + "; no fire removed.");
            return;
        }
        Answer answer;
        try {
            // Gson gives null for an empty body, and a body without "limits" gives a null map. The
            // check below handles both of these and a parse failure.
            answer = GSON.fromJson(response.body(), Answer.class);
        } catch (JsonParseException exception) {
            answer = null;
        }
        if (answer == null || answer.limits() == null) {
            plugin.getLogger().warning("Campfire audit endpoint gave no limits; no fire removed.");
            return;
        }
        // Without a stable order the newest fires cannot be told apart, so this check comes before
        // any removal.
        if (!campfireService.hasStableCreationOrder()) {
            plugin.getLogger().warning("Fires have no stable creation order; the campfire audit removes no fire.");
            return;
        }
        // Reads the fires again rather than reusing the ones that were sent. Sorting oldest first
        // keeps each owner's list oldest first, because groupingBy keeps encounter order. The keys
        // are UUID.toString values, which are lowercase.
        Map<String, List<CampfireDefinition>> firesByOwner = campfireService.auditableFires().stream()
                .sorted(Comparator.comparingLong(CampfireDefinition::createdOrder))
                .collect(Collectors.groupingBy(fire -> fire.ownerUuid().toString()));
        for (Map.Entry<String, Integer> limit : answer.limits().entrySet()) {
            // Keys are lower-cased with the root locale so they match those UUID strings. A listed
            // owner with no fires gets an empty list.
            List<CampfireDefinition> owned = firesByOwner.getOrDefault(limit.getKey().toLowerCase(Locale.ROOT), List.of());
            // A negative limit is clamped to zero, which removes all of that owner's fires.
            int keep = Math.max(0, limit.getValue());
            // The tail past keep holds the newest fires. With created-order 1, 2 and 3 and a limit
            // of 1, subList(1, 3) removes 2 and 3. A limit of 5 gives subList(3, 3), which is
            // empty.
            for (CampfireDefinition fire : owned.subList(Math.min(keep, owned.size()), owned.size())) {
                // A fire whose removal returns false is skipped without a log line.
                if (plugin.removeFireCompletely(fire.name())) {
                    plugin.getLogger().info("Campfire audit removed fire " + fire.name() + " of " + fire.ownerName()
                            + ", who may keep " + keep + '.');
                }
            }
        }
    }

    /**
     * Gson fills this from an answer of the form {"limits":{"<owner uuid>": n}}.
     */
    private record Answer(Map<String, Integer> limits) {
    }
}
