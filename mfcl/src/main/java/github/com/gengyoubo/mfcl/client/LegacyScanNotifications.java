package github.com.gengyoubo.mfcl.client;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.lang.reflect.Field;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * Shows the original scan feedback on the host HUD. The original client fills Thaumcraft's
 * PlayerNotifications.notificationList from its packets (a finished scan, an unknown prerequisite)
 * and draws it from its own overlay handler, which the host never calls. Here each entry's text is
 * drawn at the top right, oldest first, and an entry leaves the original list once it has been
 * shown for {@link #LIFETIME_MILLIS}, as the original handler drops expired entries.
 */
final class LegacyScanNotifications {
    /** How long an entry stays on screen. */
    static final long LIFETIME_MILLIS = 6_000L;
    private static final String OWNER = "thaumcraft.client.lib.PlayerNotifications";
    private static final AtomicBoolean REPORTED = new AtomicBoolean();

    private LegacyScanNotifications() {
    }

    /** Does nothing when the original runtime has no scan notifications, that is, without Thaumcraft. */
    static void install(ModernContentBridge content) {
        LegacyServices services = content.services();
        List<?> entries;
        try {
            entries = services.items().inLegacy(() ->
                    (List<?>) services.loader().loadClass(OWNER).getField("notificationList").get(null));
        } catch (Exception absent) {
            return;
        }
        if (entries == null) return;
        Feed feed = new Feed(entries, System::currentTimeMillis);
        MinecraftForge.EVENT_BUS.addListener((RenderGuiEvent.Post event) -> {
            Minecraft mc = Minecraft.m_91087_();
            // Nothing is shown without a player or while the HUD is hidden.
            if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
            try {
                draw(event.getGuiGraphics(), mc, services.items().inLegacy(feed::lines));
            } catch (Exception | LinkageError failure) {
                if (REPORTED.compareAndSet(false, true)) {
                    LogUtils.getLogger().error("MFCL cannot show original scan notifications", failure);
                }
            }
        });
    }

    /** Right-aligned lines, 4 px from the top and right edges, one font line apart. */
    private static void draw(GuiGraphics graphics, Minecraft mc, List<String> lines) {
        int right = mc.m_91268_().m_85445_() - 4;
        int y = 4;
        for (String line : lines) {
            graphics.m_280488_(mc.f_91062_, line, right - mc.f_91062_.m_92895_(line), y, 0xFFFFFF);
            y += mc.f_91062_.f_92710_ + 1;
        }
    }

    /** The original list and when each of its entries was first shown. */
    static final class Feed {
        private final List<?> entries;
        private final LongSupplier clock;
        private final Map<Object, Long> shown = new IdentityHashMap<>();

        Feed(List<?> entries, LongSupplier clock) {
            this.entries = entries;
            this.clock = clock;
        }

        /**
         * The texts to show now. Entries shown for the lifetime leave the original list; entries
         * without text are kept but not shown.
         */
        List<String> lines() {
            long now = clock.getAsLong();
            synchronized (entries) {
                entries.removeIf(entry -> now - shown.computeIfAbsent(entry, first -> now) >= LIFETIME_MILLIS);
                shown.keySet().removeIf(entry -> entries.stream().noneMatch(kept -> kept == entry));
                return entries.stream().map(Feed::text).filter(Objects::nonNull).toList();
            }
        }

        /** A string entry is its own text; any other entry gives its String field named text. */
        static String text(Object entry) {
            if (entry instanceof String text) return text;
            for (Class<?> type = entry == null ? null : entry.getClass(); type != null; type = type.getSuperclass()) {
                try {
                    Field field = type.getDeclaredField("text");
                    if (field.getType() != String.class) return null;
                    field.setAccessible(true);
                    return (String) field.get(entry);
                } catch (NoSuchFieldException next) {
                    // Looked up again on the superclass.
                } catch (ReflectiveOperationException | RuntimeException unreadable) {
                    return null;
                }
            }
            return null;
        }
    }
}
