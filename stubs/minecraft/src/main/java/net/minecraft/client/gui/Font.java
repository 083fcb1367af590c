// Stand-in for Minecraft's Font: lays text out in fixed-width glyphs, six pixels each, nine pixels high.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int GLYPH = 6;
    public final int f_92710_ = 9;

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    public boolean m_92718_() { return false; }

    /** Queues the text into the buffers; returns the x after it. The stand-in draws no glyphs. */
    public int m_272078_(String text, float x, float y, int color, boolean shadow, org.joml.Matrix4f matrix, net.minecraft.client.renderer.MultiBufferSource buffers, DisplayMode mode, int background, int light, boolean bidirectional) {
        return (int) x + m_92895_(text);
    }

    public int m_92895_(String text) { return text.length() * GLYPH; }

    public int m_92852_(Component text) { return m_92895_(text.getString()); }

    /** Breaks the text into lines at most the width wide, at spaces where it can. */
    public List<FormattedCharSequence> m_92923_(Component text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int perLine = Math.max(1, width / GLYPH);
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (rest.length() > perLine) {
                int cut = rest.lastIndexOf(' ', perLine);
                if (cut <= 0) cut = perLine;
                String line = rest.substring(0, cut);
                lines.add(() -> line);
                rest = rest.substring(cut).stripLeading();
            }
            String last = rest;
            lines.add(() -> last);
        }
        return lines;
    }

    /** Queues the text into the buffers; returns the x after it. */
    public int m_271703_(String text, float x, float y, int color, boolean shadow, org.joml.Matrix4f matrix, net.minecraft.client.renderer.MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return m_272078_(text, x, y, color, shadow, matrix, buffers, mode, background, light, false);
    }
}
