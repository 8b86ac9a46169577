/*
 * Checks how MapChunker splits an ordered map into maps whose JSON text fits a byte limit.
 */
package games.dmg.spigotevents.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MapChunkerTest {
    @Test
    void splitsAtTheByteLimitAndRefusesAnOversizedEntry() {
        var values = new LinkedHashMap<String, Integer>();
        values.put("a", 1);
        values.put("b", 2);
        values.put("c", 3);
        // {"a":1,"b":2} is 13 bytes.
        assertEquals(List.of(Map.of("a", 1, "b", 2), Map.of("c", 3)), MapChunker.chunk(values, 13));
        // At 12, {"a":1} is 7 bytes and adding b would make 13, so each entry stands alone.
        assertEquals(List.of(Map.of("a", 1), Map.of("b", 2), Map.of("c", 3)), MapChunker.chunk(values, 12));
        // An empty map gives no chunks.
        assertEquals(List.of(), MapChunker.chunk(Map.of(), 2));
        // A single entry of 7 bytes cannot fit a limit of 6, so chunk throws.
        assertThrows(IllegalArgumentException.class, () -> MapChunker.chunk(Map.of("a", 1), 6));
    }
}
