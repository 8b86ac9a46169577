/*
 * Runs the plug-in end to end inside a ConsoleServer whose folder is a fresh temporary directory,
 * while a local HTTP server on a free port plays the ingest service and answers with whatever
 * status the test sets. Each test appends settings to the plug-in's config, starts the server one
 * or more times over the same folder, and types console commands. It then checks either the events
 * still pending in the SQLite outbox beside the config or the events the ingest service accepted.
 * The folder survives restarts within a test, so config, server id and queued events carry over
 * from one start to the next.
 */
package games.dmg.spigotevents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ConsoleServer;

/** The plug-in as the stand-in server loads it, with an ingest service written here. */
class SpigotEventProducerPluginTest {
    @TempDir
    Path dir;
    /**
     * Filled on the HTTP server's handler thread and read on the test thread, hence the
     * copy-on-write list; it holds only events from requests answered with a status below 300.
     */
    private final List<JsonObject> delivered = new CopyOnWriteArrayList<>();
    /**
     * Counts every request, accepted or refused, so a test can wait for the first delivery
     * attempt.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Read by the handler thread on each request; it starts at 503 so every batch is refused until
     * a test switches it to 202.
     */
    private volatile int status = 503;
    private HttpServer ingest;
    private ConsoleServer server;

    @BeforeEach
    void startIngest() throws IOException {
        // Port 0 lets the system pick a free port; configure reads the chosen one back into
        // ingest-url.
        ingest = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ingest.createContext("/", exchange -> {
            // Read once so that recording the body and the status sent back agree even if the test
            // changes status during a request.
            int answer = status;
            if (answer < 300) {
                // The body is the JSON array IngestClient builds, one object per event, so each
                // element is kept as its own event.
                JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonArray().forEach(event -> delivered.add(event.getAsJsonObject()));
            }
            // Counted before the response goes out, so a test that sees the count rise knows a
            // request reached this handler.
            requests.incrementAndGet();
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(answer, -1);
            exchange.close();
        });
        ingest.start();
    }

    @AfterEach
    void stop() throws Exception {
        // Skipped when no server was started, as happens if a test fails before start.
        if (server != null) {
            server.command("stop");
        }
        // A delay of 0 closes the ingest service at once.
        ingest.stop(0);
    }

    private Path config() {
        return dir.resolve("plugins/SpigotEventProducer/config.yml");
    }

    /** Points the config, the bundled one if none is there, at the ingest service; later keys win. */
    private void configure(String... lines) throws IOException {
        // The bundled config.yml from the test class path is copied only the first time, so
        // repeated calls keep appending to the same file.
        if (!Files.exists(config())) {
            Files.createDirectories(config().getParent());
            try (var bundled = getClass().getResourceAsStream("/config.yml")) {
                Files.copy(bundled, config());
            }
        }
        // The leading newline keeps the appended keys off the last line already in the file; every
        // call adds another ingest-url with this run's port.
        Files.writeString(config(), "\ningest-url: http://127.0.0.1:" + ingest.getAddress().getPort() + "/events\n"
                + String.join("\n", lines) + "\n", StandardOpenOption.APPEND);
    }

    /** Starts a server on the folder and types the lines; true when the plug-in stayed enabled. */
    private boolean start(String... lines) throws Exception {
        // Each call builds a new ConsoleServer over the same folder, so the config and outbox of
        // an earlier start are still there; the field keeps only the newest server for the stop in
        // stop().
        server = new ConsoleServer(dir);
        // Taken before any command runs, so a trailing stop line does not affect the result.
        boolean enabled = server.enablePlugin();
        for (String line : lines) {
            server.command(line);
        }
        return enabled;
    }

    private List<JsonObject> outbox() throws Exception {
        // The outbox file sits next to config.yml; TestOutbox opens it separately and reads what
        // is still pending.
        return TestOutbox.events(config().resolveSibling("event-outbox.sqlite3"));
    }

    private static List<String> types(List<JsonObject> events) {
        // Strips the shared type prefix, so games.dmg.minecraft.player.joined becomes
        // player.joined.
        return events.stream().map(event -> event.get("type").getAsString().replace("games.dmg.minecraft.", "")).toList();
    }

