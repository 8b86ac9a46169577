// Stand-in for the game server's API, which no registry serves: only the members the plug-in calls.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    /** Derived from the name, so a world keeps its id across starts. */
    public UUID getUID() {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }
}
