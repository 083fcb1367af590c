// Stand-in for Minecraft's NarratableEntry: a widget the narrator can describe, with how urgently.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
    enum NarrationPriority { NONE, HOVERED, FOCUSED }

    NarrationPriority m_142684_();

    void m_142291_(NarrationElementOutput output);
}
