/*
 * Holds a server's UUID and display name, rejecting a null id with NullPointerException and a
 * null, empty or whitespace-only name with IllegalArgumentException.
 */
package games.dmg.spigotevents.event;

import java.util.Objects;
import java.util.UUID;

public record ServerIdentity(UUID id, String name) {
    public ServerIdentity {
        Objects.requireNonNull(id, "id");
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Server name must not be blank");
        }
    }
}
