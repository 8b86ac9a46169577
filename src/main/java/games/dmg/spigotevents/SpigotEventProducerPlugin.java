/*
 * Sets up event production for a Bukkit server. It reads and validates the config, then builds the
 * SQLite outbox, the HTTP ingest client, the dispatcher and the pipeline. It registers the game
 * listener and starts player snapshots, and both publish through that one pipeline. A
 * server.started event is published last, once everything is wired. On disable, the snapshot
 * scheduler stops first, a server.stopped event is persisted with a bounded wait, and then the
 * pipeline is closed. Any startup exception is logged, the pipeline is released and the plugin is
 * disabled.
 */
package games.dmg.spigotevents;

import games.dmg.spigotevents.delivery.EventPipeline;
import games.dmg.spigotevents.delivery.IngestClient;
import games.dmg.spigotevents.delivery.OutboxDispatcher;
import games.dmg.spigotevents.event.CloudEventFactory;
import games.dmg.spigotevents.event.ServerIdentity;
import games.dmg.spigotevents.listener.GameEventListener;
import games.dmg.spigotevents.outbox.SqliteOutbox;
import games.dmg.spigotevents.stats.PlayerSnapshotCollector;
import games.dmg.spigotevents.stats.SnapshotScheduler;

import java.net.URI;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class SpigotEventProducerPlugin extends JavaPlugin {
    /**
     * Kept for onDisable. Each stays null until onEnable gets past its construction, and onDisable
     * checks for that.
     */
    private CloudEventFactory eventFactory;
    private EventPipeline pipeline;
    private SnapshotScheduler snapshotScheduler;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml into the data folder only when none exists, so the reads
        // below see the user's edits.
        saveDefaultConfig();

        try {
            PluginSettings settings = loadSettings();
            // Keeps the text before the first hyphen, so "x.y-R0.1-SNAPSHOT" gives "x.y". With no
            // hyphen the whole string is used.
            String gameVersion = Bukkit.getBukkitVersion().split("-", 2)[0];
            eventFactory = new CloudEventFactory(new ServerIdentity(settings.serverId(), settings.serverName()), gameVersion);

            // The outbox is a SQLite file inside the plugin's data folder.
            SqliteOutbox outbox = new SqliteOutbox(getDataFolder().toPath().resolve("event-outbox.sqlite3"));
            IngestClient ingestClient = new IngestClient(settings.ingestUrl(), settings.httpTimeout());
            // The ingest client serves as the dispatcher's BatchSender, and the configured batch
            // limits bound each request it sends.
            OutboxDispatcher dispatcher = new OutboxDispatcher(
                    outbox, ingestClient, settings.maxBatchEvents(), settings.maxBatchBytes()
            );
            // Pipeline errors go to the plugin logger as warnings instead of being thrown to
            // callers.
            pipeline = new EventPipeline(
                    outbox,
                    dispatcher,
                    settings.sendInterval(),
                    settings.dispatchThresholdEvents(),
                    settings.dispatchThresholdBytes(),
                    (message, error) -> getLogger().log(Level.WARNING, message, error)
            );

            // Registered before server.started is published. The listener receives the players who
            // are already online.
            getServer().getPluginManager().registerEvents(
                    new GameEventListener(eventFactory, pipeline, Bukkit.getOnlinePlayers()),
                    this
            );

            // Statistics are split at statistics.chunk-json-bytes, which loadSettings keeps at
            // least 8192 bytes below batch.max-bytes.
            PlayerSnapshotCollector collector = new PlayerSnapshotCollector(
                    eventFactory, pipeline, settings.statisticChunkBytes()
            );
            snapshotScheduler = new SnapshotScheduler(
                    this, collector, settings.snapshotIntervalSeconds(), settings.statisticOperationsPerTick()
            );
            snapshotScheduler.start();

            // LinkedHashMap keeps these keys in insertion order within the event data.
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("plugin_version", getDescription().getVersion());
            data.put("bukkit_version", Bukkit.getBukkitVersion());
            data.put("server_implementation", Bukkit.getVersion());
            // publish returns at once, and the event is written later on the pipeline's
            // persistence thread.
            pipeline.publish(eventFactory.create("server.started", data));

            getLogger().info("Producing events as server '" + settings.serverName() + "' (" + settings.serverId() + ")");
        } catch (Exception exception) {
            getLogger().log(Level.SEVERE, "Could not initialize SpigotEventProducer", exception);
            // closeResources sets pipeline to null. If onDisable runs afterwards, it then neither
            // publishes server.stopped nor closes the pipeline a second time.
            closeResources();
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // The scheduler is closed first so that no new snapshot events are produced during
        // shutdown.
        if (snapshotScheduler != null) {
            snapshotScheduler.close();
            snapshotScheduler = null;
        }

        if (pipeline != null && eventFactory != null) {
            try {
                // Blocks for up to 20 seconds until the event reaches the outbox. A timeout or
                // append failure is only logged, and shutdown continues to closeResources.
                pipeline.publishAndWait(eventFactory.create("server.stopped", Map.of()), Duration.ofSeconds(20));
            } catch (Exception exception) {
                getLogger().log(Level.WARNING, "Could not persist the server shutdown event", exception);
            }
        }

        closeResources();
    }

    private PluginSettings loadSettings() {
        String serverName = requireText("server-name");
        // A blank or missing server-id gets a random UUID, which is written back to config.yml so
        // later starts reuse it. A malformed value makes UUID.fromString throw, which aborts
        // startup.
        String configuredId = getConfig().getString("server-id", "").trim();
        UUID serverId;
        if (configuredId.isEmpty()) {
            serverId = UUID.randomUUID();
            getConfig().set("server-id", serverId.toString());
            saveConfig();
        } else {
            serverId = UUID.fromString(configuredId);
        }

        if (serverName.length() > 128) {
            throw new IllegalArgumentException("server-name must be 128 characters or fewer");
        }
        int maxBatchBytes = positiveInt("batch.max-bytes");
        int statisticChunkBytes = positiveInt("statistics.chunk-json-bytes");
        // For example, batch.max-bytes 65536 allows a chunk size of up to 57344. If
        // batch.max-bytes is 8192 or less, no positive chunk size passes.
        if (statisticChunkBytes > maxBatchBytes - 8_192) {
            throw new IllegalArgumentException(
                    "statistics.chunk-json-bytes must leave at least 8192 bytes of batch headroom"
            );
        }

        // Arguments must follow the record's component order. ingest-url is checked for blank
        // before URI.create, which throws on malformed syntax.
        return new PluginSettings(
                serverName,
                serverId,
                URI.create(requireText("ingest-url")),
                Duration.ofSeconds(positiveLong("send-interval-seconds")),
                positiveLong("snapshot-interval-seconds"),
                Duration.ofSeconds(positiveLong("http-timeout-seconds")),
                positiveInt("batch.max-events"),
                maxBatchBytes,
                positiveLong("dispatch-threshold.events"),
                positiveLong("dispatch-threshold.bytes"),
                statisticChunkBytes,
                positiveInt("statistics.operations-per-tick")
        );
    }

    private String requireText(String path) {
        String value = getConfig().getString(path, "").trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException(path + " must not be blank");
        }
        return value;
    }

    /**
     * Any value below 1, such as 0 or a negative number, is rejected. positiveLong applies the
     * same rule to long values.
     */
    private int positiveInt(String path) {
        int value = getConfig().getInt(path);
        if (value < 1) {
            throw new IllegalArgumentException(path + " must be positive");
        }
        return value;
    }

    private long positiveLong(String path) {
        long value = getConfig().getLong(path);
        if (value < 1) {
            throw new IllegalArgumentException(path + " must be positive");
        }
        return value;
    }

    /**
     * Only the pipeline is released here, and closing it also closes the outbox. The snapshot
     * scheduler is stopped separately in onDisable.
     */
    private void closeResources() {
        if (pipeline != null) {
            try {
                pipeline.close();
            } catch (Exception exception) {
                getLogger().log(Level.WARNING, "Could not close the event outbox", exception);
            }
            pipeline = null;
        }
    }

    /**
     * Holds the validated config values that onEnable passes to the components it builds.
     */
    private record PluginSettings(
            String serverName,
            UUID serverId,
            URI ingestUrl,
            Duration sendInterval,
            long snapshotIntervalSeconds,
            Duration httpTimeout,
            int maxBatchEvents,
            int maxBatchBytes,
            long dispatchThresholdEvents,
            long dispatchThresholdBytes,
            int statisticChunkBytes,
            int statisticOperationsPerTick
    ) {
    }
}
