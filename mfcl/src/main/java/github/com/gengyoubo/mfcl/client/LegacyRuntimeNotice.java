/*
 * Shows a notice when the legacy catalog reports mods that did not load along with a failure
 * message. install builds the notice from the catalog and registers two handlers on the Forge
 * event bus. One raises a toast the first time a title screen is initialised. The other paints a
 * panel in the top-left corner on every title screen render. Both handlers read the same skip list
 * and failure text.
 */
package github.com.gengyoubo.mfcl.client;

import github.com.gengyoubo.mfcl.legacy.LegacyModCatalog;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

final class LegacyRuntimeNotice {
    private static final int MAX_DETAIL_LINES = 12;
    private final List<String> skipped;
    private final String failure;
    private boolean toastShown;

    private LegacyRuntimeNotice(List<String> skipped, String failure) {
        this.skipped = skipped;
        this.failure = failure;
    }

    static void install(LegacyModCatalog catalog) {
        // Each skipped mod is listed by its name, or by its id when the name is blank.
        List<String> skipped = catalog.entries().stream()
                .filter(entry -> !entry.loaded())
                .map(entry -> entry.mod().name().isBlank() ? entry.mod().id() : entry.mod().name())
                .toList();
        // Both a non-empty skip list and a non-blank failure are required; otherwise nothing is
        // registered.
        if (skipped.isEmpty() || catalog.failure().isBlank()) return;
        LegacyRuntimeNotice notice = new LegacyRuntimeNotice(skipped, catalog.failure());
        MinecraftForge.EVENT_BUS.addListener(notice::opened);
        MinecraftForge.EVENT_BUS.addListener(notice::render);
    }

    private Component title() {
        return Component.m_237110_("mfcl.notice.skipped", skipped.size());
    }

    private void opened(ScreenEvent.Init.Post event) {
        // toastShown limits the toast to one per notice, even when title screens are initialised
        // repeatedly.
        if (toastShown || !(event.getScreen() instanceof TitleScreen)) return;
        toastShown = true;
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91300_().m_94922_(SystemToast.m_94847_(mc, SystemToast.SystemToastIds.PACK_LOAD_FAILURE, title(),
                Component.m_237115_("mfcl.notice.toast")));
    }

    private void render(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof TitleScreen screen)) return;
        Font font = Minecraft.m_91087_().f_91062_;
        // Clamps the panel width to 120..420: a 300-wide screen gives 292, and a 100-wide screen
        // still gives 120.
        int width = Math.max(120, Math.min(screen.f_96543_ - 8, 420));
        List<FormattedCharSequence> lines = new ArrayList<>();
        lines.addAll(font.m_92923_(title().m_6881_().m_130938_(style -> style.m_178520_(0xFF5555)), width));
        lines.addAll(font.m_92923_(Component.m_237110_("mfcl.notice.mods", String.join(", ", skipped)), width));
        List<FormattedCharSequence> detail = font.m_92923_(Component.m_237113_(failure), width);
        // Keeps at most 12 failure lines; the extra line below marks where the text was cut.
        lines.addAll(detail.subList(0, Math.min(detail.size(), MAX_DETAIL_LINES)));
        if (detail.size() > MAX_DETAIL_LINES)
            lines.addAll(font.m_92923_(Component.m_237115_("mfcl.notice.more"), width));
        GuiGraphics graphics = event.getGuiGraphics();
        // Adds two pixels of padding above and below the text: 5 lines at a line height of 9 give
        // 49.
        int height = lines.size() * font.f_92710_ + 4;
        // The panel spans x from 2 to width+6, leaving a 2-pixel margin around text drawn from
        // x=4.
        graphics.m_280509_(2, 2, 2 + width + 4, 2 + height, 0xC0000000);
        int y = 4;
        for (FormattedCharSequence line : lines) {
            graphics.m_280649_(font, line, 4, y, 0xFFFFFF, false);
            y += font.f_92710_;
        }
    }
}
