// Stand-in for Forge's Dist, with the members the mod calls.
package net.minecraftforge.api.distmarker;

public enum Dist {
}
