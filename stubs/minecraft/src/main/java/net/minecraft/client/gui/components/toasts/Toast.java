// Stand-in for Minecraft's Toast: a notice shown at the top right.
package net.minecraft.client.gui.components.toasts;

public interface Toast {
}
