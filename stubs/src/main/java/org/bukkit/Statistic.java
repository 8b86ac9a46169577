// Stand-in for the game server's API, which no registry serves: only the members the plug-in calls.
package org.bukkit;

public enum Statistic implements Keyed {
    JUMP(Type.UNTYPED),
    DAMAGE_DEALT(Type.UNTYPED),
    MINE_BLOCK(Type.BLOCK),
    USE_ITEM(Type.ITEM),
    KILL_ENTITY(Type.ENTITY);

    private final Type type;

    Statistic(Type type) {
        this.type = type;
    }

    /** Tells what, if anything, getStatistic takes beside the statistic. */
    public Type getType() {
        return type;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(this);
    }

    public enum Type {
        UNTYPED,
        BLOCK,
        ITEM,
        ENTITY
    }
}
