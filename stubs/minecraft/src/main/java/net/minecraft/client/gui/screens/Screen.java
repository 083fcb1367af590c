// Stand-in for Minecraft's Screen, with the members the mod calls.
package net.minecraft.client.gui.screens;

public class Screen {
}
