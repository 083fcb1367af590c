// Stand-in for Minecraft's Minecraft, with the members the mod calls.
package net.minecraft.client;

public class Minecraft {
}
