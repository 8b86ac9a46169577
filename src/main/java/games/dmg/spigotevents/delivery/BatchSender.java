/*
 * Delivers one batch; only a true result lets the dispatcher acknowledge it.
 */
package games.dmg.spigotevents.delivery;

import games.dmg.spigotevents.outbox.StoredEvent;

import java.util.List;

@FunctionalInterface
public interface BatchSender {
    boolean send(List<StoredEvent> events) throws Exception;
}
