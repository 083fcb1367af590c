/*
 * Adds a HUD listener that runs only when the held stack snapshots as Thaumcraft:WandCasting and
 * nothing blocks drawing. Inside the legacy loader it reads the wand's vis amounts and colours,
 * its maximum, its focus and the dialBottom config reflectively into a Dial. It then draws one bar
 * per aspect around a dial at x 16, near the top or bottom, with the focus icon in the centre.
 * Failures go to reportOnce with the shared REPORTED flag.
 */
package github.com.gengyoubo.mfcl.compat.thaumcraft;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyObjects;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;

/** Draws the held casting wand's vis dial and equipped focus on the HUD. */
final class ThaumcraftWandHud {
    private record Bar(int amount, int color) {}
    private record Dial(int maximum, List<Bar> bars, LegacyClientData.Stack focus, boolean bottom) {}

    private static final AtomicBoolean REPORTED = new AtomicBoolean();

    static void install(LegacyServices services) {
        MinecraftForge.EVENT_BUS.addListener((RenderGuiEvent.Post event) -> render(services, event));
    }

    private static void render(LegacyServices services, RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        ModernContentBridge content = ModernContentBridge.active();
        // Skips the frame when the player, level or bridge is missing, f_92062_ is set, or
        // f_91080_ holds a screen.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_ || content == null
                || mc.f_91080_ != null) return;
        try {
            LegacyClientData.Stack snapshot = content.renderSnapshot(mc.f_91074_.m_21205_());
            if (snapshot == null || !snapshot.key().equals("Thaumcraft:WandCasting")) return;
            Dial dial = services.items().inLegacy(() -> {
                ClassLoader loader = services.loader();
                Object stack = services.items().materialize(content.gameplayStack(mc.f_91074_.m_21205_()));
                Object wand = LegacyObjects.item(stack);
                Class<?> stackType = loader.loadClass("net.minecraft.item.ItemStack");
                Object aspects = wand.getClass().getMethod("getAllVis", stackType).invoke(wand, stack);
                Class<?> aspectType = loader.loadClass("thaumcraft.api.aspects.Aspect");
                ArrayList<Bar> bars = new ArrayList<>();
                // Null aspects are skipped, so the bar index only counts held aspects, and that
                // index sets each bar's angle.
                for (Object aspect : (Object[]) aspects.getClass().getMethod("getAspects").invoke(aspects)) {
                    if (aspect != null) {
                        bars.add(new Bar((Integer) aspects.getClass().getMethod("getAmount", aspectType)
                                .invoke(aspects, aspect), (Integer) aspectType.getMethod("getColor").invoke(aspect)));
                    }
                }
                Object focus = wand.getClass().getMethod("getFocusItem", stackType).invoke(wand, stack);
                return new Dial((Integer) wand.getClass().getMethod("getMaxVis", stackType).invoke(wand, stack), bars,
                        focus == null ? null : services.items().snapshot(focus),
                        loader.loadClass("thaumcraft.common.config.Config").getField("dialBottom").getBoolean(null));
            });
            GuiGraphics graphics = event.getGuiGraphics();
            PoseStack pose = graphics.m_280168_();
            ResourceLocation texture = ResourceLocation.parse(
                    content.pack().worldResource("thaumcraft:textures/gui/hud.png"));
            // The centre sits 16 pixels from the top, or from the bottom of the m_85446_ height.
            int cy = dial.bottom() ? mc.m_91268_().m_85446_() - 16 : 16;
            RenderSystem.enableBlend();
            pose.m_85836_();
            pose.m_252880_(16.0F, cy, 0.0F);
            for (int i = 0; i < dial.bars().size(); i++) {
                Bar bar = dial.bars().get(i);
                pose.m_85836_();
                // Bars fan out 24 degrees apart, starting 15 degrees before a base of 0 for bottom
                // or 90 for top; the third bar on a top dial sits at 90 − 15 + 48 = 123.
                pose.m_252781_(Axis.f_252403_.m_252977_((dial.bottom() ? 0 : 90) - 15 + i * 24));
                pose.m_252880_(0.0F, -32.0F, 0.0F);
                pose.m_85841_(0.5F, 0.5F, 1.0F);
                // Integer fill between 0 and 30: 37 of 150 gives 30 × 37 / 150 = 7, and a maximum
                // of zero or less gives 0 instead of dividing by zero.
                int fill = Math.max(0, Math.min(30, dial.maximum() <= 0 ? 0 : 30 * bar.amount() / dial.maximum()));
                int color = bar.color();
                // Splits the packed RGB colour into its channels at 0.8 alpha.
                graphics.m_280246_((color >> 16 & 255) / 255.0F, (color >> 8 & 255) / 255.0F,
                        (color & 255) / 255.0F, 0.8F);
                // y starts at 35 − fill, so the bar's lower edge stays fixed and it grows upward.
                if (fill > 0) graphics.m_280163_(texture, -4, 35 - fill, 104.0F, 0.0F, 8, fill, 256, 256);
                graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
                // The frame is drawn after the fill at white tint so it sits on top.
                graphics.m_280163_(texture, -8, -3, 72.0F, 0.0F, 16, 42, 256, 256);
                pose.m_85849_();
            }
            graphics.m_280411_(texture, -16, -16, 32, 32, 0.0F, 0.0F, 32, 32, 256, 256);
            if (dial.focus() != null) graphics.m_280480_(content.gameplayStack(dial.focus()), -8, -8);
            pose.m_85849_();
        } catch (Exception | LinkageError failure) {
            ThaumcraftReflection.reportOnce(REPORTED, "MFCL TC4 wand HUD unavailable", failure);
        }
    }
}
