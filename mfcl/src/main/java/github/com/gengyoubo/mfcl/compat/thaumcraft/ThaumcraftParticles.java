/*
 * Runs a legacy particle engine on the modern client through two Forge listeners. At the start of
 * each client tick, unless f_91073_ is null or m_91104_ is true, it builds a legacy client tick
 * event by reflection and passes it to the engine's updateParticles. At the AFTER_PARTICLES render
 * stage it points the legacy tile view at the camera and calls onRenderWorldLast inside a
 * LegacyWorldGraphics frame. It then replays the captured primitives through the modern buffer
 * source. Both paths run inside inLegacy and through guard, so a failure is reported instead of
 * escaping the listener.
 */
package github.com.gengyoubo.mfcl.compat.thaumcraft;

import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.bridge.LegacyVertexStream;
import github.com.gengyoubo.mfcl.bridge.LegacyWorldGraphics;
import github.com.gengyoubo.mfcl.client.LegacyBlockEntityRenderer;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

final class ThaumcraftParticles {
    /**
     * Passed to reportOnce on every guarded failure, so the tick and render listeners share one
     * reporting flag.
     */
    private static final AtomicBoolean REPORTED = new AtomicBoolean();

    private ThaumcraftParticles() {
    }

    /**
     * The content bridge and the replay renderer are captured once at install time, and every
     * later frame reuses them.
     */
    static void install(LegacyServices services) {
        ModernContentBridge content = ModernContentBridge.active();
        LegacyBlockEntityRenderer replay = new LegacyBlockEntityRenderer(content);
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent modern) -> {
            Minecraft mc = Minecraft.m_91087_();
            // Only the START phase is handled, so updateParticles runs once per client tick.
            if (modern.phase != TickEvent.Phase.START || mc.f_91073_ == null || mc.m_91104_()) {
                return;
            }
            guard(() -> services.items().inLegacy(() -> {
                Object engine = engine(services);
                // A null static instance means the engine does not exist yet, and the tick is
                // skipped without error.
                if (engine == null) {
                    return null;
                }
                ClassLoader loader = services.loader();
                Class<?> tick = loader.loadClass("cpw.mods.fml.common.gameevent.TickEvent$ClientTickEvent");
                Object phase = loader.loadClass("cpw.mods.fml.common.gameevent.TickEvent$Phase").getField("START").get(null);
                // The constructor is looked up by the runtime class of the START constant and then
                // given that constant.
                Object legacyEvent = tick.getConstructor(phase.getClass()).newInstance(phase);
                engine.getClass().getMethod("updateParticles", tick).invoke(engine, legacyEvent);
                return null;
            }));
        });
        MinecraftForge.EVENT_BUS.addListener((RenderLevelStageEvent event) -> {
            // The event fires for many stages, and only AFTER_PARTICLES is handled, so legacy
            // drawing happens once per frame.
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
                return;
            }
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null) {
                return;
            }
            Camera camera = event.getCamera();
            Vec3 eye = camera.m_90583_();
            float partial = event.getPartialTick();
            guard(() -> {
                List<LegacyVertexStream.Primitive> primitives = services.items().inLegacy(() -> {
                    Object engine = engine(services);
                    if (engine == null) {
                        return List.<LegacyVertexStream.Primitive>of();
                    }
                    // The tick-count argument falls back to 0 when f_91074_ is null.
                    content.blockRendering().tiles().view(services.worlds().bound(mc.f_91073_), eye.f_82479_,
                            eye.f_82480_, eye.f_82481_, camera.m_90590_(), camera.m_90589_(),
                            mc.f_91074_ == null ? 0 : mc.f_91074_.f_19797_);
                    ClassLoader loader = services.loader();
                    Class<?> last = loader.loadClass("net.minecraftforge.client.event.RenderWorldLastEvent");
                    Object legacyEvent = last.getConstructor(
                            loader.loadClass("net.minecraft.client.renderer.RenderGlobal"), float.class).newInstance(null, partial);
                    // Primitives are captured only while the frame is open, so resolveIcons must
                    // run inside the try, and the frame is closed even if the invoke throws.
                    try (LegacyWorldGraphics.Frame frame = LegacyWorldGraphics.begin()) {
                        engine.getClass().getMethod("onRenderWorldLast", last).invoke(engine, legacyEvent);
                        return services.items().resolveIcons(frame.primitives());
                    }
                });
                // When nothing was captured, both the replay and the m_109911_ call below are
                // skipped.
                if (primitives.isEmpty()) {
                    return null;
                }
                // Full-bright packed light, no overlay
                replay.render(primitives, event.getPoseStack(), mc.m_91269_().m_110104_(),
                        15728880, OverlayTexture.f_118083_);
                // Called on the same buffer source the replay just wrote to, inside this render
                // stage.
                mc.m_91269_().m_110104_().m_109911_();
                return null;
            });
        });
    }

    /**
     * Reads the engine's public static instance field, which may be null. Class-loading and
     * reflection exceptions are not caught here and propagate to guard.
     */
    private static Object engine(LegacyServices services) throws Exception {
        return services.loader().loadClass("thaumcraft.client.fx.ParticleEngine").getField("instance").get(null);
    }

    private static void guard(Work work) {
        try {
            work.run();
        } catch (Exception | LinkageError failure) {
            ThaumcraftReflection.reportOnce(REPORTED,
                    "MFCL TC4 particle engine bridge failed; later failures are not logged", failure);
        }
    }

    /**
     * Returns Object so it can wrap inLegacy calls directly, and guard ignores the value.
     */
    private interface Work {
        Object run() throws Exception;
    }
}
