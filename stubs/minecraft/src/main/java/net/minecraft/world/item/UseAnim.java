// Stand-in for Minecraft's UseAnim, with the members the mod calls.
package net.minecraft.world.item;

public enum UseAnim {
}
