/*
 * Talks to a bingo matchmaking server over HTTP and delivers its events to the game. connect()
 * runs login() off the client thread, then starts one virtual thread that long-polls /events and
 * hands each event to onEvent on the client thread. login() fetches a serverId, registers it with
 * the session service, and redeems it for the bearer token that send() attaches to authenticated
 * calls. A 401 reply clears the token, so the poll loop logs in again on its next pass. Every
 * failure is reduced by describe() to a short message kept in error.
 */
package fenvivex.client.net;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.UnresolvedAddressException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import fenvivex.FenviVex;
import fenvivex.client.BingoSettings;

import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * HTTP client + event long-poller for the bingo matchmaking server.
 *
 * Auth is Mojang-backed: ask for a serverId challenge, register it via the
 * official session service, then redeem it for a bearer token. Events arrive
 * over a virtual-thread long-poll and are marshalled onto the client thread for
 * delivery.
 */
public final class Matchmaker {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * The shared client caps connecting at 10 seconds; send() separately gives each whole request
	 * 40 seconds, which must outlast a long-poll wait.
	 */
	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	private final String server = BingoSettings.server();
	private final Consumer<JsonObject> onEvent;
	private final Runnable onLoggedIn;

	/**
	 * Null means logged out; send() clears it on a 401 and loggedIn() reads it.
	 */
	private volatile @Nullable String token;
	private volatile @Nullable String name;
	/**
	 * Highest event seq seen so far, sent as the after= cursor; it only grows because both writers
	 * take the max under this object's lock.
	 */
	private volatile long lastSeq;
	/** serverClock - localClock, so host-scheduled times convert to local wall time. */
	private volatile long clockOffset;
	private volatile boolean polling;
	private volatile @Nullable String error;
	private volatile boolean loggingIn;

	public Matchmaker(Consumer<JsonObject> onEvent, Runnable onLoggedIn) {
		this.onEvent = onEvent;
		this.onLoggedIn = onLoggedIn;
	}

	public boolean loggedIn() {
		return token != null;
	}

	public @Nullable String name() {
		return name;
	}

	public @Nullable String error() {
		return error;
	}

	public String server() {
		return server;
	}

	/** Convert an authoritative server timestamp to local wall time. */
	public long toLocal(long serverMillis) {
		return serverMillis - clockOffset;
	}

	/** Start (or retry) the background connect + event poll. Safe to call repeatedly. */
	public void connect() {
		// Repeated calls return while a token exists or a login is still running, so a retry
		// button cannot start parallel logins.
		if (token != null || loggingIn) {
			return;
		}
		loggingIn = true;
		CompletableFuture.runAsync(() -> {
			try {
				login();
				error = null;
				Minecraft.getInstance().execute(onLoggedIn);
				startPolling();
			} catch (Exception e) {
				error = describe(e);
				FenviVex.LOGGER.warn("Matchmaker login failed: {}", e.toString());
			} finally {
				loggingIn = false;
			}
		});
	}

	private void login() throws Exception {
		Minecraft mc = Minecraft.getInstance();
		String user = mc.getUser().getName();

		JsonObject challenge = new JsonObject();
		challenge.addProperty("name", user);
		// The challenge and login calls pass auth=false, so no old token is attached.
		JsonObject prepared = send("POST", "/auth/challenge", challenge, false);
		String serverId = prepared.get("serverId").getAsString();

		// Register the join with Mojang's session service; if that fails, log it and
		// attempt the login anyway.
		try {
			// The user's profile id, access token and the server-issued serverId go to the session
			// service, which the server can presumably check when login is redeemed.
			mc.services().sessionService().joinServer(mc.getUser().getProfileId(), mc.getUser().getAccessToken(), serverId);
		} catch (Exception e) {
			FenviVex.LOGGER.info("Session join failed ({}); trying anyway", e.toString());
		}

		JsonObject login = new JsonObject();
		login.addProperty("name", user);
		login.addProperty("serverId", serverId);
		JsonObject result = send("POST", "/auth/login", login, false);
		token = result.get("token").getAsString();
		// The display name comes from the server's reply, not from the local user name.
		name = result.get("name").getAsString();
	}

