// Stand-in for the game server's API, which no registry serves: only the members the plug-in calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
