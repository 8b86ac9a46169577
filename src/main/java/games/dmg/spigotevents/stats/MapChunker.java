/*
 * Splits a string-keyed map into ordered sub-maps whose Gson JSON each stays within a byte limit,
 * adding up per-entry sizes instead of serializing each chunk as a whole.
 */
package games.dmg.spigotevents.stats;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MapChunker {
    private static final Gson GSON = new Gson();

    private MapChunker() {}

    public static <T> List<Map<String, T>> chunk(Map<String, T> values, int maxJsonBytes) {
        if (maxJsonBytes < 2) {
            throw new IllegalArgumentException("Maximum JSON bytes must be at least 2");
        }
        var chunks = new ArrayList<Map<String, T>>();
        var current = new LinkedHashMap<String, T>();
        // 2 counts the braces; each entry costs its singleton JSON size minus those braces, plus 1
        // for a comma after the first. With a limit of 20 and entries like "a":1 of 5 bytes,
        // totals run 7, 13, 19, and a fourth would reach 25, so it starts a new chunk.
        int currentBytes = 2;
        for (var entry : values.entrySet()) {
            var singleton = new LinkedHashMap<String, T>();
            singleton.put(entry.getKey(), entry.getValue());
            int entryBytes = jsonBytes(singleton) - 2;
            int separatorBytes = current.isEmpty() ? 0 : 1;
            if (currentBytes + separatorBytes + entryBytes > maxJsonBytes) {
                if (current.isEmpty()) {
                    // An entry that cannot fit even in an empty chunk throws, since no split could
                    // hold it.
                    throw new IllegalArgumentException("One map entry exceeds the chunk byte limit");
                }
                chunks.add(immutableCopy(current));
                current = new LinkedHashMap<>();
                currentBytes = 2;
                separatorBytes = 0;
            }
            current.put(entry.getKey(), entry.getValue());
            currentBytes += separatorBytes + entryBytes;
        }
        if (!current.isEmpty()) {
            chunks.add(immutableCopy(current));
        }
        // An empty input map yields an empty list, not one empty chunk.
        return List.copyOf(chunks);
    }

    private static <T> Map<String, T> immutableCopy(Map<String, T> values) {
        return Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    private static int jsonBytes(Map<String, ?> values) {
        return GSON.toJson(values).getBytes(StandardCharsets.UTF_8).length;
    }
}
