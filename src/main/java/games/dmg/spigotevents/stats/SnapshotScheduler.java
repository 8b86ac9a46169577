/*
 * Drives periodic player snapshots from Bukkit scheduler tasks on the main thread. One timer
 * publishes each online player's location every interval and queues the player for a statistics
 * capture; a second runs every tick and advances one capture at a time by a fixed operation
 * budget. The queue, the queued-id set and the active capture are shared by these tasks and close
 * without locking.
 */
package games.dmg.spigotevents.stats;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class SnapshotScheduler implements AutoCloseable {
    private final Plugin plugin;
    private final PlayerSnapshotCollector collector;
    private final long intervalTicks;
    private final int statisticOperationsPerTick;
    private final Queue<UUID> statisticQueue = new ArrayDeque<>();
    private final Set<UUID> queuedPlayers = new HashSet<>();
    private PlayerSnapshotCollector.StatisticsCapture activeCapture;
    private BukkitTask snapshotTask;
    private BukkitTask statisticWorkerTask;

    public SnapshotScheduler(
            Plugin plugin,
            PlayerSnapshotCollector collector,
            long intervalSeconds,
            int statisticOperationsPerTick) {
        this.plugin = plugin;
        this.collector = collector;
        // Bukkit runs 20 ticks per second, so 30 seconds gives 600 ticks; multiplyExact throws
        // ArithmeticException on overflow instead of wrapping.
        this.intervalTicks = Math.multiplyExact(intervalSeconds, 20L);
        this.statisticOperationsPerTick = statisticOperationsPerTick;
    }

    public void start() {
        // The first snapshot runs one interval after start, not at once, and the worker below
        // starts after one tick.
        snapshotTask = Bukkit.getScheduler().runTaskTimer(
                plugin,
                this::beginSnapshot,
                intervalTicks,
                intervalTicks);
        statisticWorkerTask =
                Bukkit.getScheduler().runTaskTimer(plugin, this::continueStatistics, 1L, 1L);
    }

    private void beginSnapshot() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            collector.captureLocation(player);
            // A player already queued or still being captured is not queued again, since
            // queuedPlayers keeps the id until that capture ends.
            if (queuedPlayers.add(player.getUniqueId())) {
                statisticQueue.add(player.getUniqueId());
            }
        }
    }

    private void continueStatistics() {
        if (activeCapture == null) {
            var nextPlayer = statisticQueue.poll();
            if (nextPlayer == null) {
                return;
            }
            var player = Bukkit.getPlayer(nextPlayer);
            // A player who left before their turn is dropped, and this tick ends without starting
            // anyone else.
            if (player == null || !player.isOnline()) {
                queuedPlayers.remove(nextPlayer);
                return;
            }
            activeCapture = collector.beginStatistics(player);
        }

        var playerId = activeCapture.playerId();
        var player = Bukkit.getPlayer(playerId);
        // Leaving mid-capture discards it; nothing is published, because results go out only when
        // process completes.
        if (player == null || !player.isOnline()) {
            queuedPlayers.remove(playerId);
            activeCapture = null;
            return;
        }
        if (activeCapture.process(player, statisticOperationsPerTick)) {
            queuedPlayers.remove(playerId);
            activeCapture = null;
        }
    }

    @Override
    public void close() {
        if (snapshotTask != null) {
            snapshotTask.cancel();
        }
        if (statisticWorkerTask != null) {
            statisticWorkerTask.cancel();
        }
        activeCapture = null;
        statisticQueue.clear();
        queuedPlayers.clear();
    }
}
