// Stand-in for the game server's API, which no registry serves: only the members the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum EntityType implements Keyed {
    ZOMBIE,
    CREEPER,
    UNKNOWN;

    /** UNKNOWN has no key. */
    @Override
    public NamespacedKey getKey() {
        if (this == UNKNOWN) {
            throw new IllegalArgumentException("UNKNOWN has no key");
        }
        return NamespacedKey.minecraft(this);
    }
}
