/*
 * Checks that the legacy runtime notice queues a single system toast about skipped mods. The toast
 * appears only when some catalog entry failed to load, only once the title screen opens, and only
 * the first time it opens. Counts are taken relative to the queue size at the start, because the
 * Minecraft instance is a singleton and may already hold toasts.
 */
package github.com.gengyoubo.mfcl.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import github.com.gengyoubo.mfcl.legacy.LegacyMod;
import github.com.gengyoubo.mfcl.legacy.LegacyModCatalog;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

class LegacyRuntimeNoticeTest {
    private static LegacyModCatalog.Entry entry(String id, String name, boolean loaded) {
        // Every entry shares the same placeholder version fields; only the id, the name and the
        // loaded flag vary.
        return new LegacyModCatalog.Entry(new LegacyMod(id, name, "1", "1.7.10", "", "", List.of()), id + ".jar", loaded);
    }

    @Test
    void skippedModsAreToastedOnceOnTheTitleScreenOnly() {
        Minecraft mc = Minecraft.m_91087_();
        int before = mc.m_91300_().queued().size();
        LegacyRuntimeNotice.install(new LegacyModCatalog("1.20.1", "1.7.10",
                List.of(entry("ok", "Fine", true)), "boom"));
        mc.m_91152_(new TitleScreen());
        assertEquals(before, mc.m_91300_().queued().size(), "nothing was skipped, so no notice");

        LegacyRuntimeNotice.install(new LegacyModCatalog("1.20.1", "1.7.10",
                List.of(entry("a", "", false), entry("b", "Bee", false), entry("ok", "Fine", true)), "the runtime failed"));
        mc.m_91152_(new Screen(Component.m_237113_("other")) {});
        assertEquals(before, mc.m_91300_().queued().size());
        mc.m_91152_(new TitleScreen());
        // Opening the title screen a second time adds nothing.
        mc.m_91152_(new TitleScreen());
        assertEquals(before + 1, mc.m_91300_().queued().size());
        SystemToast toast = (SystemToast) mc.m_91300_().queued().get(before);
        // The title is compared as its plain key string.
        assertEquals("mfcl.notice.skipped", toast.title().getString());
    }
}
