// Stand-in for Minecraft's WorldOptions: a new world's seed and whether it gets structures and a bonus chest.
package net.minecraft.world.level.levelgen;

public final class WorldOptions {
    private final long seed;
    private final boolean generateStructures;
    private final boolean generateBonusChest;

    public WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
        this.seed = seed;
        this.generateStructures = generateStructures;
        this.generateBonusChest = generateBonusChest;
    }

    public long m_247394_() { return seed; }
    public boolean m_247749_() { return generateStructures; }
    public boolean m_247070_() { return generateBonusChest; }
}
