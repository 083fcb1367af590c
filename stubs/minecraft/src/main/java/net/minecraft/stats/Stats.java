// Stand-in for Minecraft's Stats, with the members the mod calls.
package net.minecraft.stats;

public class Stats {
}
