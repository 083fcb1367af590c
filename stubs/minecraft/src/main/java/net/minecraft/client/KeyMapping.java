// Stand-in for Minecraft's KeyMapping: a named key binding that counts its presses and knows whether it is held.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraftforge.client.settings.IKeyConflictContext;

public class KeyMapping {
    private final InputConstants.Key key;
    private int clicks;
    private boolean down;

    public KeyMapping(String name, int key, String category) { this.key = InputConstants.Type.KEYSYM.m_84895_(key); }

    /** Forge: a binding active in the context, bound to a key of the type. */
    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int code, String category) { this.key = type.m_84895_(code); }

    public InputConstants.Key getKey() { return key; }

    /** Whether a key event with this key code is this binding. */
    public boolean m_90832_(int keyCode, int scanCode) { return key.m_84868_() == InputConstants.Type.KEYSYM && keyCode == key.m_84873_(); }

    /** Takes one pending press, if any. */
    public boolean m_90859_() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    /** Whether the key is held. */
    public boolean m_90857_() { return down; }

    /** Sets whether the key is held; pressing it counts a click. */
    public void m_7249_(boolean pressed) {
        if (pressed && !down) clicks++;
        down = pressed;
    }
}
