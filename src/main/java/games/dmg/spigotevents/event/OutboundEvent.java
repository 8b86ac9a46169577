/*
 * Immutable pairing of an event id with its serialized JSON payload, both required non-null;
 * byteSize is the payload's UTF-8 length plus one, so "{}" gives 3.
 */
package games.dmg.spigotevents.event;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

public record OutboundEvent(String id, String payload) {
    public OutboundEvent {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(payload, "payload");
    }

    public int byteSize() {
        return payload.getBytes(StandardCharsets.UTF_8).length + 1;
    }
}
