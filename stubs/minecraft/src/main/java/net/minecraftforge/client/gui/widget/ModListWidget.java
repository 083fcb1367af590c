// Stand-in for Forge's ModListWidget: the scrolling list of mods on the left of the mod list screen; a click selects a row.
package net.minecraftforge.client.gui.widget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.gui.ModListScreen;
import net.minecraftforge.forgespi.language.IModInfo;

/**
 * Forge's list extends ObjectSelectionList, while this stub keeps its own rows and scroll offset
 * and draws no scroll bar, selection box or hover highlight, and has no keyboard navigation.
 */
public class ModListWidget implements net.minecraft.client.gui.components.events.GuiEventListener {
    private static final int LEFT = 6;
    private static final int ROW = 26;

    private final ModListScreen parent;
    private final int listWidth;
    private final int top;
    private final int bottom;
    private final List<ModEntry> entries = new ArrayList<>();
    private ModEntry selected;
    private double scrollAmount;

    public ModListWidget(ModListScreen parent, int listWidth, int top, int bottom) {
        this.parent = parent;
        this.listWidth = listWidth;
        this.top = top;
        this.bottom = bottom;
        refreshList();
    }

    /** Builds the rows again from the screen's current mods. */
    public void refreshList() {
        entries.clear();
        parent.buildModList(entries::add, info -> new ModEntry(info, parent));
        m_93410_(scrollAmount);
    }

    public int getRight() { return LEFT + listWidth; }

    public List<ModEntry> m_6702_() { return Collections.unmodifiableList(entries); }

    public void m_6987_(ModEntry entry) { selected = entry; }

    public ModEntry m_93511_() { return selected; }

    public double m_93517_() { return scrollAmount; }

    public int m_93518_() { return Math.max(0, entries.size() * ROW + 4 - (bottom - top)); }

    /** Scrolls to the amount, kept within the list. */
    public void m_93410_(double amount) { scrollAmount = Math.max(0, Math.min(m_93518_(), amount)); }

    public boolean m_5953_(double x, double y) { return x >= LEFT && x < getRight() && y >= top && y < bottom; }

    public boolean m_6375_(double x, double y, int button) {
        if (!m_5953_(x, y)) return false;
        int index = (int) ((y - top + scrollAmount) / ROW);
        if (index >= 0 && index < entries.size()) parent.setSelected(entries.get(index));
        return true;
    }

    public boolean m_6050_(double x, double y, double delta) {
        if (!m_5953_(x, y)) return false;
        m_93410_(scrollAmount - delta * ROW / 2.0);
        return true;
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280588_(LEFT, top, getRight(), bottom);
        int y = top - (int) scrollAmount;
        for (ModEntry entry : entries) {
            graphics.m_280488_(parent.font(), entry.getInfo().getDisplayName(), LEFT + 3, y + 2, entry == selected ? 0xFFFF55 : 0xFFFFFF);
            graphics.m_280488_(parent.font(), entry.getInfo().getVersion().toString(), LEFT + 3, y + 13, 0xCCCCCC);
            y += ROW;
        }
        graphics.m_280618_();
    }

    /** One row: a mod. */
    public static class ModEntry {
        private final IModInfo info;
        private final ModListScreen parent;

        public ModEntry(IModInfo info, ModListScreen parent) {
            this.info = info;
            this.parent = parent;
        }

        public IModInfo getInfo() { return info; }

        public boolean m_6375_(double x, double y, int button) {
            parent.setSelected(this);
            return false;
        }
    }
}
