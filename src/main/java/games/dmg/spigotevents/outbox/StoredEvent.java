/*
 * One outbox row as read back: queue sequence, event id, JSON payload and stored byte size.
 */
package games.dmg.spigotevents.outbox;

public record StoredEvent(long sequence, String eventId, String payload, int byteSize) {}
