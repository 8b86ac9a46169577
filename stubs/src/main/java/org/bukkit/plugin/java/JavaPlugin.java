// Stand-in for the game server's API, which no registry serves: only the members the plug-in calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    /** Called by the host before onEnable. */
    public final void initialize(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(description.getName());
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    public final Server getServer() {
        return server;
    }

    public final PluginDescriptionFile getDescription() {
        return description;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final Logger getLogger() {
        return logger;
    }

    /** Read from config.yml in the data folder on first use. */
    public FileConfiguration getConfig() {
        // Unlike Bukkit, no defaults come from the bundled config.yml, so a missing key reads as 0
        // or the given default; a read error throws rather than being logged.
        if (config == null) {
            try {
                config = FileConfiguration.load(configFile());
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return config;
    }

    public void saveConfig() {
        try {
            // Throws on a write failure, where Bukkit logs it and returns.
            getConfig().save(configFile());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Copies the plug-in's bundled config.yml into the data folder unless one is there. */
    public void saveDefaultConfig() {
        if (configFile().exists()) {
            return;
        }
        try (var bundled = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(bundled, configFile().toPath());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private File configFile() {
        return new File(dataFolder, "config.yml");
    }
}
