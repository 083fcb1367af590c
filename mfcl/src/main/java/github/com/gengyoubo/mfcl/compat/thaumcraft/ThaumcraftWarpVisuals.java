/*
 * Drives the legacy Thaumcraft warp fog and vignette from the host client loop by reading and
 * writing public static fields of the legacy handler classes through reflection. A client tick
 * listener, running at START inside services.items().inLegacy, advances the legacy counters and
 * publishes the results into the volatile fog and targetBrightness fields. The fog listener and
 * the GUI overlay listener only read those published values, and the overlay eases its own
 * brightness toward targetBrightness on each frame. Each call to install adds three more
 * listeners.
 */
package github.com.gengyoubo.mfcl.compat.thaumcraft;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.lang.reflect.Field;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public final class ThaumcraftWarpVisuals {
    /**
     * Fog density published by the tick listener and read by the fog listener and fogDensity(); a
     * value of 0 or below turns the fog override off.
     */
    private static volatile float fog;
    /**
     * 1 while the legacy vignette counter is positive, else 0; the overlay eases toward it rather
     * than jumping.
     */
    private static volatile float targetBrightness;
    /**
     * Smoothed vignette strength, changed by the overlay listener on each frame and zeroed by the
     * tick listener's reset branch.
     */
    private static float brightness;

    public static float fogDensity() {
        return fog;
    }

    /**
     * Reports the target rather than the smoothed brightness, so it turns false as soon as the
     * counter runs out, even while the overlay is still fading.
     */
    public static boolean vignetteActive() {
        return targetBrightness > 0.0f;
    }

    static void install(LegacyServices services) throws Exception {
        ClassLoader loader = services.loader();
        Class<?> render = loader.loadClass("thaumcraft.client.lib.RenderEventHandler");
        // All four lookups use getField and are later used with a null receiver, so they must be
        // public static fields; a missing one makes install throw before any listener is
        // registered.
        Field vignette = loader.loadClass("thaumcraft.client.lib.ClientTickEventsFML")
                .getField("warpVignette");
        Field enabledField = render.getField("fogFiddled");
        Field durationField = render.getField("fogDuration");
        Field targetField = render.getField("fogTarget");
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> {
            if (event.phase != TickEvent.Phase.START) {
                return;
            }
            Minecraft client = Minecraft.m_91087_();
            try {
                services.items().inLegacy(() -> {
                    // When either client reference is null, every legacy counter and every
                    // published value is reset, so nothing carries over once both are set again.
                    if (client.f_91073_ == null || client.f_91074_ == null) {
                        vignette.setInt(null, 0);
                        enabledField.setBoolean(null, false);
                        durationField.setInt(null, 0);
                        targetField.setFloat(null, 0.0f);
                        brightness = 0.0f;
                        targetBrightness = 0.0f;
                        fog = 0.0f;
                        return null;
                    }
                    // While client.m_91104_() is true, the counters are neither advanced nor
                    // reset, so fog and vignette keep their current values.
                    if (client.m_91104_()) {
                        return null;
                    }
                    ModernContentBridge content = ModernContentBridge.active();
                    // The deathgaze effect refills the vignette counter to 10 on every tick; after
                    // the effect ends, the counter then runs 9 down to 1, keeping the vignette
                    // target at 1 for nine more ticks.
                    if (content != null
                            && client.f_91074_.m_21023_(Objects.requireNonNull(content.potions()
                            .effect("thaumcraft:deathgaze")))) {
                        vignette.setInt(null, 10);
                    }
                    int vignetteTicks = vignette.getInt(null);
                    targetBrightness = vignetteTicks > 0 ? 1.0f : 0.0f;
                    if (vignetteTicks > 0) {
                        vignette.setInt(null, vignetteTicks - 1);
                    }

                    float target = targetField.getFloat(null);
                    // While the legacy fog flag is set, the last 100 ticks scale the target with
                    // the remaining duration: duration 50 gives 0.1 * 50 / 100 = 0.05. Before
                    // that, a target below 0.1 climbs by 0.001 per tick, taking 100 ticks from 0
                    // to the 0.1 cap.
                    if (enabledField.getBoolean(null)) {
                        int duration = durationField.getInt(null);
                        if (duration < 100) {
                            target = 0.1f * Math.max(0, duration) / 100.0f;
                        } else if (target < 0.1f) {
                            target = Math.min(0.1f, target + 0.001f);
                        }
                        // The new target and the decremented duration are written back so the
                        // legacy handler and the next tick see them; the flag is cleared on the
                        // tick that reads duration 0.
                        targetField.setFloat(null, target);
                        durationField.setInt(null, duration - 1);
                        if (duration - 1 < 0) {
                            enabledField.setBoolean(null, false);
                        }
                    } else {
                        // With the flag clear the published fog is 0, though the legacy target
                        // field keeps its last value.
                        target = 0.0f;
                    }
                    fog = target;
                    return null;
                });
            } catch (Exception error) {
                // Any reflective failure is rethrown unchecked from the listener.
                throw new IllegalStateException("Cannot update original warp feedback", error);
            }
        });

        MinecraftForge.EVENT_BUS.addListener((ViewportEvent.RenderFog event) -> {
            if (fog <= 0.0f) {
                return;
            }
            // The far plane shrinks to 3 / fog but never grows past its current value: fog 0.1
            // gives 30 and fog 0.05 gives 60. Cancelling the event is what makes Forge apply the
            // changed distances.
            float far = Math.min(event.getFarPlaneDistance(), 3.0f / fog);
            event.setNearPlaneDistance(0.0f);
            event.setFarPlaneDistance(far);
            event.setCanceled(true);
        });

        MinecraftForge.EVENT_BUS.addListener((RenderGuiEvent.Pre event) -> {
            Minecraft client = Minecraft.m_91087_();
            // Skipped when client.f_91074_ is null or client.f_91066_.f_92062_ is set; the easing
            // below then pauses as well.
            if (client.f_91074_ == null || client.f_91066_.f_92062_) {
                return;
            }
            // Each rendered frame covers 1% of the remaining gap, so easing from 0 toward 1 gives
            // 0.01 on the first frame and the speed depends on frame rate; below 0.001 nothing is
            // drawn.
            brightness += (targetBrightness - brightness) * 0.01f;
            if (brightness < 0.001f) {
                return;
            }
            ModernContentBridge content = ModernContentBridge.active();
            if (content == null) {
                return;
            }

            // The sine term, driven by client.f_91074_.f_19797_ / 2, varies the strength between
            // 0.9 and 1.1 times brightness.
            float flicker = brightness * (1.0f + (float) Math.sin(client.f_91074_.f_19797_ / 2.0f) * 0.1f);
            int width = client.m_91268_().m_85445_();
            int height = client.m_91268_().m_85446_();
            ResourceLocation texture = ResourceLocation.parse(
                    content.pack().worldResource("thaumcraft:textures/misc/vignette.png"));

            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.enableBlend();
            // With source colour factor ZERO and destination ONE_MINUS_SRC_COLOR, each pixel
            // becomes screen * (1 - texel colour), so brighter texture areas darken the screen
            // more; alpha takes the source value.
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.ZERO,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ZERO);
            event.getGuiGraphics().m_280246_(flicker, flicker, flicker, 1.0f);
            event.getGuiGraphics().m_280398_(texture, 0, 0, 0, 0.0f, 0.0f, width, height, width, height);
            event.getGuiGraphics().m_280246_(1.0f, 1.0f, 1.0f, 1.0f);
            // Depth state and the blend function are put back after the draw, so drawing that
            // follows this listener does not keep the darkening blend.
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.defaultBlendFunc();
        });
    }
}
