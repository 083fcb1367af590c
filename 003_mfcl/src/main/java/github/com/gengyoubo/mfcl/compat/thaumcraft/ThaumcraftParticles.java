/*
 * Forwards client ticks, and the render stage after particles, to a legacy particle engine that it
 * reaches by reflection through the services' class loader. On each START client tick, it builds a
 * legacy client tick event and calls updateParticles. After particles render, it points the
 * block-entity view at the camera and calls onRenderWorldLast inside a LegacyWorldGraphics frame.
 * It then replays the captured primitives into the modern buffer source. Both listeners run their
 * work through items().inLegacy and guard, so they share the single REPORTED flag for failures.
 */
package github.com.gengyoubo.mfcl.compat.thaumcraft;

import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.bridge.LegacyVertexStream;
import github.com.gengyoubo.mfcl.bridge.LegacyWorldGraphics;
import github.com.gengyoubo.mfcl.client.LegacyBlockEntityRenderer;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraftforge.common.MinecraftForge;

final class ThaumcraftParticles {

    /**
     * Shared by both listeners through guard, so the two paths together produce at most the one
     * report that reportOnce allows.
     */
    private static final AtomicBoolean REPORTED = new AtomicBoolean();

    private ThaumcraftParticles() {
    }

    /**
     * Each call adds two new listeners to the event bus, so calling it twice would forward every
     * tick and render stage twice.
     */
    static void install(LegacyServices services) {
        var content = ModernContentBridge.active();
        // Built once and reused by every render event.
        var replay = new LegacyBlockEntityRenderer(content);

        MinecraftForge.EVENT_BUS.addListener((net.minecraftforge.event.TickEvent.ClientTickEvent event) -> {
            var minecraft = Minecraft.m_91087_();
            // Skips the END phase, and also skips when f_91073_ is null or m_91104_ returns true.
            if (event.phase != net.minecraftforge.event.TickEvent.Phase.START
                    || minecraft.f_91073_ == null || minecraft.m_91104_()) {
                return;
            }
            guard(() -> services.items().inLegacy(() -> {
                var engine = engine(services);
                // A null static instance field turns the tick into a no-op rather than a failure.
                if (engine == null) {
                    return null;
                }
                var loader = services.loader();
                var tickClass =
                        loader.loadClass("cpw.mods.fml.common.gameevent.TickEvent$ClientTickEvent");
                var phaseClass =
                        loader.loadClass("cpw.mods.fml.common.gameevent.TickEvent$Phase");
                var phase = phaseClass.getField("START").get(null);
                // The constructor is looked up by the runtime class of the START constant, so that
                // class must match the parameter type the legacy event declares.
                var legacyEvent = tickClass.getConstructor(phase.getClass()).newInstance(phase);
                engine.getClass().getMethod("updateParticles", tickClass)
                        .invoke(engine, legacyEvent);
                return null;
            }));
        });

        MinecraftForge.EVENT_BUS.addListener((net.minecraftforge.client.event.RenderLevelStageEvent event) -> {
            if (event.getStage()
                    != net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
                return;
            }
            var minecraft = Minecraft.m_91087_();
            if (minecraft.f_91073_ == null) {
                return;
            }
            var camera = event.getCamera();
            var eye = camera.m_90583_();
            // The camera eye and partial tick are read here, outside the guarded lambdas, from
            // this event.
            float partialTick = event.getPartialTick();
            guard(() -> {
                // inLegacy hands back the primitive list; an empty list means there is nothing to
                // draw.
                var primitives = services.items().inLegacy(() -> {
                    var engine = engine(services);
                    if (engine == null) {
                        return List.<LegacyVertexStream.Primitive>of();
                    }
                    // Updates the tile view with the camera position, the m_90590_ and m_90589_
                    // values, and f_91074_'s f_19797_ (or 0 when f_91074_ is null), before the
                    // legacy render call runs.
                    content.blockRendering().tiles().view(
                            services.worlds().bound(minecraft.f_91073_), eye.f_82479_, eye.f_82480_, eye.f_82481_,
                            camera.m_90590_(), camera.m_90589_(),
                            minecraft.f_91074_ == null ? 0 : minecraft.f_91074_.f_19797_);
                    var loader = services.loader();
                    var eventClass =
                            loader.loadClass("net.minecraftforge.client.event.RenderWorldLastEvent");
                    // The legacy render event gets a null RenderGlobal and this frame's partial
                    // tick.
                    var legacyEvent = eventClass
                            .getConstructor(loader.loadClass("net.minecraft.client.renderer.RenderGlobal"),
                                    float.class)
                            .newInstance(null, partialTick);
                    // Primitives are read from the frame before try-with-resources closes it; the
                    // frame is closed even if invoke throws.
                    try (var frame = LegacyWorldGraphics.begin()) {
                        engine.getClass().getMethod("onRenderWorldLast", eventClass)
                                .invoke(engine, legacyEvent);
                        return services.items().resolveIcons(frame.primitives());
                    }
                });
                // When nothing was captured, both the replay and the m_109911_ call are skipped.
                if (primitives.isEmpty()) {
                    return null;
                }
                // 15728880 is full-bright packed light
                replay.render(primitives, event.getPoseStack(),
                        minecraft.m_91269_().m_110104_(), 15728880,
                        OverlayTexture.f_118083_);
                // Called on the same buffer source returned by m_110104_ that the replay just
                // wrote into.
                minecraft.m_91269_().m_110104_().m_109911_();
                return null;
            });
        });
    }

    /**
     * Reads the static instance field of the legacy engine class. A missing class or field throws,
     * and guard catches it.
     */
    private static Object engine(LegacyServices services) throws Exception {
        return services.loader().loadClass("thaumcraft.client.fx.ParticleEngine")
                .getField("instance").get(null);
    }

    /**
     * Catches Exception and LinkageError, so a missing legacy class is reported instead of
     * crashing the client; other Errors still propagate.
     */
    private static void guard(Work work) {
        try {
            work.run();
        } catch (Exception | LinkageError error) {
            ThaumcraftReflection.reportOnce(REPORTED,
                    "MFCL TC4 particle engine bridge failed; later failures are not logged", error);
        }
    }

    /**
     * The return value is discarded by guard and exists only so inLegacy bodies can be passed
     * straight through.
     */
    private interface Work {

        Object run() throws Exception;
    }
}
