// Stand-in for the game server's API, which no registry serves: only the members the plug-in calls.
package org.bukkit;

import java.util.Locale;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    /** The game's own key for an enum constant, such as minecraft:stone for STONE. */
    public static NamespacedKey minecraft(Enum<?> value) {
        return new NamespacedKey("minecraft", value.name().toLowerCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
