/*
 * Draws a hosted original entity: the entity hosting service renders it at a camera-relative
 * position and its primitives are replayed through a LegacyBlockEntityRenderer with the given
 * pose, buffers and light. Before each render the original tile view is synced to the camera. A
 * failure for an entity class stops rendering that class for five seconds.
 */
package github.com.gengyoubo.mfcl.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyVertexStream;
import github.com.gengyoubo.mfcl.content.LegacyHostedEntity;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;

/** Renders a hosted original entity by replaying its immediate-mode output. */
public final class LegacyHostedEntityRenderer extends EntityRenderer<LegacyHostedEntity> {
    private final ModernContentBridge bridge;
    private final LegacyBlockEntityRenderer replay;
    /**
     * System.nanoTime deadlines per original class, shared by all entities of that class; a class
     * with no entry maps to 0 and renders at once.
     */
    private final Map<Class<?>, Long> retryAfter = new HashMap<>();

    public LegacyHostedEntityRenderer(EntityRendererProvider.Context context, ModernContentBridge bridge) {
        super(context);
        this.bridge = bridge;
        replay = new LegacyBlockEntityRenderer(bridge);
        f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(LegacyHostedEntity entity, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        Object original = entity.legacyOrNull();
        // Skips entities without an original object, and any entity whose class is still inside
        // its back-off window.
        if(original == null || System.nanoTime() < retryAfter.getOrDefault(original.getClass(), 0L)) return;
        try {
            Minecraft mc = Minecraft.m_91087_();
            Camera camera = mc.f_91063_.m_109153_();
            Vec3 eye = camera.m_90583_();
            Object world = bridge.services().worlds().findBound(entity.m_9236_());
            // Without a bound original world nothing is drawn, and this is not counted as a
            // failure.
            if(world == null) return;
            // Sync the original tile view with the current camera before rendering.
            bridge.blockRendering().tiles().view(world, eye.f_82479_, eye.f_82480_, eye.f_82481_, camera.m_90590_(),
                    camera.m_90589_(), mc.f_91074_ == null ? 0 : mc.f_91074_.f_19797_);
            // Position is interpolated by the partial tick between the previous and current
            // coordinates, then made relative to the camera eye; yaw is interpolated the same way.
            double x = Mth.m_14139_(partial, entity.f_19854_, entity.m_20185_()) - eye.f_82479_;
            double y = Mth.m_14139_(partial, entity.f_19855_, entity.m_20186_()) - eye.f_82480_;
            double z = Mth.m_14139_(partial, entity.f_19856_, entity.m_20189_()) - eye.f_82481_;
            List<LegacyVertexStream.Primitive> primitives = bridge.services().entityHosting().render(
                    original, x, y, z, Mth.m_14179_(partial, entity.f_19859_, entity.m_146908_()), partial);
            // hurtFlash switches the overlay from the default constant to one built from the
            // OverlayTexture helpers.
            replay.render(primitives, pose, buffers, light, entity.hurtFlash()
                    ? OverlayTexture.m_118093_(OverlayTexture.m_118088_(0.0F), OverlayTexture.m_118096_(true))
                    : OverlayTexture.f_118083_);
        } catch(Exception | LinkageError failure) {
            // LinkageError is caught as well, so a class that fails to link backs off for 5
            // seconds instead of breaking the frame; the deadline is keyed by class, not entity.
            retryAfter.put(original.getClass(), System.nanoTime() + TimeUnit.SECONDS.toNanos(5));
            LogUtils.getLogger().error("Cannot render hosted original entity {}; retrying in 5 seconds",
                    original.getClass().getName(), failure);
        }
    }

    @Override public ResourceLocation m_5478_(LegacyHostedEntity entity) { return InventoryMenu.f_39692_; }
}
