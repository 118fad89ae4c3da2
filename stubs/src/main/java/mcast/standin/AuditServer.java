/*
 * Stand-in for the remote audit service that Mcast-Campfire posts its owned fires to, written for
 * this project: java -cp <stand-in jar> mcast.standin.AuditServer <port> <token> <limits file>.
 * It listens on 127.0.0.1 (port 0 picks a free one and prints it). The limits file holds one
 * "key=number" a line, the key an owner's UUID or name: how many fires that owner may keep. Each
 * POST needs "Authorization: Bearer <token>" (else 401) and a body {"fires":[{...}]}; the answer
 * is {"limits":{"<owner-uuid>":n}} for each owner in the request that the file names.
 */
package mcast.standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class AuditServer {
    private AuditServer() {
    }

    public static void main(String[] args) throws IOException {
        String token = args[1];
        Path limitsFile = Path.of(args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, token, limitsFile);
            } catch (RuntimeException exception) {
                System.out.println("Bad request: " + exception);
                exchange.sendResponseHeaders(400, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Audit stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    private static void answer(HttpExchange exchange, String token, Path limitsFile) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            System.out.println("Refused a request with a wrong token");
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        Map<String, Integer> allowed = new LinkedHashMap<>();
        for (String line : Files.readAllLines(limitsFile)) {
            String[] entry = line.split("=", 2);
            if (entry.length == 2) {
                allowed.put(entry[0].strip().toLowerCase(Locale.ROOT), Integer.parseInt(entry[1].strip()));
            }
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject limits = new JsonObject();
        int fires = 0;
        for (JsonElement element : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("fires")) {
            JsonObject fire = element.getAsJsonObject();
            String uuid = fire.get("owner-uuid").getAsString();
            Integer limit = allowed.getOrDefault(uuid.toLowerCase(Locale.ROOT),
                    allowed.get(fire.get("owner-name").getAsString().toLowerCase(Locale.ROOT)));
            if (limit != null) {
                limits.addProperty(uuid, limit);
            }
            fires++;
        }
        JsonObject response = new JsonObject();
        response.add("limits", limits);
        byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
        System.out.println("Audited " + fires + " fire(s), answered " + response);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
