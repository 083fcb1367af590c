/*
 * Adds a Forge player tick listener that, in the END phase for a ServerPlayer whose m_6117_ is
 * true and whose m_21211_ stack is the legacy Thaumcraft:ItemSwordElemental, sets field f_9737_ of
 * that player's f_8906_ listener to 0. The listener does nothing while the active content bridge
 * is missing or belongs to different services, so it stays registered but idle across bridge
 * changes.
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
     * Looked up once when the class initialises and written on every qualifying tick.
     */
    private static final Field FLOAT_TICKS = ObfuscationReflectionHelper.findField(
            ServerGamePacketListenerImpl.class, "f_9737_");

    private ThaumcraftElementalTools() {
    }

    static void install(LegacyServices services) throws Exception {
        LegacyModAdapter.withHostContext(() -> MinecraftForge.EVENT_BUS.addListener(
                (TickEvent.PlayerTickEvent event) -> {
            if (event.phase != TickEvent.Phase.END
                    || !(event.player instanceof ServerPlayer player) || !player.m_6117_()) {
                return;
            }
            ModernContentBridge content = ModernContentBridge.active();
            if (content == null || content.services() != services) {
                return;
            }
            if (!content.is(player.m_21211_(), "Thaumcraft:ItemSwordElemental")) {
                return;
            }
            try {
                FLOAT_TICKS.setInt(player.f_8906_, 0);
            } catch (IllegalAccessException failure) {
                throw new IllegalStateException(
                        "Cannot apply TC4 sword floating counter reset", failure);
            }
        }));
    }
}
