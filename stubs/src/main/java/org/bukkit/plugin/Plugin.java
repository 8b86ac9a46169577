// Stand-in for the game server's API, which no registry serves: only the members the plug-in calls.
package org.bukkit.plugin;

public interface Plugin {
    void onEnable();

    void onDisable();
}
