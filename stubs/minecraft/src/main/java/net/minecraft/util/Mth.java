// Stand-in for Minecraft's Mth, with the members the mod calls.
package net.minecraft.util;

public class Mth {
}
