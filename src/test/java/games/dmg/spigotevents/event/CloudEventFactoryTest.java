/*
 * Checks the exact JSON text the factory makes, using a fixed server id, a fixed clock and a fixed
 * event id so the payload is the same on every run.
 */
package games.dmg.spigotevents.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class CloudEventFactoryTest {
    private static final UUID SERVER = UUID.fromString("00000000-0000-0000-0000-000000000001");
    private static final UUID EVENT = UUID.fromString("00000000-0000-0000-0000-000000000002");
    private static final UUID PLAYER = UUID.fromString("00000000-0000-0000-0000-000000000003");
    /**
     * The supplier returns EVENT on every call, so each created event gets that id.
     */
    private final CloudEventFactory factory = new CloudEventFactory(new ServerIdentity(SERVER, "alpha"), "1.21.4",
            Clock.fixed(Instant.parse("2026-01-02T03:04:05Z"), ZoneOffset.UTC), () -> EVENT);

    @Test
    void buildsTheEnvelopeWithPlayerAndData() {
        var event = factory.create("chat", new PlayerIdentity(PLAYER, "Steve"), Map.of("message", "hi"));
        assertEquals(EVENT.toString(), event.id());
        // Envelope keys come first in a fixed order; data starts with the server fields, then the
        // player fields, then the caller's entries.
        assertEquals("{\"specversion\":\"1.0\",\"id\":\"" + EVENT + "\",\"source\":\"urn:minecraft-server:" + SERVER
                + "\",\"type\":\"games.dmg.minecraft.chat\",\"time\":\"2026-01-02T03:04:05Z\","
                + "\"datacontenttype\":\"application/json\",\"serverid\":\"" + SERVER + "\",\"servername\":\"alpha\","
                + "\"gameversion\":\"1.21.4\",\"playerid\":\"" + PLAYER + "\",\"data\":{\"server_id\":\"" + SERVER
                + "\",\"server_name\":\"alpha\",\"game_version\":\"1.21.4\",\"player_id\":\"" + PLAYER
                + "\",\"player_name\":\"Steve\",\"message\":\"hi\"}}", event.payload());
    }

    @Test
    void leavesOutPlayerFieldsAndLetsCallerDataOverride() {
        // A caller entry with an existing key replaces the value but keeps its place, so
        // server_name stays second in data, now beta, while the envelope's servername is still
        // alpha; without a player there is no playerid and no player fields.
        var payload = factory.create("server.started", Map.of("server_name", "beta")).payload();
        assertEquals("{\"specversion\":\"1.0\",\"id\":\"" + EVENT + "\",\"source\":\"urn:minecraft-server:" + SERVER
                + "\",\"type\":\"games.dmg.minecraft.server.started\",\"time\":\"2026-01-02T03:04:05Z\","
                + "\"datacontenttype\":\"application/json\",\"serverid\":\"" + SERVER + "\",\"servername\":\"alpha\","
                + "\"gameversion\":\"1.21.4\",\"data\":{\"server_id\":\"" + SERVER
                + "\",\"server_name\":\"beta\",\"game_version\":\"1.21.4\"}}", payload);
    }
}
