/*
 * Adds a player render layer that draws the legacy ExtraUtilities angel ring wings. install
 * registers the layer only when an angelRing item is declared. capture enters the legacy context,
 * copies the modern player's timing and ability flag onto the legacy side, and fires the legacy
 * renderWings handler. It records the emitted geometry into a LegacyWorldGraphics frame. The layer
 * then replays that geometry through LegacyBlockEntityRenderer, positioned by the model body
 * part's transform. The legacy handler and renderer objects are static and shared by every layer
 * instance.
 */
package github.com.gengyoubo.mfcl.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.bridge.LegacyVertexStream;
import github.com.gengyoubo.mfcl.bridge.LegacyWorldGraphics;
import github.com.gengyoubo.mfcl.bridge.LegacyWorlds;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.IEventBus;

public final class ExtraUtilitiesWings
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private final ModernContentBridge content;
    private final LegacyBlockEntityRenderer replay;
    /**
     * Starts at zero so rendering is tried at once; it is per layer instance, so each skin's layer
     * backs off separately after a failure.
     */
    private long retryAfter;
    private static Object handler, renderer;
    private static ClassLoader owner;
    /**
     * Counts frames whose wing geometry was replayed; never reset.
     */
    static long renderedFrames;

    private ExtraUtilitiesWings(RenderLayerParent<AbstractClientPlayer,
            PlayerModel<AbstractClientPlayer>> parent, ModernContentBridge content) {
        super(parent);
        this.content = content;
        this.replay = new LegacyBlockEntityRenderer(content);
    }

    @SuppressWarnings("unchecked")
    static void install(ModernContentBridge content, IEventBus bus) {
        // Without an angelRing declaration no listener is added and no layer exists.
        if (content.declarations().items().stream()
                .noneMatch(item -> item.key().equals("ExtraUtilities:angelRing"))) return;
        bus.addListener((EntityRenderersEvent.AddLayers event) -> {
            // One layer per non-null skin renderer, each with its own replay renderer and
            // back-off.
            for (String skin : event.getSkins()) {
                PlayerRenderer parent = event.getSkin(skin);
                if (parent != null)
                    parent.m_115326_(new ExtraUtilitiesWings((RenderLayerParent) parent, content));
            }
        });
    }

    /**
     * Returns an empty list unless the legacy flyingPlayers map holds a positive Integer for the
     * player's name. It is also empty when the player's level has no bound legacy world or that
     * world has no entity with the player's UUID. For example, a style of 0 yields nothing.
     */
    public static List<LegacyVertexStream.Primitive> capture(
            ModernContentBridge content, AbstractClientPlayer player, float partial)
            throws Exception {
        return content.services().items().inLegacy(() -> {
            LegacyServices services = content.services();
            ClassLoader loader = services.loader();
            Class<?> type = loader.loadClass("com.rwtema.extrautils.EventHandlerClient");
            Map<?, ?> players = (Map<?, ?>) type.getField("flyingPlayers").get(null);
            Object style = players.get(player.m_36316_().getName());
            if (!(style instanceof Integer value) || value <= 0) return List.of();

            Object world = services.worlds().findBound(player.m_9236_());
            if (world == null) return List.of();
            Object actor = LegacyWorlds.entity(world, player.m_20148_());
            if (actor == null) return List.of();

            // The legacy handler and renderer are rebuilt whenever the legacy class loader changes.
            if (owner != loader) {
                handler = type.getConstructor().newInstance();
                renderer = loader.loadClass("net.minecraft.client.renderer.entity.RenderPlayer")
                        .getConstructor().newInstance();
                owner = loader;
            }
            // The legacy handler reads its animation clock from these static fields, so they are
            // set to the current game time and partial tick on every capture.
            Field time = type.getDeclaredField("time");
            time.setAccessible(true);
            time.setLong(null, player.m_9236_().m_46467_());
            Field fraction = type.getDeclaredField("renderTickTime");
            fraction.setAccessible(true);
            fraction.setFloat(null, partial);
            // Copies the modern ability flag f_35935_ into the legacy capabilities field before
            // the handler reads it.
            Object caps = loader.loadClass("net.minecraft.entity.player.EntityPlayer")
                    .getField("field_71075_bZ").get(actor);
            caps.getClass().getField("field_75100_b").setBoolean(caps,
                    player.m_150110_().f_35935_);

            Class<?> event = loader.loadClass(
                    "net.minecraftforge.client.event.RenderPlayerEvent$Specials$Post");
            Object post = event.getConstructor(
                    loader.loadClass("net.minecraft.entity.player.EntityPlayer"),
                    loader.loadClass("net.minecraft.client.renderer.entity.RenderPlayer"),
                    float.class).newInstance(actor, renderer, partial);
            // Primitives emitted during renderWings are collected by the frame; they are taken
            // before try-with-resources closes it, and it closes even if the invocation throws.
            try (LegacyWorldGraphics.Frame frame = LegacyWorldGraphics.begin()) {
                type.getMethod("renderWings", event).invoke(handler, post);
                return frame.primitives();
            }
        });
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
                       AbstractClientPlayer player, float swing, float amount, float partial,
                       float age, float yaw, float pitch) {
        // Skips players for which m_20145_ is true, and skips every player while the back-off is
        // active.
        if (player.m_20145_() || System.nanoTime() < retryAfter) return;
        try {
            List<LegacyVertexStream.Primitive> geometry =
                    capture(content, player, partial);
            if (geometry.isEmpty()) return;
            // The push and the pop in finally keep the caller's pose balanced even when replay
            // throws.
            pose.m_85836_();
            try {
                // Applies the body part's transform so the wings follow the body's movement.
                this.m_117386_().f_102810_.m_104299_(pose);
                replay.render(geometry, pose, buffers, light, OverlayTexture.f_118083_);
                renderedFrames++;
            } finally {
                pose.m_85849_();
            }
        } catch (Exception | LinkageError failure) {
            retryAfter = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
            LogUtils.getLogger().error(
                    "MFCL cannot render original angel ring wings; retrying in 5 seconds", failure);
        }
    }
}
