/*
 * Tests delivery in three layers: OutboxDispatcher moving one batch from a SQLite outbox to a
 * sender, EventPipeline deciding when to dispatch, and IngestClient posting a batch over HTTP to a
 * local server that records what it receives.
 */
package games.dmg.spigotevents.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import games.dmg.spigotevents.event.OutboundEvent;
import games.dmg.spigotevents.outbox.SqliteOutbox;
import games.dmg.spigotevents.outbox.StoredEvent;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeliveryTest {
    @TempDir
    Path dir;

    @Test
    void dispatcherAcknowledgesOnlyAcceptedBatches() throws Exception {
        try (var outbox = new SqliteOutbox(dir.resolve("outbox.sqlite3"))) {
            // An empty outbox gives false.
            assertFalse(new OutboxDispatcher(outbox, events -> true, 10, 1000).dispatchOnce());
            outbox.append(new OutboundEvent("a", "{}"));
            outbox.append(new OutboundEvent("b", "{}"));
            // A refused batch gives false and an exception from the sender propagates out of
            // dispatchOnce; in both cases nothing is acknowledged, as the count of 2 shows.
            assertFalse(new OutboxDispatcher(outbox, events -> false, 10, 1000).dispatchOnce());
            assertThrows(IOException.class, () -> new OutboxDispatcher(outbox, events -> {
                throw new IOException("down");
            }, 10, 1000).dispatchOnce());
            assertEquals(2, outbox.pendingCount());

            var sent = new CopyOnWriteArrayList<String>();
            // With the third argument at 1 only the first event is handed over; add returns true,
            // so the batch counts as accepted and only that event is acknowledged.
            assertTrue(new OutboxDispatcher(outbox, events -> sent.add(events.get(0).eventId()), 1, 1000).dispatchOnce());
            assertEquals(List.of("a"), sent);
            assertEquals(1, outbox.pendingCount());
        }
    }

    @Test
    void pipelineDeliversBeforeTheIntervalOnceTheThresholdIsReached() throws Exception {
        var outbox = new SqliteOutbox(dir.resolve("outbox.sqlite3"));
        var sent = new CopyOnWriteArrayList<String>();
        var dispatcher = new OutboxDispatcher(outbox, events -> {
            events.forEach(event -> sent.add(event.eventId()));
            return true;
        }, 10, 1000);
        // The one-hour interval cannot elapse within the test's ten seconds, so sending can only
        // come from the threshold of 2 events.
        try (var pipeline = new EventPipeline(outbox, dispatcher, Duration.ofHours(1), 2, Long.MAX_VALUE, (m, e) -> { })) {
            // Lets the delivery run at start, of an empty outbox, pass first.
            Thread.sleep(200);
            pipeline.publish(new OutboundEvent("a", "{}"));
            pipeline.publish(new OutboundEvent("b", "{}"));
            long deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos();
            // Waits up to ten seconds for both events to be sent and acknowledged.
            while ((sent.size() < 2 || outbox.pendingCount() > 0) && System.nanoTime() < deadline) {
                Thread.sleep(20);
            }
            assertEquals(List.of("a", "b"), sent);
            assertEquals(0, outbox.pendingCount());
        }
    }

    @Test
    void ingestClientPostsOneJsonArrayAndReadsTheStatus() throws Exception {
        var bodies = new CopyOnWriteArrayList<String>();
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 202 : 503, -1);
            exchange.close();
        });
        server.start();
        try {
            // Sizes are the UTF-8 payload length plus one comma: 7 + 1, and 10 + 1 because é takes
            // two bytes.
            var events = List.of(new StoredEvent(1, "a", "{\"a\":1}", 8), new StoredEvent(2, "b", "{\"b\":\"é\"}", 11));
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The /ok path answers 202 and the client returns true; /down answers 503 and it
            // returns false.
            assertTrue(new IngestClient(URI.create(base + "/ok"), Duration.ofSeconds(5)).send(events));
            assertFalse(new IngestClient(URI.create(base + "/down"), Duration.ofSeconds(5)).send(events.subList(0, 1)));
            // Both requests carry the batch content type, and each body is the payloads joined by
            // commas inside one pair of brackets, with é intact.
            assertEquals(List.of("application/cloudevents-batch+json [{\"a\":1},{\"b\":\"é\"}]",
                    "application/cloudevents-batch+json [{\"a\":1}]"), bodies);
        } finally {
            server.stop(0);
        }
    }
}
