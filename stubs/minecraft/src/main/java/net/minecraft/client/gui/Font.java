// Stand-in for Minecraft's Font, with the members the mod calls.
package net.minecraft.client.gui;

public class Font {
}
