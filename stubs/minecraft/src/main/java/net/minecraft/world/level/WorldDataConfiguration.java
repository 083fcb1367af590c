// Stand-in for Minecraft's WorldDataConfiguration: the data packs and features a world is created with; the default enables everything loaded.
package net.minecraft.world.level;

public final class WorldDataConfiguration {
    public static final WorldDataConfiguration f_244649_ = new WorldDataConfiguration();

    private WorldDataConfiguration() {}
}
