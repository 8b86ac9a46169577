// Stand-in for the game server's API, which no registry serves: only the members the plug-in calls.
package org.bukkit.entity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Statistic;

public final class Player {
    private final UUID id;
    private final String name;
    private final Map<String, Integer> statistics = new ConcurrentHashMap<>();
    private volatile Location location;
    private volatile boolean online = true;

    public Player(UUID id, String name, Location location) {
        this.id = id;
        this.name = name;
        this.location = location;
    }

    public UUID getUniqueId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * Returns the one stored Location on every call, while Bukkit's getLocation returns a new
     * Location each time.
     */
    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Always SURVIVAL in this stub, whereas Bukkit returns the player's current game mode.
     */
    public GameMode getGameMode() {
        return GameMode.SURVIVAL;
    }

    public int getStatistic(Statistic statistic) {
        return statistics.getOrDefault(slot(statistic, null), 0);
    }

    public int getStatistic(Statistic statistic, Material material) {
        return statistics.getOrDefault(slot(statistic, material), 0);
    }

    public int getStatistic(Statistic statistic, EntityType entityType) {
        return statistics.getOrDefault(slot(statistic, entityType), 0);
    }

    /** subtype is null, a Material or an EntityType, as the statistic's type takes. */
    public void setStatistic(Statistic statistic, Enum<?> subtype, int value) {
        statistics.put(slot(statistic, subtype), value);
    }

    private static String slot(Statistic statistic, Enum<?> subtype) {
        boolean fits = switch (statistic.getType()) {
            case UNTYPED -> subtype == null;
            case BLOCK -> subtype instanceof Material material && material.isBlock();
            case ITEM -> subtype instanceof Material material && material.isItem();
            case ENTITY -> subtype instanceof EntityType;
        };
        if (!fits) {
            throw new IllegalArgumentException(statistic + " does not take " + subtype);
        }
        return statistic + "/" + subtype;
    }
}
