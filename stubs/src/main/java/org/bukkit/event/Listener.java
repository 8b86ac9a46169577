// Stand-in for the game server's API, which no registry serves: only the members the plug-in calls.
package org.bukkit.event;

/** Marks a class whose @EventHandler methods the server calls. */
public interface Listener {
}
