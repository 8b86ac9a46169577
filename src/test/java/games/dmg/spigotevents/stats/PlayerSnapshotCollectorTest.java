/*
 * Drives PlayerSnapshotCollector over a player with a few statistics set and checks the statistics
 * events it publishes. The pipeline's sender refuses every batch and its interval and thresholds
 * are out of reach, so every published event stays in the outbox for TestOutbox to read after the
 * pipeline is closed. Each process call does a bounded slice of lookups and tells whether the
 * capture has finished.
 */
package games.dmg.spigotevents.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import games.dmg.spigotevents.TestOutbox;
import games.dmg.spigotevents.delivery.EventPipeline;
import games.dmg.spigotevents.delivery.OutboxDispatcher;
import games.dmg.spigotevents.event.CloudEventFactory;
import games.dmg.spigotevents.event.ServerIdentity;
import games.dmg.spigotevents.outbox.SqliteOutbox;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerSnapshotCollectorTest {
    @TempDir
    Path dir;

    @Test
    void readsInBudgetedSlicesAndPublishesFourCategoriesOnce() throws Exception {
        Path database = dir.resolve("outbox.sqlite3");
        var outbox = new SqliteOutbox(database);
        var player = new Player(UUID.randomUUID(), "Steve", new Location(new World("world"), 1, 2, 3, 0, 0));
        player.setStatistic(Statistic.JUMP, null, 7);
        player.setStatistic(Statistic.MINE_BLOCK, Material.STONE, 3);
        player.setStatistic(Statistic.KILL_ENTITY, EntityType.ZOMBIE, 2);
        var answers = new ArrayList<Boolean>();
        // A refusing sender, a one-hour interval and Long.MAX_VALUE thresholds keep every event
        // queued.
        try (var pipeline = new EventPipeline(outbox, new OutboxDispatcher(outbox, events -> false, 10, 100_000),
                Duration.ofHours(1), Long.MAX_VALUE, Long.MAX_VALUE, (m, e) -> { })) {
            var factory = new CloudEventFactory(new ServerIdentity(UUID.randomUUID(), "alpha"), "1.21.4");
            // 90 bytes hold two of the three block or item statistics.
            var capture = new PlayerSnapshotCollector(factory, pipeline, 90).beginStatistics(player);
            // 15 lookups: 2 untyped, 5 materials twice, 3 entity types.
            for (int call = 0; call < 5; call++) {
                // Each call may do 4 lookups, so the 15 lookups finish on the fourth call (4, 8,
                // 12, 15); the fifth finds nothing left and still answers true.
                answers.add(capture.process(player, 4));
            }
        }
        assertEquals(List.of(false, false, false, true, true), answers);
        var parts = new ArrayList<String>();
        for (var event : TestOutbox.events(database)) {
            var data = event.getAsJsonObject("data");
            parts.add(data.get("category").getAsString() + " " + data.get("part") + "/" + data.get("parts") + " "
                    + data.get("statistics"));
        }
        // Categories come out as untyped, block, item, entity, with each part counted; unset
        // statistics show as 0, LEGACY_STONE, whose key lookup throws, is left out, and the first
        // block part is 85 bytes, so water starts a second part.
        assertEquals(List.of(
                "untyped 1/1 {\"minecraft:jump\":7,\"minecraft:damage_dealt\":0}",
                "block 1/2 {\"minecraft:mine_block/minecraft:stone\":3,\"minecraft:mine_block/minecraft:oak_log\":0}",
                "block 2/2 {\"minecraft:mine_block/minecraft:water\":0}",
                "item 1/2 {\"minecraft:use_item/minecraft:stone\":0,\"minecraft:use_item/minecraft:oak_log\":0}",
                "item 2/2 {\"minecraft:use_item/minecraft:diamond\":0}",
                "entity 1/1 {\"minecraft:kill_entity/minecraft:zombie\":2,\"minecraft:kill_entity/minecraft:creeper\":0}"),
                parts);
    }
}
