/*
 * Runs full-screen post-processing chains for legacy potion effects that the local player
 * currently has. After each frame's level render it works out the wanted effect keys from the
 * content bridge's shader map and closes chains no longer wanted. It then creates missing chains,
 * resizes all of them when the window size changes, and runs each active chain in insertion order.
 * All chains are closed when the level or player is gone, on resource reload, and at the end of
 * any tick without a level.
 */
package github.com.gengyoubo.mfcl.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;

final class LegacyPotionPostEffects {
    /**
     * Open chains by effect key; insertion order fixes the order in which they render.
     */
    private static final Map<String, PostChain> ACTIVE = new LinkedHashMap<>();
    /**
     * Keys whose chain failed to build. They are skipped every frame until a resource reload
     * clears the set.
     */
    private static final Set<String> FAILED = new HashSet<>();
    /**
     * Window size the chains were last resized to. close resets it to 0 so the next frame resizes
     * every chain.
     */
    private static int width, height;

    /**
     * Returns an immutable copy, so callers do not see later changes.
     */
    static Set<String> activeEffects() { return Set.copyOf(ACTIVE.keySet()); }

    static void install(ModernContentBridge content, IEventBus bus) {
        bus.addListener((RegisterClientReloadListenersEvent event) -> event.registerReloadListener((ResourceManagerReloadListener) manager ->
                {
                    // Chains are dropped on reload so they are rebuilt from the new resources, and
                    // keys that failed get another attempt.
                    close();
                    FAILED.clear();
                }));
        MinecraftForge.EVENT_BUS.addListener((RenderLevelStageEvent event) -> {
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null || mc.f_91074_ == null) { close(); return; }
            Map<String, ResourceLocation> shaders = content.potions().shaders();
            LinkedHashSet<String> wanted = new LinkedHashSet<>();
            // A key is wanted only when its effect resolves and m_21023_ on the local player
            // returns true for it.
            shaders.forEach((effectKey, resource) -> { MobEffect effect = content.potions().effect(effectKey); if (effect != null && mc.f_91074_.m_21023_(effect)) wanted.add(effectKey); });
            Iterator<Map.Entry<String, PostChain>> it = ACTIVE.entrySet().iterator();
            // Chains whose effect has ended are closed and removed before new ones are built.
            while (it.hasNext()) { Map.Entry<String, PostChain> entry = it.next(); if (!wanted.contains(entry.getKey())) { entry.getValue().close(); it.remove(); } }
            int w = mc.m_91268_().m_85441_(), h = mc.m_91268_().m_85442_();
            for (String key : wanted) {
                if (ACTIVE.containsKey(key) || FAILED.contains(key)) continue;
                try {
                    PostChain chain = new PostChain(mc.m_91097_(), mc.m_91098_(), mc.m_91385_(), shaders.get(key));
                    // A new chain is sized to the current window straight away.
                    chain.m_110025_(w, h);
                    ACTIVE.put(key, chain);
                } catch (Exception failure) {
                    FAILED.add(key);
                    LogUtils.getLogger().error("MFCL original potion screen filter failed: {}", key, failure);
                }
            }
            // When the size differs from the stored one, every chain is resized, including ones
            // just created.
            if (w != width || h != height) { ACTIVE.values().forEach(pass -> pass.m_110025_(w, h)); width = w; height = h; }
            if (ACTIVE.isEmpty()) return;
            RenderSystem.disableBlend(); RenderSystem.disableDepthTest(); RenderSystem.resetTextureMatrix();
            try {
                // Chains run one after another in ACTIVE's insertion order, each with the frame's
                // partial tick.
                for (PostChain chain : ACTIVE.values()) chain.m_110023_(event.getPartialTick());
            } finally {
                // Runs even if a chain throws, calling m_83947_(false) on the main render target
                // and re-enabling depth testing.
                mc.m_91385_().m_83947_(false); RenderSystem.enableDepthTest();
            }
        });
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> {
            // Closes the chains at the end of any tick without a level, including ticks where no
            // frame reaches AFTER_LEVEL.
            if (event.phase == TickEvent.Phase.END && Minecraft.m_91087_().f_91073_ == null) close();
        });
    }

    private static void close() { ACTIVE.values().forEach(PostChain::close); ACTIVE.clear(); width = 0; height = 0; }
}
