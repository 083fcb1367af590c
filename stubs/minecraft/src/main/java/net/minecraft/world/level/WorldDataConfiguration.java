// Stand-in for Minecraft's WorldDataConfiguration: the data packs and features a world starts with.
package net.minecraft.world.level;

public record WorldDataConfiguration(String packs) {
    public static final WorldDataConfiguration f_244649_ = new WorldDataConfiguration("vanilla");
}
