// Stand-in for Minecraft's NarrationElementOutput: collects what the narrator says about a widget.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(String part, Component text);
}
