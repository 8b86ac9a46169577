/*
 * Builds CloudEvents 1.0 JSON envelopes for game events and wraps each one in an OutboundEvent
 * whose id matches the envelope's id. Every envelope carries the server identity and game version
 * both as top-level attributes and inside its data object, plus player fields when a player is
 * given. Time and event ids come from an injected clock and id supplier, which default to UTC
 * system time and random UUIDs.
 */
package games.dmg.spigotevents.event;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.time.Clock;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

public final class CloudEventFactory {
    private static final Gson GSON = new Gson();
    /**
     * Prepended to the caller's event name, so "chat" becomes the type "games.dmg.minecraft.chat".
     */
    private static final String TYPE_PREFIX = "games.dmg.minecraft.";
    private final ServerIdentity server;
    private final String gameVersion;
    private final Clock clock;
    private final Supplier<UUID> eventIds;

    public CloudEventFactory(ServerIdentity server, String gameVersion) {
        this(server, gameVersion, Clock.systemUTC(), UUID::randomUUID);
    }

    /**
     * Package-private so code in this package can fix the clock and id source; every argument is
     * required, and a null throws NullPointerException naming it.
     */
    CloudEventFactory(ServerIdentity server, String gameVersion, Clock clock, Supplier<UUID> eventIds) {
        this.server = Objects.requireNonNull(server, "server");
        this.gameVersion = Objects.requireNonNull(gameVersion, "gameVersion");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.eventIds = Objects.requireNonNull(eventIds, "eventIds");
    }

    public OutboundEvent create(String eventName, PlayerIdentity player, Map<String, ?> eventData) {
        // One id per call serves as both the envelope id and the OutboundEvent id, so the two
        // never differ.
        UUID eventId = eventIds.get();
        JsonObject event = new JsonObject();
        event.addProperty("specversion", "1.0");
        event.addProperty("id", eventId.toString());
        event.addProperty("source", "urn:minecraft-server:" + server.id());
        event.addProperty("type", TYPE_PREFIX + eventName);
        event.addProperty("time", clock.instant().toString());
        event.addProperty("datacontenttype", "application/json");
        event.addProperty("serverid", server.id().toString());
        event.addProperty("servername", server.name());
        event.addProperty("gameversion", gameVersion);

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("server_id", server.id().toString());
        data.put("server_name", server.name());
        data.put("game_version", gameVersion);
        if (player != null) {
            event.addProperty("playerid", player.id().toString());
            data.put("player_id", player.id().toString());
            data.put("player_name", player.name());
        }
        if (eventData != null) {
            // Caller data goes in last, so a caller key such as "server_id" replaces the value set
            // above, while insertion order keeps the base fields first in the JSON.
            data.putAll(eventData);
        }
        event.add("data", GSON.toJsonTree(data));
        return new OutboundEvent(eventId.toString(), GSON.toJson(event));
    }

    public OutboundEvent create(String eventName, Map<String, ?> eventData) {
        return create(eventName, null, eventData);
    }
}
