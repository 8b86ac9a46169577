// Stand-in for the game server's API, which no registry serves: only the members the plug-in calls.
package org.bukkit;

public enum Material implements Keyed {
    STONE(true, true),
    OAK_LOG(true, true),
    WATER(true, false),
    DIAMOND(false, true),
    LEGACY_STONE(true, true);

    private final boolean block;
    private final boolean item;

    Material(boolean block, boolean item) {
        this.block = block;
        this.item = item;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isItem() {
        return item;
    }

    /** Legacy materials have no key. */
    @Override
    public NamespacedKey getKey() {
        if (name().startsWith("LEGACY_")) {
            throw new IllegalArgumentException("Cannot get the key of legacy material " + this);
        }
        return NamespacedKey.minecraft(this);
    }
}
