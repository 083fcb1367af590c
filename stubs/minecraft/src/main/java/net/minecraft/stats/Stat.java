// Stand-in for Minecraft's Stat, with the members the mod calls.
package net.minecraft.stats;

public class Stat<T> {
}
