// Stand-in for Minecraft's EditBox: a one-line text field with its value and a listener told of changes.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox implements net.minecraft.client.gui.components.events.GuiEventListener {
    private final Component message;
    private String value = "";
    private Consumer<String> responder;
    private boolean focused;

    public EditBox(Font font, int x, int y, int width, int height, Component message) { this.message = message; }

    public Component m_6035_() { return message; }

    public String m_94155_() { return value; }

    public void m_94144_(String text) {
        value = text == null ? "" : text;
        if (responder != null) responder.accept(value);
    }

    public void m_94151_(Consumer<String> listener) { responder = listener; }

    public void m_93692_(boolean value) { focused = value; }

    public boolean m_93696_() { return focused; }

    /** Types a character at the end while focused. */
    public boolean m_5534_(char character, int modifiers) {
        if (!focused) return false;
        m_94144_(value + character);
        return true;
    }
}
