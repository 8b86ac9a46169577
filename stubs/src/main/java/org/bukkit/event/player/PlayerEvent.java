// Stand-in for the game server's API, which no registry serves: only the members the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** Holds the cancelled flag too, for the subclasses that are Cancellable. */
public abstract class PlayerEvent extends Event {
    private final Player player;
    private boolean cancelled;

    protected PlayerEvent(boolean async, Player player) {
        super(async);
        this.player = player;
    }

    public final Player getPlayer() {
        return player;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
