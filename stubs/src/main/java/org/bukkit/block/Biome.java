// Stand-in for the game server's API, which no registry serves: only the members the plug-in calls.
package org.bukkit.block;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Biome implements Keyed {
    PLAINS,
    FOREST,
    CUSTOM;

    /** A custom biome has no key of the game's. */
    @Override
    public NamespacedKey getKey() {
        if (this == CUSTOM) {
            throw new IllegalArgumentException("Custom biomes have no key");
        }
        return NamespacedKey.minecraft(this);
    }
}
