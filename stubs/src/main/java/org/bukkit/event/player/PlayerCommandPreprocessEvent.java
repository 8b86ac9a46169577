// Stand-in for the game server's API, which no registry serves: only the members the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A command line as the player typed it, leading slash included. */
public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {
    private final String message;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(false, player);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
