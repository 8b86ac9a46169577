/*
 * Makes one delivery attempt. It peeks a batch bounded by event count and bytes, sends it, and
 * acknowledges through the last event's sequence only when the sender returns true. An empty or
 * rejected batch returns false and leaves the events pending, so the next attempt sends them
 * again. A sender exception propagates to the caller, and nothing is acknowledged.
 */
package games.dmg.spigotevents.delivery;

import games.dmg.spigotevents.outbox.SqliteOutbox;
import games.dmg.spigotevents.outbox.StoredEvent;

import java.util.List;
import java.util.Objects;

public final class OutboxDispatcher {
    private final SqliteOutbox outbox;
    private final BatchSender sender;
    private final int maxEvents;
    private final int maxBytes;

    public OutboxDispatcher(SqliteOutbox outbox, BatchSender sender, int maxEvents, int maxBytes) {
        this.outbox = Objects.requireNonNull(outbox, "outbox");
        this.sender = Objects.requireNonNull(sender, "sender");
        this.maxEvents = maxEvents;
        this.maxBytes = maxBytes;
    }

    public boolean dispatchOnce() throws Exception {
        List<StoredEvent> events = outbox.peekBatch(maxEvents, maxBytes);
        if (events.isEmpty()) {
            return false;
        }
        if (!sender.send(events)) {
            return false;
        }
        outbox.acknowledgeThrough(events.get(events.size() - 1).sequence());
        return true;
    }
}
