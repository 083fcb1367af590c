/*
 * Draws placed legacy block entities by having the legacy tile renderer emit primitives and then
 * replaying them into the host's buffers. The per-frame method skips a tile when m_58901_ is true,
 * when the tile is in another level, when it has no legacy tile renderer, or when it is waiting
 * out a retry pause. Otherwise it sets the view from the camera, captures primitives placed
 * relative to the eye, and passes them to render. A failure pauses that tile for five seconds, and
 * a success clears the pause.
 */
package github.com.gengyoubo.mfcl.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.HostWorldAccess;
import github.com.gengyoubo.mfcl.bridge.LegacyVertexStream;
import github.com.gengyoubo.mfcl.content.LegacyBlockEntity;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Replays legacy tile rendering at the placed block position. */
public final class LegacyBlockEntityRenderer implements BlockEntityRenderer<LegacyBlockEntity> {
    private final ModernContentBridge bridge;
    /**
     * Per-tile nanoTime deadline before which drawing is skipped; weak keys let discarded tiles
     * drop out without explicit cleanup.
     */
    private final Map<LegacyBlockEntity, Long> retryAfter = new WeakHashMap<>();

    public LegacyBlockEntityRenderer(ModernContentBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void m_6922_(LegacyBlockEntity tile, float partial, PoseStack pose,
                        MultiBufferSource buffers, int light, int overlay) {
        // Only tiles whose level is the client's current level f_91073_ are drawn; the null test
        // comes first so two null levels cannot pass the identity check.
        if (tile.m_58901_() || tile.m_58904_() == null
                || tile.m_58904_() != Minecraft.m_91087_().f_91073_) {
            return;
        }
        BlockState state = tile.m_58900_();
        HostWorldAccess.Block cell = bridge.legacyBlock(state);
        if (!bridge.blockRendering().hasTileRenderer(cell.legacyKey(), cell.metadata())) {
            return;
        }
        // Tiles that failed recently are skipped until their retry time passes.
        if (System.nanoTime() < retryAfter.getOrDefault(tile, 0L)) {
            return;
        }
        try {
            Minecraft mc = Minecraft.m_91087_();
            Camera camera = mc.f_91063_.m_109153_();
            Vec3 eye = camera.m_90583_();
            // The view gets the eye position, the angles from m_90590_ and m_90589_, the player's
            // f_19797_ (0 without a player) and a snapshot of m_21205_ (null without a player).
            bridge.blockRendering().tiles().view(
                    bridge.services().worlds().bound(tile.m_58904_()),
                    eye.f_82479_, eye.f_82480_, eye.f_82481_,
                    camera.m_90590_(), camera.m_90589_(),
                    mc.f_91074_ == null ? 0 : mc.f_91074_.f_19797_,
                    mc.f_91074_ == null ? null : bridge.renderSnapshot(mc.f_91074_.m_21205_()));
            BlockPos pos = tile.m_58899_();
            // Capture receives the block origin relative to the eye, so a block at x=10 seen from
            // x=8.5 is passed 1.5.
            List<LegacyVertexStream.Primitive> primitives = bridge.blockRendering().tiles()
                    .capture(tile.legacyOrNull(), partial, pos.m_123341_() - eye.f_82479_,
                            pos.m_123342_() - eye.f_82480_, pos.m_123343_() - eye.f_82481_);
            render(primitives, pose, buffers, light, overlay);
            // Removing the entry after a success means a recovered tile is not paused again until
            // it fails again.
            retryAfter.remove(tile);
        } catch (Exception | LinkageError failure) {
            // LinkageError is caught too, so mismatched legacy classes pause the tile instead of
            // escaping the frame; each retry that still fails logs again.
            retryAfter.put(tile, System.nanoTime() + TimeUnit.SECONDS.toNanos(5));
            LogUtils.getLogger().error("Cannot render placed legacy tile {} at {}; retrying in 5 seconds",
                    cell, tile.m_58899_(), failure);
        }
    }

    /** Replays captured tile primitives, grouped by texture and render state. */
    public void render(List<LegacyVertexStream.Primitive> primitives, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        Function<ResourceLocation, TextureAtlasSprite> atlas = Minecraft.m_91087_()
                .m_91258_(InventoryMenu.f_39692_);
        // Only adjacent primitives with equal texture and state merge, so the sequence A, B, A
        // gives three groups; first then jumps to end.
        for (int first = 0; first < primitives.size();) {
            LegacyVertexStream.Primitive primitive = primitives.get(first);
            int end = first + 1;
            while (end < primitives.size()
                    && primitives.get(end).texture().equals(primitive.texture())
                    && primitives.get(end).state().equals(primitive.state())) {
                ++end;
            }
            List<LegacyVertexStream.Primitive> group = primitives.subList(first, end);
            // A path containing textures/ is bound as its own resource; any other path is looked
            // up as a sprite on the InventoryMenu.f_39692_ atlas.
            boolean standalone = primitive.texture().contains("textures/");
            ResourceLocation texture = standalone
                    ? ResourceLocation.parse(bridge.pack().worldResource(primitive.texture()))
                    : InventoryMenu.f_39692_;
            RenderType type = LegacyRenderTypes.get(texture, primitive.state());
            // Additive blending (destination factor GL_ONE) renders at full brightness.
            int brightness = primitive.state().blend()
                    && primitive.state().destinationBlend() == 1 ? 0xF000F0 : light;
            if (standalone) {
                LegacyWorldRenderer.replayStandalone(pose, buffers.m_6299_(type), group,
                        brightness, overlay);
            } else {
                LegacyWorldRenderer.replay(pose, buffers.m_6299_(type),
                        atlas.apply(ResourceLocation.parse(bridge.pack().worldTexture(primitive.texture()))),
                        group, brightness, overlay);
            }
            // For an immediate BufferSource, m_109912_ is called with the group's type after each
            // group; other sources get no such call.
            if (buffers instanceof MultiBufferSource.BufferSource immediate) {
                immediate.m_109912_(type);
            }
            first = end;
        }
    }

    @Override
    public boolean m_5932_(LegacyBlockEntity tile) {
        return true;
    }
}
