// Stand-in for Minecraft's Button, with the members the mod calls.
package net.minecraft.client.gui.components;

public class Button {
}
