/*
 * Attaches a legacy particle renderer to the legacy client and drives it from Forge events. bind
 * stores a new EffectRenderer for the given world in the legacy client's field_71452_i, or null
 * when no world is given. At the START of each unpaused client tick with a loaded world,
 * func_78868_a is invoked. After the particle render stage, the primitives drawn by func_78874_a
 * and func_78872_b are captured in a LegacyWorldGraphics frame and resolved to icons. Those not
 * drawn from the vanilla sheet are replayed through a LegacyBlockEntityRenderer. Every legacy call
 * runs inside inLegacy and guard.
 */
package github.com.gengyoubo.mfcl.client;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.bridge.LegacyVertexStream;
import github.com.gengyoubo.mfcl.bridge.LegacyWorldGraphics;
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

/**
 * Ticks and renders the original particle effects, replaying their primitives through the
 * block entity renderer. Primitives drawn from the vanilla particle sheet are skipped.
 */
final class LegacyEffects {
    /**
     * Compared with endsWith against each resolved primitive's texture path.
     */
    private static final String VANILLA_SHEET = "textures/particle/particles.png";
    /**
     * Shared by both listeners; the first failure sets it and nothing clears it.
     */
    private static final AtomicBoolean REPORTED = new AtomicBoolean();
    private LegacyEffects() {}

    static void bind(LegacyServices services, Object world) throws Exception {
        ClassLoader loader = services.loader();
        Class<?> mc = loader.loadClass("net.minecraft.client.Minecraft");
        Object client = mc.getMethod("func_71410_x").invoke(null);
        // A null world stores null, detaching the renderer. Otherwise the constructor receives the
        // world and the legacy client's field_71446_o.
        Object effects = world == null ? null : loader.loadClass("net.minecraft.client.particle.EffectRenderer")
                .getConstructor(loader.loadClass("net.minecraft.world.World"),
                        loader.loadClass("net.minecraft.client.renderer.texture.TextureManager"))
                .newInstance(world, mc.getField("field_71446_o").get(client));
        mc.getField("field_71452_i").set(client, effects);
    }

    static void install(ModernContentBridge content) {
        LegacyServices services = content.services();
        LegacyBlockEntityRenderer replay = new LegacyBlockEntityRenderer(content);
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> {
            Minecraft mc = Minecraft.m_91087_();
            // Skipped in the END phase, with no level, or while m_91104_ is true.
            if (event.phase != TickEvent.Phase.START || mc.f_91073_ == null || mc.m_91104_()) return;
            guard(() -> services.items().inLegacy(() -> {
                Object effects = effects(services);
                if (effects != null) effects.getClass().getMethod("func_78868_a").invoke(effects);
                return null;
            }));
        });
        MinecraftForge.EVENT_BUS.addListener((RenderLevelStageEvent event) -> {
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null) return;
            Camera camera = event.getCamera();
            Vec3 eye = camera.m_90583_();
            float partial = event.getPartialTick();
            guard(() -> {
                List<LegacyVertexStream.Primitive> primitives = services.items().inLegacy(() -> {
                    Object effects = effects(services);
                    // Returns an empty list when there is no renderer or no bound legacy world,
                    // and the empty check below then skips drawing.
                    if (effects == null) return List.of();
                    Object world = services.worlds().findBound(mc.f_91073_);
                    if (world == null) return List.of();
                    // The view gets the eye position, the two camera angles, and the player's
                    // f_19797_, or 0 when there is no player.
                    content.blockRendering().tiles().view(world, eye.f_82479_, eye.f_82480_, eye.f_82481_,
                            camera.m_90590_(), camera.m_90589_(), mc.f_91074_ == null ? 0 : mc.f_91074_.f_19797_);
                    ClassLoader loader = services.loader();
                    Class<?> entity = loader.loadClass("net.minecraft.entity.Entity");
                    Class<?> mcType = loader.loadClass("net.minecraft.client.Minecraft");
                    // The legacy client's field_71451_h is passed as the entity argument to both
                    // draw calls.
                    Object viewer = mcType.getField("field_71451_h").get(mcType.getMethod("func_71410_x").invoke(null));
                    // try-with-resources closes the frame after the primitives are collected,
                    // including when an invoke throws.
                    try (LegacyWorldGraphics.Frame frame = LegacyWorldGraphics.begin()) {
                        effects.getClass().getMethod("func_78874_a", entity, float.class).invoke(effects, viewer, partial);
                        effects.getClass().getMethod("func_78872_b", entity, float.class).invoke(effects, viewer, partial);
                        return services.items().resolveIcons(frame.primitives()).stream()
                                .filter(primitive -> !primitive.texture().endsWith(VANILLA_SHEET)).toList();
                    }
                });
                if (primitives.isEmpty()) return null;
                // Packed light: (15 << 4) = 240 in both halves, so 240 << 16 | 240 = 15728880.
                replay.render(primitives, event.getPoseStack(), mc.m_91269_().m_110104_(),
                        ((15 << 4) << 16) | (15 << 4), OverlayTexture.f_118083_);
                // m_109911_ is called on the same buffer source after the replay.
                mc.m_91269_().m_110104_().m_109911_();
                return null;
            });
        });
    }

    /**
     * Looked up fresh on every call, so a renderer replaced by bind is used from the next tick or
     * frame.
     */
    private static Object effects(LegacyServices services) throws Exception {
        Class<?> mc = services.loader().loadClass("net.minecraft.client.Minecraft");
        return mc.getField("field_71452_i").get(mc.getMethod("func_71410_x").invoke(null));
    }

    private interface Work { Object run() throws Exception; }
    /**
     * Catches Exception and LinkageError; other errors propagate. Only the first caught failure is
     * logged, and later ones are dropped silently.
     */
    private static void guard(Work work) {
        try { work.run(); }
        catch (Exception | LinkageError failure) {
            if (REPORTED.compareAndSet(false, true))
                LogUtils.getLogger().error("MFCL original effect renderer failed; later failures are not logged", failure);
        }
    }
}
