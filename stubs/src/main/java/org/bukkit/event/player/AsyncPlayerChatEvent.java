// Stand-in for the game server's API, which no registry serves: only the members the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {
    private final String message;

    public AsyncPlayerChatEvent(boolean async, Player player, String message) {
        super(async, player);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
