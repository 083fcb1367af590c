// Stand-in for Minecraft's TitleScreen, with the members the mod calls.
package net.minecraft.client.gui.screens;

public class TitleScreen extends Screen {
}
