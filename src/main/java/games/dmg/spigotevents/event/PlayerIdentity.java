package games.dmg.spigotevents.event;

import java.util.UUID;

/**
 * A player's id and name as taken when an event is made.
 */
public record PlayerIdentity(UUID id, String name) {}
