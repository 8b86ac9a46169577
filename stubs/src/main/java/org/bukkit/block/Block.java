// Stand-in for the game server's API, which no registry serves: only the members the plug-in calls.
package org.bukkit.block;

public final class Block {
    private final Biome biome;

    public Block(Biome biome) {
        this.biome = biome;
    }

    public Biome getBiome() {
        return biome;
    }
}
