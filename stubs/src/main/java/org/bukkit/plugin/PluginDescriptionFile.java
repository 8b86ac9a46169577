// Stand-in for the game server's API, which no registry serves: only the members the plug-in calls.
package org.bukkit.plugin;

/** The name and version of a plug-in, from its plugin.yml. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;

    public PluginDescriptionFile(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