	private void startPolling() {
		if (polling) {
			return;
		}
		polling = true;
		Thread.ofVirtual().name("bingo-events").start(() -> {
			while (polling) {
				try {
					// The token is null here after a 401, so the loop logs in again before
					// polling.
					if (token == null) {
						login();
						Minecraft.getInstance().execute(onLoggedIn);
					}
					JsonObject response = send("GET", "/events?after=" + lastSeq, null, true);
					error = null;
					for (JsonElement element : response.getAsJsonArray("events")) {
						JsonObject event = element.getAsJsonObject();
						synchronized (this) { lastSeq = Math.max(lastSeq, event.get("seq").getAsLong()); }
						// Each event object is captured per iteration and queued to the client
						// thread in arrival order.
						Minecraft.getInstance().execute(() -> onEvent.accept(event));
					}
				} catch (Exception e) {
					error = describe(e);
					try {
						// After a failure the loop waits 3 seconds before retrying; an interrupt
						// ends the thread.
						Thread.sleep(3000);
					} catch (InterruptedException ignored) {
						return;
					}
				}
			}
		});
	}

	/** Start consuming events from a given seq. */
	public synchronized void skipTo(long seq) {
		// If lastSeq is 5, skipTo(3) keeps 5, while skipTo(9) makes the next poll ask for after=9.
		lastSeq = Math.max(lastSeq, seq);
	}

	public CompletableFuture<JsonObject> get(String path) {
		return CompletableFuture.supplyAsync(() -> sendUnchecked("GET", path, null));
	}

	public CompletableFuture<JsonObject> post(String path, @Nullable JsonObject body) {
		// A null body becomes an empty object so the request sends {} rather than null.
		return CompletableFuture.supplyAsync(() -> sendUnchecked("POST", path, body == null ? new JsonObject() : body));
	}

	private JsonObject sendUnchecked(String method, String path, @Nullable JsonObject body) {
		try {
			return send(method, path, body, true);
		} catch (Exception e) {
			error = describe(e);
			// The wrapper makes the returned future complete exceptionally; describe() later
			// unwraps it.
			throw new RuntimeException(e);
		}
	}

	private JsonObject send(String method, String path, @Nullable JsonObject body, boolean auth)
			throws IOException, InterruptedException {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server + path))
				.timeout(Duration.ofSeconds(40));
		if (auth && token != null) {
			request.header("Authorization", "Bearer " + token);
		}
		if (method.equals("POST")) {
			request.header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
		} else {
			request.GET();
		}

		long sent = System.currentTimeMillis();
		HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
		// The body is parsed before the status is checked, so error replies must also be JSON
		// objects.
		JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
		// Keep the clock offset fresh on state responses (not long-poll waits).
		if (json.has("now") && !path.startsWith("/events")) {
			long received = System.currentTimeMillis();
			// The server time is matched to the midpoint of the round trip: sent 1000, received
			// 1200, now 5100 gives an offset of 4000, and toLocal(9000) returns 5000.
			clockOffset = json.get("now").getAsLong() - (sent + received) / 2;
		}

		// A 401 on an authenticated call drops the token, and the IOException below is still
		// thrown.
		if (response.statusCode() == 401 && auth) {
			token = null;
		}
		if (response.statusCode() != 200) {
			throw new IOException(json.has("error") ? json.get("error").getAsString() : "HTTP " + response.statusCode());
		}
		return json;
	}

	private static String describe(Exception e) {
		// Unwrap runtime wrappers so we show the real cause, not e.g. "CompletionException".
		Throwable cause = e;
		// For example, CompletionException wrapping RuntimeException wrapping ConnectException
		// unwraps to the ConnectException.
		while (cause.getCause() != null && (cause instanceof RuntimeException || cause.getMessage() == null)) {
			cause = cause.getCause();
		}
		if (cause instanceof ConnectException
				|| cause instanceof ClosedChannelException
				|| cause instanceof HttpTimeoutException
				|| cause instanceof UnknownHostException
				|| cause instanceof UnresolvedAddressException) {
			// These network-level failures are all shown with the same message.
			return "Can't reach the matchmaker";
		}
		return cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
	}

	public static String randomId() {
		// Six random bytes give a 12-character lowercase hex id.
		byte[] bytes = new byte[6];
		new SecureRandom().nextBytes(bytes);
		return HexFormat.of().formatHex(bytes);
	}
}
