// Stand-in for Minecraft's Overlay: a full-window layer, such as the loading overlay, drawn over the screen.
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
