// Stand-in for the game server's API, which no registry serves: only the members the plug-in calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getBukkitVersion();

    String getVersion();

    Collection<? extends Player> getOnlinePlayers();

    /** The online player with this id, or null. */
    Player getPlayer(UUID id);

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();
}
