// Stand-in for the game server's API, which no registry serves: only the members the plug-in calls.
package org.bukkit.event;

/** Handlers run in this order, MONITOR last. */
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
