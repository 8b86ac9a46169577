/*
 * Turns Bukkit join, quit, chat and private-message commands into outbound events and hands them
 * to the delivery pipeline. A map keyed by Player object identity caches each player's UUID and
 * name from construction or join until quit, so a player's events reuse one identity. All handlers
 * run at MONITOR priority; cancelled chat is skipped, while private-message commands are published
 * with their cancelled flag.
 */
package games.dmg.spigotevents.listener;

import games.dmg.spigotevents.chat.PrivateMessageParser;
import games.dmg.spigotevents.delivery.EventPipeline;
import games.dmg.spigotevents.event.CloudEventFactory;
import games.dmg.spigotevents.event.PlayerIdentity;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class GameEventListener implements Listener {
    private final CloudEventFactory eventFactory;
    private final EventPipeline pipeline;
    /**
     * Synchronized because the chat handler can run off the main thread while join and quit change
     * the map; IdentityHashMap compares Player objects by reference rather than by equals.
     */
    private final Map<Player, PlayerIdentity> playerIdentities =
            Collections.synchronizedMap(new IdentityHashMap<>());

    public GameEventListener(
            CloudEventFactory eventFactory,
            EventPipeline pipeline,
            Collection<? extends Player> onlinePlayers) {
        this.eventFactory = eventFactory;
        this.pipeline = pipeline;
        // Seeds the cache with players already online when the listener is created, so their later
        // events find an identity.
        for (var player : onlinePlayers) {
            playerIdentities.put(player, new PlayerIdentity(player.getUniqueId(), player.getName()));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        var player = event.getPlayer();
        playerIdentities.put(player, new PlayerIdentity(player.getUniqueId(), player.getName()));
        publishPlayer("player.joined", player, Map.of());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        var player = event.getPlayer();
        // Publishing before removal lets the quit event still use the cached identity.
        publishPlayer("player.quit", player, Map.of());
        playerIdentities.remove(player);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        publishPlayer("chat", event.getPlayer(), Map.of(
                "message", event.getMessage(),
                "asynchronous", event.isAsynchronous()));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // Only commands the parser recognizes as private messages produce an event; any other
        // command is ignored.
        PrivateMessageParser.parse(event.getMessage())
                .ifPresent(message -> {
                    var data = new LinkedHashMap<String, Object>();
                    data.put("message", message.message());
                    data.put("command", message.command());
                    // An empty recipient marks a reply, and then no recipient key is written at
                    // all.
                    data.put("reply", message.recipient().isEmpty());
                    if (!message.recipient().isEmpty()) {
                        data.put("recipient", message.recipient());
                    }
                    // Recorded rather than filtered, since this handler does not set
                    // ignoreCancelled.
                    data.put("cancelled", event.isCancelled());
                    publishPlayer("private_message", event.getPlayer(), data);
                });
    }

    private void publishPlayer(String type, Player player, Map<String, ?> data) {
        var identity = playerIdentities.get(player);
        // Fallback for a player not cached at join. The new identity is cached for later events
        // while the player is online; after quit nothing would remove it.
        if (identity == null) {
            identity = new PlayerIdentity(player.getUniqueId(), player.getName());
            if (player.isOnline()) {
                playerIdentities.put(player, identity);
            }
        }
        // identity is either the cached value or a fresh one, never null, so the event always
        // carries player fields.
        pipeline.publish(eventFactory.create(type, identity, data));
    }
}
