/*
 * Reads a Bukkit value's registry key, turning an IllegalArgumentException from getKey into null;
 * format returns the given fallback string in that case.
 */
package games.dmg.spigotevents.stats;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

final class BukkitRegistryKeys {
    private BukkitRegistryKeys() {}

    static NamespacedKey get(Keyed value) {
        try {
            return value.getKey();
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    static String format(Keyed value, String fallback) {
        var key = get(value);
        return key == null ? fallback : key.toString();
    }
}
