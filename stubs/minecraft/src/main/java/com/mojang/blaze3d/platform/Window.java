// Stand-in for Mojang's Window: the window size and its GUI-scaled size.
package com.mojang.blaze3d.platform;

public class Window {
    private int width = 854, height = 480;
    private double guiScale = 2;

    /** The native window handle; the stand-in has no native window, so 0. */
    public long m_85439_() { return 0L; }

    public double m_85449_() { return guiScale; }

    /** The framebuffer's size. */
    public int m_85441_() { return width; }
    public int m_85442_() { return height; }
    public int m_85443_() { return width; }
    public int m_85444_() { return height; }
    public int m_85445_() { return (int) Math.ceil(width / guiScale); }
    public int m_85446_() { return (int) Math.ceil(height / guiScale); }
}
