// Stand-in for Minecraft's ChatComponent: the chat history, newest first.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.GuiMessage;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<GuiMessage> f_93760_ = new ArrayList<>();
    private int ticks;

    public void m_93785_(Component message) { f_93760_.add(0, new GuiMessage(ticks++, message)); }

    /** Rebuilds the shown lines from the history; the stand-in shows the history as it is. */
    public void m_93769_() {}
}
