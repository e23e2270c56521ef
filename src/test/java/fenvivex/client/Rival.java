package fenvivex.client;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** The second player of an online test, driven over HTTP as its own client would: it logs in, posts, keeps its events. */
final class Rival {
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final Gson GSON = new Gson();
    final String name;
    private final String base;
    private String token;
    /**
     * Copy-on-write because the poller adds while event() iterates and removes on the test thread.
     */
    private final List<JsonObject> events = new CopyOnWriteArrayList<>();
    private final Thread poller;

    Rival(int port, String name) {
        this.base = "http://127.0.0.1:" + port;
        this.name = name;
        // Challenge, then login; the token is still null here, so neither request carries it.
        String serverId = post("/auth/challenge", "name", name).get("serverId").getAsString();
        token = post("/auth/login", "name", name, "serverId", serverId).get("token").getAsString();
        // Starts from the last sequence the server reports, so only events after login are kept;
        // an array lets the poller update it.
        long[] seq = {get("/me").get("lastSeq").getAsLong()};
        poller = Thread.ofVirtual().start(() -> {
            while (true) {
                JsonObject reply = get("/events?after=" + seq[0]);
                // send returns an empty object on any failure, so a stopped server or an interrupt
                // ends the poller.
                if (!reply.has("events")) return;
                for (JsonElement e : reply.getAsJsonArray("events")) {
                    // max keeps the cursor from moving back if events come out of order.
                    seq[0] = Math.max(seq[0], e.getAsJsonObject().get("seq").getAsLong());
                    events.add(e.getAsJsonObject());
                }
            }
        });
    }

    JsonObject get(String path) {
        return send(HttpRequest.newBuilder(URI.create(base + path)).GET());
    }

    /** Posts a body of key, value pairs; the reply, with "error" when refused. */
    JsonObject post(String path, Object... kv) {
        JsonObject body = new JsonObject();
        // Arguments go key, value, key, value; keys must be Strings and the count even.
        for (int i = 0; i < kv.length; i += 2) body.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return send(HttpRequest.newBuilder(URI.create(base + path)).POST(HttpRequest.BodyPublishers.ofString(body.toString())));
    }

    private JsonObject send(HttpRequest.Builder request) {
        if (token != null) request.header("Authorization", "Bearer " + token);
        try {
            return JsonParser.parseString(HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    /** Waits (ticking the client) for the next event of this type, and takes it. */
    JsonObject event(String type) {
        JsonObject[] found = new JsonObject[1];
        Online.until(type + " event for " + name, () -> {
            for (JsonObject e : events)
                if (e.get("type").getAsString().equals(type)) {
                    // The list iterates over a snapshot, so removing here doesn't disturb the
                    // loop; removal stops the event being taken twice.
                    events.remove(e);
                    found[0] = e;
                    return true;
                }
            return false;
        });
        return found[0];
    }

    void forget() {
        events.clear();
    }

    void close() {
        // Interrupting the pending send makes it fail, which ends the poller's loop.
        poller.interrupt();
    }
}