    private static String field(List<JsonObject> events, int index, String name) {
        // Returns the JSON text of the data field, so strings keep their quotes ("hello there")
        // while numbers and booleans do not (7, true).
        return events.get(index).getAsJsonObject("data").get(name).toString();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 30 seconds (30_000_000_000 ns); the deadline is checked only
        // after a failed poll, so a condition that turns true at the last moment still passes.
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!condition.call()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            Thread.sleep(20);
        }
    }

    /**
     * Cancels chat at LOWEST priority, which Bukkit runs before the higher priorities, so later
     * handlers see the event already cancelled.
     */
    public static final class ChatCensor implements Listener {
        @EventHandler(priority = EventPriority.LOWEST)
        public void cancel(AsyncPlayerChatEvent event) {
            event.setCancelled(true);
        }
    }

    @Test
    void enableWritesTheDefaultConfigKeepsItsServerIdAndQueuesStartAndStop() throws Exception {
        // The first start finds no config and writes the bundled default, whose server-id is kept
        // for comparison.
        assertTrue(start("stop"));
        var written = FileConfiguration.load(config().toFile());
        String serverId = written.getString("server-id", "");
        assertEquals("my-server", written.getString("server-name", ""));
        // Only ingest-url is appended here, so the server-id written above must survive the second
        // start unchanged.
        configure();
        assertTrue(start("stop"));
        assertEquals(serverId, FileConfiguration.load(config().toFile()).getString("server-id", ""));
        var events = outbox();
        // Only the last two events are checked, since the first start also queued its own events
        // to the same outbox.
        events = events.subList(events.size() - 2, events.size());
        assertEquals(List.of("server.started", "server.stopped"), types(events));
        // UUID.fromString fails unless the stored id is a UUID, so this also checks its form; the
        // expected JSON fixes both the keys in data and their order.
        assertEquals("{\"server_id\":\"" + UUID.fromString(serverId) + "\",\"server_name\":\"my-server\","
                + "\"game_version\":\"1.21.4\",\"plugin_version\":\"1.0.0\",\"bukkit_version\":\"1.21.4-R0.1-SNAPSHOT\","
                + "\"server_implementation\":\"stand-in console server (MC: 1.21.4)\"}",
                events.get(0).get("data").toString());
    }

    @Test
    void badSettingsDisableThePluginWithNothingQueued() throws Exception {
        // A server name of only spaces must keep the plug-in from enabling.
        configure("server-name: '  '");
        assertFalse(start());
        // Appending overrides the blank name with a valid one, so this start fails on the
        // statistics settings alone.
        configure("server-name: alpha", "statistics:", "  chunk-json-bytes: 991809", "  operations-per-tick: 200");
        assertFalse(start());
        // No outbox file after either start shows the settings are checked before the outbox
        // database is created.
        assertFalse(Files.exists(config().resolveSibling("event-outbox.sqlite3")));
    }

    @Test
    void playerJoinChatPrivateMessagesAndQuitReachTheOutbox() throws Exception {
        configure();
        // Chat lines that begin with a private-message command become private_message events; the
        // last one has no body and produces no event at all.
        assertTrue(start("join Steve", "chat Steve hello there", "chat Steve /msg Alex hi Alex", "chat Steve /r later",
                "chat Steve /msg Steve"));
        // Cancels every chat typed after this; the expected list holds no event for the next
        // message, so cancelled chat is not recorded.
        server.registerEvents(new ChatCensor(), null);
        server.command("chat Steve secret");
        server.command("quit Steve");
        server.command("stop");
        var events = outbox();
        assertEquals(List.of("server.started", "player.joined", "chat", "private_message", "private_message",
                "player.quit", "server.stopped"), types(events));
        // Index 3 is the /msg line with its recipient; index 4 is the /r line, marked as a reply.
        assertEquals(List.of("\"Steve\"", "\"hello there\"", "true", "\"hi Alex\"", "\"Alex\"", "\"later\"", "true"),
                List.of(field(events, 1, "player_name"), field(events, 2, "message"), field(events, 2, "asynchronous"),
                        field(events, 3, "message"), field(events, 3, "recipient"), field(events, 4, "message"),
                        field(events, 4, "reply")));
    }

    @Test
    void snapshotsAfterTheIntervalCarryLocationAndStatistics() throws Exception {
        // A one-second snapshot interval lets the 25 ticks below bring on a round of snapshots.
        configure("snapshot-interval-seconds: 1");
        assertTrue(start("join Steve", "move Steve 10 70 -3", "stat Steve JUMP 7", "stat Steve KILL_ENTITY ZOMBIE 2"));
        for (int tick = 0; tick < 25; tick++) {
            server.tick();
        }
        server.command("stop");
        var events = outbox();
        // One location event, then four statistics events, one per category, between join and
        // stop.
        assertEquals(List.of("server.started", "player.joined", "player.location", "player.statistics",
                "player.statistics", "player.statistics", "player.statistics", "server.stopped"), types(events));
        // Coordinates come back as doubles, the biome as its namespaced key, and statistic names
        // as the statistic's key, followed by a slash and the entity's key for typed ones.
        assertEquals(List.of("10.0", "70.0", "-3.0", "\"minecraft:plains\"", "\"untyped\"", "7", "\"entity\"", "2"),
                List.of(field(events, 2, "x"), field(events, 2, "y"), field(events, 2, "z"), field(events, 2, "biome"),
                        field(events, 3, "category"),
                        events.get(3).getAsJsonObject("data").getAsJsonObject("statistics").get("minecraft:jump").toString(),
                        field(events, 6, "category"), events.get(6).getAsJsonObject("data").getAsJsonObject("statistics")
                                .get("minecraft:kill_entity/minecraft:zombie").toString()));
    }

    @Test
    void refusedEventsStayInTheOutboxAndArriveOnceTheServiceAccepts() throws Exception {
        // A one-second send interval makes retries happen while the test waits.
        configure("send-interval-seconds: 1");
        assertTrue(start("join Steve"));
        // The first attempt is refused with 503, and server.started must still head the outbox.
        await(() -> requests.get() > 0);
        assertEquals("server.started", types(outbox()).get(0));
        // Once the service accepts, the same events go out in order and leave the outbox.
        status = 202;
        await(() -> outbox().isEmpty());
        assertEquals(List.of("server.started", "player.joined"), types(delivered));
        assertEquals("\"1.0\"", delivered.get(1).get("specversion").toString());
        server.command("stop");
        // After stop, server.stopped is queued but still pending, so it was not delivered during
        // shutdown.
        assertEquals(List.of("server.stopped"), types(outbox()));
    }

    @Test
    void eventsLeftByAStoppedPluginGoOutAtTheNextStart() throws Exception {
        configure();
        // Every attempt in this first run is refused, leaving the join and stop events in the
        // outbox.
        assertTrue(start("join Steve", "stop"));
        status = 202;
        // A second start over the same folder reopens that outbox and sends its backlog.
        assertTrue(start());
        await(() -> types(delivered).contains("server.stopped"));
        // The backlog arrives first and in order; the second start's own events follow, hence the
        // sublist.
        assertEquals(List.of("server.started", "player.joined", "server.stopped"), types(delivered).subList(0, 3));
    }
}
