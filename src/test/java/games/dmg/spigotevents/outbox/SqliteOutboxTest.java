/*
 * Checks the outbox's ordering, duplicate handling, batch limits by count and by bytes,
 * acknowledgement, and what survives a reopen.
 */
package games.dmg.spigotevents.outbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import games.dmg.spigotevents.event.OutboundEvent;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqliteOutboxTest {
    @TempDir
    Path dir;

    /** An event whose byteSize is size. */
    private static OutboundEvent event(String id, int size) {
        // The payload has size - 1 characters; the extra byte is the comma each event adds to a
        // batch body.
        return new OutboundEvent(id, "x".repeat(size - 1));
    }

    private static List<String> ids(List<StoredEvent> events) {
        return events.stream().map(StoredEvent::eventId).toList();
    }

    @Test
    void keepsOrderCapsBatchesAndAcknowledgesAcrossReopen() throws Exception {
        Path database = dir.resolve("outbox.sqlite3");
        try (var outbox = new SqliteOutbox(database)) {
            outbox.append(event("a", 400));
            outbox.append(event("b", 400));
            outbox.append(event("c", 300));
            // A second append with id a is dropped: three pending events, 400 + 400 + 300 = 1100
            // bytes.
            outbox.append(event("a", 50));
            assertEquals(3, outbox.pendingCount());
            assertEquals(1100, outbox.pendingBytes());
            // d would fit in the bytes left, but the batch stops at c, the first event that does not fit.
            outbox.append(event("d", 10));
            // With a 1000-byte limit, a and b make 800 and adding c would make 1100, so the batch
            // ends at b.
            assertEquals(List.of("a", "b"), ids(outbox.peekBatch(10, 1000)));
            assertEquals(List.of("a"), ids(outbox.peekBatch(1, 1000)));
            // Acknowledges through b's sequence, removing a and b.
            outbox.acknowledgeThrough(outbox.peekBatch(2, 1000).get(1).sequence());
        }
        try (var outbox = new SqliteOutbox(database)) {
            assertEquals(List.of("c", "d"), ids(outbox.peekBatch(10, 1000)));
            // c and d remain: 300 + 10 = 310 bytes.
            assertEquals(310, outbox.pendingBytes());
        }
    }

    @Test
    void refusesAnOldestEventLargerThanTheBatch() throws Exception {
        try (var outbox = new SqliteOutbox(dir.resolve("outbox.sqlite3"))) {
            outbox.append(event("big", 400));
            // An oldest event of 400 bytes can never fit a 399-byte batch, so peekBatch throws
            // instead of returning an empty list, and the event stays pending.
            assertThrows(SQLException.class, () -> outbox.peekBatch(10, 399));
            assertEquals(1, outbox.pendingCount());
        }
    }
}
