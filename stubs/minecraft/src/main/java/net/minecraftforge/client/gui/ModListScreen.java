// Stand-in for Forge's ModListScreen: lists the loaded mods with a search box and sort buttons, and shows the selected one.
package net.minecraftforge.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.gui.widget.ModListWidget;
import net.minecraftforge.client.gui.widget.ScrollPanel;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModInfo;

public class ModListScreen extends Screen {
    /** How the list is ordered. */
    private enum SortType implements Comparator<IModInfo> {
        NORMAL, A_TO_Z, Z_TO_A;

        @Override
        public int compare(IModInfo a, IModInfo b) {
            int names = name(a).compareTo(name(b));
            return switch (this) {
                case NORMAL -> 0;
                case A_TO_Z -> names;
                case Z_TO_A -> -names;
            };
        }

        private static String name(IModInfo info) { return info.getDisplayName().toLowerCase(Locale.ROOT); }
    }

    private final Screen parent;
    /** The mods shown: those matching the search, in the chosen order. */
    private List<IModInfo> mods;
    /** Every mod, in the order they came. */
    private final List<IModInfo> unsortedMods;
    private ModListWidget modList;
    private EditBox search;
    private ModListWidget.ModEntry selected;
    private SortType sortType = SortType.NORMAL;
    private boolean sorted;
    private String lastFilterText = "";

    public ModListScreen(Screen parent) {
        super(Component.m_237115_("fml.menu.mods.title"));
        this.parent = parent;
        this.mods = List.copyOf(ModList.get().getMods());
        this.unsortedMods = mods;
    }

    public Font font() { return f_96547_; }

    @Override
    protected void m_7856_() {
        int listWidth = 100;
        for (IModInfo mod : mods) listWidth = Math.max(listWidth, f_96547_.m_92895_(mod.getDisplayName()) + 10);
        listWidth = Math.max(Math.min(listWidth, f_96543_ / 3), 100);
        modList = m_142416_(new ModListWidget(this, listWidth, 32, f_96544_ - 66));
        search = m_142416_(new EditBox(f_96547_, 6, f_96544_ - 60, listWidth, 14, Component.m_237115_("fml.menu.mods.search")));
        search.m_93692_(true);
        search.m_94144_(lastFilterText);
        int third = listWidth / 3;
        m_142416_(Button.m_253074_(Component.m_237115_("fml.menu.mods.normal"), b -> resortMods(SortType.NORMAL))
                .m_252987_(6, f_96544_ - 42, third, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("fml.menu.mods.a_to_z"), b -> resortMods(SortType.A_TO_Z))
                .m_252987_(6 + third, f_96544_ - 42, third, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("fml.menu.mods.z_to_a"), b -> resortMods(SortType.Z_TO_A))
                .m_252987_(6 + 2 * third, f_96544_ - 42, third, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), b -> m_7379_())
                .m_252987_(6, f_96544_ - 20, listWidth, 20).m_253136_());
        sorted = false;
    }

    private void resortMods(SortType type) {
        sortType = type;
        sorted = false;
    }

    /** Hands each shown mod, made into a row, to the list. */
    public <T> void buildModList(Consumer<T> modListViewConsumer, Function<IModInfo, T> newEntry) {
        mods.forEach(mod -> modListViewConsumer.accept(newEntry.apply(mod)));
    }

    /** Selects the row; selecting the selected row again clears the selection. */
    public void setSelected(ModListWidget.ModEntry entry) {
        selected = entry == selected ? null : entry;
    }

    /** Applies a changed search and order, keeping the selected mod selected where it is still shown. */
    @Override
    public void m_86600_() {
        if (modList == null) return;
        modList.m_6987_(selected);
        if (!search.m_94155_().equals(lastFilterText)) sorted = false;
        if (!sorted) {
            String filter = search.m_94155_().toLowerCase(Locale.ROOT);
            mods = new ArrayList<>(unsortedMods.stream()
                    .filter(mod -> mod.getDisplayName().toLowerCase(Locale.ROOT).contains(filter)).toList());
            mods.sort(sortType);
            lastFilterText = search.m_94155_();
            modList.refreshList();
            if (selected != null) {
                IModInfo info = selected.getInfo();
                selected = modList.m_6702_().stream().filter(entry -> entry.getInfo() == info).findFirst().orElse(null);
                modList.m_6987_(selected);
            }
            sorted = true;
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Forge's screen also draws its background, search box and buttons; this one draws only
        // the list, any scroll panels and the selected mod's text.
        modList.m_88315_(graphics, mouseX, mouseY, partialTick);
        for (Object widget : m_6702_()) {
            if (widget instanceof ScrollPanel panel) panel.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
        // Forge shows a fuller panel for the selected mod, with logo, description and authors;
        // here it is three lines of name, version and id.
        if (selected != null) {
            IModInfo info = selected.getInfo();
            int x = modList.getRight() + 12;
            graphics.m_280488_(f_96547_, info.getDisplayName(), x, 10, 0xFFFFFF);
            graphics.m_280430_(f_96547_, Component.m_237110_("fml.menu.mods.info.version", info.getVersion().toString()), x, 22, 0xFFFFFF);
            graphics.m_280430_(f_96547_, Component.m_237110_("fml.menu.mods.info.idstate", info.getModId(), "LOADED"), x, 34, 0xFFFFFF);
        }
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        // Minecraft's Screen hands a click to its widgets in turn; here only the mod list gets it,
        // so the buttons and search box see no clicks.
        return modList != null && modList.m_6375_(x, y, button);
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        return modList != null && modList.m_6050_(x, y, delta);
    }

    @Override
    public boolean m_5534_(char character, int modifiers) {
        // Typed characters go straight to the search box, not to the focused widget as in
        // Minecraft's Screen.
        return search != null && search.m_5534_(character, modifiers);
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }
}
