// Stand-in for Forge's ScrollPanel: a vertically scrolling box whose subclass draws the content and says how tall it is.
package net.minecraftforge.client.gui.widget;

import com.mojang.blaze3d.vertex.Tesselator;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratableEntry;

public abstract class ScrollPanel implements NarratableEntry, net.minecraft.client.gui.components.events.GuiEventListener {
    private static final int BAR_WIDTH = 6;

    protected final Minecraft client;
    protected final int width;
    protected final int height;
    protected final int top;
    protected final int bottom;
    protected final int right;
    protected final int left;
    protected final int border = 4;
    /** How far the content is scrolled, in pixels from its top. */
    protected float scrollDistance;
    private boolean scrolling;

    public ScrollPanel(Minecraft client, int width, int height, int top, int left) {
        this.client = client;
        this.width = width;
        this.height = height;
        this.top = top;
        this.left = left;
        this.bottom = top + height;
        this.right = left + width;
    }

    protected abstract int getContentHeight();

    /** Draws the content; y is where its top lands after scrolling. */
    protected abstract void drawPanel(GuiGraphics graphics, int entryRight, int relativeY, Tesselator tess, int mouseX, int mouseY);

    /** Pixels moved per wheel notch. */
    protected int getScrollAmount() { return 20; }

    private int maxScroll() { return Math.max(0, getContentHeight() - (height - border)); }

    private void clamp() { scrollDistance = Math.max(0, Math.min(maxScroll(), scrollDistance)); }

    private int barLeft() { return right - BAR_WIDTH; }

    private int barHeight() {
        int content = Math.max(1, getContentHeight());
        return Math.max(32, Math.min(height - border * 2, height * height / content));
    }

    public boolean m_5953_(double x, double y) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    public boolean m_6050_(double x, double y, double delta) {
        if (delta == 0) return false;
        scrollDistance -= (float) (delta * getScrollAmount());
        clamp();
        return true;
    }

    /** A click on the scroll bar starts a drag; any click over the panel is taken. */
    public boolean m_6375_(double x, double y, int button) {
        scrolling = button == 0 && x >= barLeft() && x < barLeft() + BAR_WIDTH;
        return scrolling || m_5953_(x, y);
    }

    /** Ends a drag; says whether one was going on. */
    public boolean m_6348_(double x, double y, int button) {
        boolean wasScrolling = scrolling;
        scrolling = false;
        return wasScrolling;
    }

    /** While dragging, moves the content in proportion to how far the bar moves. */
    public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        if (!scrolling) return false;
        int track = Math.max(1, height - barHeight());
        scrollDistance += (float) (maxScroll() * dy / track);
        clamp();
        return true;
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280588_(left, top, right, bottom);
        drawPanel(graphics, right, top + border - (int) scrollDistance, Tesselator.m_85913_(), mouseX, mouseY);
        graphics.m_280618_();
    }
}
