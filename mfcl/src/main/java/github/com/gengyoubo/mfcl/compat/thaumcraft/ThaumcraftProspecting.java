/*
 * Draws Thaumcraft's scanned-block overlay in the modern world renderer by running Thaumcraft's
 * own drawing code and replaying what it emits. install registers a Forge listener that, on the
 * AFTER_PARTICLES stage of each frame, calls capture with the current time and passes any
 * primitives to a LegacyBlockEntityRenderer. capture runs inside the legacy item context. It
 * reaches Thaumcraft's render handler through reflection on the legacy class loader, feeds the
 * camera into the tile view, and records the handler's draw calls in a LegacyWorldGraphics frame.
 * Failures are caught in the listener and logged at most once through the shared REPORTED flag.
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
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;

/** Replays Thaumcraft's scanned-block overlay through MFCL's render buffers. */
public final class ThaumcraftProspecting {
    /**
     * Shared by every frame's listener call, so only the first overlay failure is logged and later
     * ones are dropped without a message.
     */
    private static final AtomicBoolean REPORTED = new AtomicBoolean();

    private ThaumcraftProspecting() {
    }

    static void install(LegacyServices services) {
        // Built once at install time and reused for every frame.
        LegacyBlockEntityRenderer replay = new LegacyBlockEntityRenderer(ModernContentBridge.active());
        MinecraftForge.EVENT_BUS.addListener((RenderLevelStageEvent event) -> {
            // The overlay is replayed once per frame, after particles.
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
            try {
                List<LegacyVertexStream.Primitive> primitives = capture(
                        services,
                        event.getPartialTick(),
                        System.currentTimeMillis());
                // An empty capture returns before any buffer work, so frames with no scan touch no
                // render buffers.
                if (primitives.isEmpty()) return;
                var minecraft = Minecraft.m_91087_();
                var buffers = minecraft.m_91269_().m_110104_();
                replay.render(
                        primitives,
                        event.getPoseStack(),
                        buffers,
                        15728880,
                        OverlayTexture.f_118083_);
                // Called only after primitives were rendered, on the same buffer source that
                // replay.render wrote into.
                buffers.m_109911_();
            } catch (Exception | LinkageError failure) {
                ThaumcraftReflection.reportOnce(
                        REPORTED,
                        "MFCL TC4 prospecting overlay failed",
                        failure);
            }
        });
    }

    /**
     * Calls Thaumcraft's own showScannedBlocks inside the legacy context and collects
     * the primitives it draws. Returns an empty list when there is no world, player or
     * active scan.
     */
    public static List<LegacyVertexStream.Primitive> capture(
            LegacyServices services,
            float partialTick,
            long scanTime) throws Exception {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null || client.f_91074_ == null) return List.of();
        return services.items().inLegacy(() -> {
            ModernContentBridge content = ModernContentBridge.active();
            ClassLoader loader = services.loader();
            Object thaumcraft = loader.loadClass("thaumcraft.common.Thaumcraft")
                    .getField("instance")
                    .get(null);
            Object renderer = thaumcraft.getClass()
                    .getField("renderEventHandler")
                    .get(thaumcraft);
            // A null handler, or a scanCount no later than scanTime, yields no primitives; for
            // example, scanCount equal to scanTime already counts as expired because the test is
            // <=.
            if (renderer == null) return List.of();
            // Nothing to draw once the scan has expired.
            if (renderer.getClass().getField("scanCount").getLong(renderer) <= scanTime) {
                return List.of();
            }
            // The camera position, the two camera values and the player's f_19797_ go into the
            // legacy tile view before showScannedBlocks runs.
            var camera = client.f_91063_.m_109153_();
            var eye = camera.m_90583_();
            Object legacyLevel = services.worlds().bound(client.f_91073_);
            content.blockRendering().tiles().view(
                    legacyLevel,
                    eye.f_82479_, eye.f_82480_, eye.f_82481_,
                    camera.m_90590_(), camera.m_90589_(),
                    client.f_91074_.f_19797_);
            Class<?> minecraftType = loader.loadClass("net.minecraft.client.Minecraft");
            // showScannedBlocks takes the legacy EntityPlayer type, so the player is fetched from
            // the legacy Minecraft class found through the legacy loader rather than from the
            // modern client.
            Object legacyClient = minecraftType.getMethod("func_71410_x").invoke(null);
            Object legacyPlayer = minecraftType.getField("field_71439_g").get(legacyClient);
            try (LegacyWorldGraphics.Frame frame = LegacyWorldGraphics.begin()) {
                renderer.getClass().getMethod(
                                "showScannedBlocks",
                                float.class,
                                loader.loadClass("net.minecraft.entity.player.EntityPlayer"),
                                long.class)
                        .invoke(renderer, partialTick, legacyPlayer, scanTime);
                // Icons are resolved while the frame is still open, because the primitives are
                // read from the frame before try-with-resources closes it.
                return services.items().resolveIcons(frame.primitives());
            }
        });
    }
}
