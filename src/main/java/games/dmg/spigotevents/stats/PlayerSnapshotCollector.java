/*
 * Captures two kinds of player snapshot and publishes them through the event pipeline. A location
 * snapshot is read and published in one call. A statistics snapshot is spread over many calls:
 * beginStatistics returns a capture holding a cursor over every statistic and, for typed ones,
 * every material or entity type, and each process call advances it by a bounded number of
 * operations. Once the cursor passes the last statistic, the capture publishes four category maps,
 * each as one or more chunked events sharing a snapshot id.
 */
package games.dmg.spigotevents.stats;

import games.dmg.spigotevents.delivery.EventPipeline;
import games.dmg.spigotevents.event.CloudEventFactory;
import games.dmg.spigotevents.event.PlayerIdentity;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Statistic;
import org.bukkit.block.Biome;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public final class PlayerSnapshotCollector {
    /**
     * The capture's indexes point into these arrays, so their order is the order of the scan.
     */
    private static final Statistic[] STATISTICS = Statistic.values();
    private static final Material[] MATERIALS = Material.values();
    private static final EntityType[] ENTITY_TYPES = EntityType.values();

    private final CloudEventFactory eventFactory;
    private final EventPipeline pipeline;
    /**
     * Byte limit passed to MapChunker for each category map; below 2 the chunker throws.
     */
    private final int statisticChunkBytes;

    public PlayerSnapshotCollector(
            CloudEventFactory eventFactory,
            EventPipeline pipeline,
            int statisticChunkBytes) {
        this.eventFactory = eventFactory;
        this.pipeline = pipeline;
        this.statisticChunkBytes = statisticChunkBytes;
    }

    public void captureLocation(Player player) {
        Location location = player.getLocation();
        var data = new LinkedHashMap<String, Object>();
        data.put("world_id", location.getWorld().getUID().toString());
        data.put("world_name", location.getWorld().getName());
        data.put("x", location.getX());
        data.put("y", location.getY());
        data.put("z", location.getZ());
        data.put("yaw", location.getYaw());
        data.put("pitch", location.getPitch());
        data.put("game_mode", player.getGameMode().name().toLowerCase());
        Biome biome = location.getBlock().getBiome();
        // Uses the biome's registry key when it has one, otherwise its toString form.
        data.put("biome", BukkitRegistryKeys.format(biome, biome.toString()));
        publish("player.location", identity(player), data);
    }

    /**
     * The capture records its start time and a random snapshot id now; nothing is read until
     * process is called.
     */
    public StatisticsCapture beginStatistics(Player player) {
        return new StatisticsCapture(identity(player));
    }

    /**
     * One completion time is shared by all four categories, published in the fixed order untyped,
     * block, item, entity.
     */
    private void finishStatistics(StatisticsCapture capture) {
        var completedAt = Instant.now().toString();
        publishStatisticCategory(capture, completedAt, "untyped", capture.untyped);
        publishStatisticCategory(capture, completedAt, "block", capture.blocks);
        publishStatisticCategory(capture, completedAt, "item", capture.items);
        publishStatisticCategory(capture, completedAt, "entity", capture.entities);
    }

    private void publishStatisticCategory(
            StatisticsCapture capture,
            String completedAt,
            String category,
            Map<String, Integer> statistics) {
        var chunks = MapChunker.chunk(statistics, statisticChunkBytes);
        // An empty category still publishes one event with empty statistics, so every snapshot
        // yields all four categories.
        if (chunks.isEmpty()) {
            chunks = List.of(Map.of());
        }
        for (int index = 0; index < chunks.size(); index++) {
            var data = new LinkedHashMap<String, Object>();
            data.put("snapshot_id", capture.snapshotId.toString());
            data.put("capture_started_at", capture.startedAt);
            data.put("capture_completed_at", completedAt);
            data.put("category", category);
            // Parts count from 1; a category split into three chunks gives parts 1, 2 and 3, each
            // with parts set to 3.
            data.put("part", index + 1);
            data.put("parts", chunks.size());
            data.put("statistics", chunks.get(index));
            publish("player.statistics", capture.player, data);
        }
    }

    private void publish(String type, PlayerIdentity player, Map<String, ?> data) {
        pipeline.publish(eventFactory.create(type, player, data));
    }

    private static PlayerIdentity identity(Player player) {
        return new PlayerIdentity(player.getUniqueId(), player.getName());
    }

    /**
     * Inner class so a finished capture publishes through the collector's factory and pipeline.
     * statisticIndex and subtypeIndex form the resume point between process calls, and complete
     * makes later calls return true without publishing again.
     */
    public final class StatisticsCapture {
        private final PlayerIdentity player;
        private final UUID snapshotId = UUID.randomUUID();
        private final String startedAt = Instant.now().toString();
        private final Map<String, Integer> untyped = new LinkedHashMap<>();
        private final Map<String, Integer> blocks = new LinkedHashMap<>();
        private final Map<String, Integer> items = new LinkedHashMap<>();
        private final Map<String, Integer> entities = new LinkedHashMap<>();
        private int statisticIndex;
        private int subtypeIndex;
        private boolean complete;

        private StatisticsCapture(PlayerIdentity player) {
            this.player = player;
        }

        public UUID playerId() {
            return player.id();
        }

        /**
         * Returns true once every statistic has been read and published; currentPlayer must have
         * the capture's UUID, or IllegalArgumentException is thrown.
         */
        public boolean process(Player currentPlayer, int operationBudget) {
            if (complete) {
                return true;
            }
            if (!currentPlayer.getUniqueId().equals(player.id())) {
                throw new IllegalArgumentException("Statistics player does not match this capture");
            }

            int operations = 0;
            // An untyped statistic costs one operation; a typed one gets the remaining budget and
            // may stop midway with subtypeIndex kept. With a budget of 100 and 250 materials, a
            // block statistic starting a call ends on the third call, which then spends its last
            // 50 operations on the next statistic.
            while (operations < operationBudget && statisticIndex < STATISTICS.length) {
                var statistic = STATISTICS[statisticIndex];
                switch (statistic.getType()) {
                    case UNTYPED -> {
                        readUntyped(currentPlayer, statistic, untyped);
                        operations++;
                        advanceStatistic();
                    }
                    case BLOCK -> operations += processMaterials(
                            currentPlayer,
                            statistic,
                            blocks,
                            true,
                            operationBudget - operations);
                    case ITEM -> operations += processMaterials(
                            currentPlayer,
                            statistic,
                            items,
                            false,
                            operationBudget - operations);
                    case ENTITY -> operations += processEntities(
                            currentPlayer,
                            statistic,
                            entities,
                            operationBudget - operations);
                    default -> {
                        // All statistic types are handled above.
                    }
                }
            }
            // Checked after the loop so the call that reads the last statistic also publishes the
            // results.
            if (statisticIndex >= STATISTICS.length) {
                complete = true;
                finishStatistics(this);
            }
            return complete;
        }

        private int processMaterials(
                Player currentPlayer,
                Statistic statistic,
                Map<String, Integer> target,
                boolean blocksOnly,
                int budget) {
            // Every material scanned counts as an operation, including skipped non-block, non-item
            // or keyless ones, so the budget bounds loop work rather than reads.
            int operations = 0;
            while (operations < budget && subtypeIndex < MATERIALS.length) {
                var material = MATERIALS[subtypeIndex++];
                operations++;
                // Block statistics take only materials that are blocks, item statistics only
                // materials that are items.
                if (blocksOnly && !material.isBlock()
                        || !blocksOnly && !material.isItem()) {
                    continue;
                }
                NamespacedKey materialKey = BukkitRegistryKeys.get(material);
                if (materialKey == null) {
                    continue;
                }
                try {
                    target.put(
                            statistic.getKey() + "/" + materialKey,
                            currentPlayer.getStatistic(statistic, material));
                } catch (IllegalArgumentException ignored) {
                    // This material cannot be paired with the current statistic.
                }
            }
            // Only a full pass over the materials moves to the next statistic; otherwise the next
            // call resumes here.
            if (subtypeIndex >= MATERIALS.length) {
                advanceStatistic();
            }
            return operations;
        }

        /**
         * Same cursor scheme as processMaterials, over entity types and without a block or item
         * filter.
         */
        private int processEntities(
                Player currentPlayer,
                Statistic statistic,
                Map<String, Integer> target,
                int budget) {
            int operations = 0;
            while (operations < budget && subtypeIndex < ENTITY_TYPES.length) {
                EntityType entityType = ENTITY_TYPES[subtypeIndex++];
                operations++;
                var entityTypeKey = BukkitRegistryKeys.get(entityType);
                if (entityTypeKey == null) {
                    continue;
                }
                try {
                    target.put(statistic.getKey() + "/" + entityTypeKey,
                            currentPlayer.getStatistic(statistic, entityType));
                } catch (IllegalArgumentException ignored) {
                    // This entity type cannot be paired with the current statistic.
                }
            }
            if (subtypeIndex >= ENTITY_TYPES.length) {
                advanceStatistic();
            }
            return operations;
        }

        /**
         * Resetting subtypeIndex makes each typed statistic's scan start at the first material or
         * entity type.
         */
        private void advanceStatistic() {
            statisticIndex++;
            subtypeIndex = 0;
        }
    }

    /**
     * Stores the value under the statistic's key string; static since it needs no capture state.
     */
    private static void readUntyped(
            Player player,
            Statistic statistic,
            Map<String, Integer> target) {
        try {
            target.put(statistic.getKey().toString(), player.getStatistic(statistic));
        } catch (IllegalArgumentException ignored) {
            // Skip statistics the server rejects.
        }
    }
}
