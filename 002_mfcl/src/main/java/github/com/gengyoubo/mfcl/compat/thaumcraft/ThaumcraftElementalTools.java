/*
 * Adds a player tick listener that, at the END phase, writes 0 into a reflected int field of a
 * server player's connection. It acts only when m_6117_ is true and the item from m_21211_ is the
 * bridged "Thaumcraft:ItemSwordElemental". It also requires the active content bridge to carry the
 * same services object that install was given.
 */
package github.com.gengyoubo.mfcl.compat.thaumcraft;

import github.com.gengyoubo.mfcl.bridge.LegacyModAdapter;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.lang.reflect.Field;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

final class ThaumcraftElementalTools {
    /**
     * Looked up once by the name f_9737_ on ServerGamePacketListenerImpl. The listener writes it
     * on each player's f_8906_ connection.
     */
    private static final Field FLOAT_TICKS =
        ObfuscationReflectionHelper.findField(ServerGamePacketListenerImpl.class, "f_9737_");

    private ThaumcraftElementalTools() {
    }

    static void install(LegacyServices services) throws Exception {
        // Resets the server's floating counter while the player is using the elemental sword.
        LegacyModAdapter.withHostContext(() -> MinecraftForge.EVENT_BUS.addListener((TickEvent.PlayerTickEvent event) -> {
            if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player) || !player.m_6117_()) return;
            ModernContentBridge content = ModernContentBridge.active();
            // Services are compared by identity, so a listener left from an earlier install does
            // nothing while a different services instance is active.
            if (content == null || content.services() != services) return;
            if (player.m_21211_().m_41720_() !=
                content.items().get("Thaumcraft:ItemSwordElemental")) return;
            try {
                FLOAT_TICKS.setInt(player.f_8906_, 0);
            } catch (IllegalAccessException error) {
                throw new IllegalStateException("Cannot apply TC4 sword floating counter reset", error);
            }
        }));
    }
}
