/*
 * Reads the pending events of an outbox database as parsed JSON objects for tests to assert on.
 */
package games.dmg.spigotevents;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import games.dmg.spigotevents.outbox.SqliteOutbox;

import java.nio.file.Path;
import java.util.List;

public final class TestOutbox {
    private TestOutbox() {}

    /** Every pending event, oldest first. */
    public static List<JsonObject> events(Path database) throws Exception {
        try (var outbox = new SqliteOutbox(database)) {
            // Peeks without acknowledging, so the events stay pending; the byte cap is
            // Integer.MAX_VALUE.
            return outbox.peekBatch(10_000, Integer.MAX_VALUE).stream()
                    .map(event -> JsonParser.parseString(event.payload()).getAsJsonObject())
                    .toList();
        }
    }
}
