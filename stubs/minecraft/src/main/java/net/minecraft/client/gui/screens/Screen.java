// Stand-in for Minecraft's Screen: a titled screen with its size, font and widgets.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component f_96539_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_;
    public int f_96544_;
    private final List<Object> widgets = new ArrayList<>();

    protected Screen(Component title) { this.f_96539_ = title; }

    public Component m_96636_() { return f_96539_; }

    /** Sizes the screen for the client and builds its widgets. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        f_96541_ = minecraft;
        f_96547_ = minecraft.f_91062_;
        f_96543_ = width;
        f_96544_ = height;
        widgets.clear();
        m_7856_();
    }

    protected void m_7856_() {}

    protected <T> T m_142416_(T widget) { widgets.add(widget); return widget; }

    protected void m_232761_() { widgets.clear(); m_7856_(); }

    public List<Object> widgets() { return widgets; }

    /** The widgets added to the screen, in the order they were added. */
    public List<? extends net.minecraft.client.gui.components.events.GuiEventListener> m_6702_() {
        return widgets.stream().filter(net.minecraft.client.gui.components.events.GuiEventListener.class::isInstance)
                .map(net.minecraft.client.gui.components.events.GuiEventListener.class::cast).toList();
    }

    /** Sizes the screen anew and rebuilds its widgets. */
    public void m_6574_(Minecraft minecraft, int width, int height) { m_6575_(minecraft, width, height); }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    private static boolean control, shift, alt;

    /** Sets which modifier keys are held, as the keyboard reports them. */
    public static void modifiers(boolean controlDown, boolean shiftDown, boolean altDown) { control = controlDown; shift = shiftDown; alt = altDown; }

    public static boolean m_96637_() { return control; }
    public static boolean m_96638_() { return shift; }
    public static boolean m_96639_() { return alt; }

    public boolean m_6375_(double x, double y, int button) { return false; }
    public boolean m_6348_(double x, double y, int button) { return false; }
    public boolean m_7979_(double x, double y, int button, double dx, double dy) { return false; }
    public boolean m_6050_(double x, double y, double delta) { return false; }
    public boolean m_7933_(int key, int scan, int modifiers) { return false; }
    public boolean m_5534_(char character, int modifiers) { return false; }

    public void m_280273_(GuiGraphics graphics) {}

    public boolean m_7043_() { return true; }

    public void m_7379_() { if (f_96541_ != null) f_96541_.m_91152_(null); }

    public void m_7861_() {}

    public void m_86600_() {}

    /** A key was released; the screen does nothing with it unless it says so. */
    public boolean m_7920_(int key, int scan, int modifiers) { return false; }
}
