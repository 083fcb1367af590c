// Stand-in for Minecraft's Advancement, with the members the mod calls.
package net.minecraft.advancements;

public class Advancement {
}
