// Stand-in for the game server's API, which no registry serves: only the members the plug-in calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    /** Calls onDisable once and drops the plug-in's listeners and tasks. */
    void disablePlugin(Plugin plugin);
}
