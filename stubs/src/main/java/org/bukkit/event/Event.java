// Stand-in for the game server's API, which no registry serves: only the members the plug-in calls.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    protected Event(boolean async) {
        this.async = async;
    }

    /** True when fired off the server's main thread. */
    public final boolean isAsynchronous() {
        return async;
    }
}
