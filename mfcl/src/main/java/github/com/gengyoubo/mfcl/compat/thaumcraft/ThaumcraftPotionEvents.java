/*
 * Reproduces three legacy potion and warp hooks on the modern server. install resolves every
 * reflected class, method and field first, and creates one legacy handler, so a missing class
 * fails install before any listener is registered. A player tick listener then runs checkDeathGaze
 * and checkWarpEvent on the legacy actor at fixed tick intervals. A use-item-finish listener
 * forwards to finishedUsingItem while the player has the unhunger effect. Both listeners call
 * legacy code through content.players().callback and rethrow failures as IllegalStateException.
 */
package github.com.gengyoubo.mfcl.compat.thaumcraft;

import github.com.gengyoubo.mfcl.api.LegacyEvents;
import github.com.gengyoubo.mfcl.bridge.LegacyClientData;
import github.com.gengyoubo.mfcl.bridge.LegacyModAdapter;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;

final class ThaumcraftPotionEvents {
    static void install(LegacyServices services) throws Exception {
        ClassLoader loader = services.loader();
        Class<?> playerType = loader.loadClass("net.minecraft.entity.player.EntityPlayer");
        Class<?> stack = loader.loadClass("net.minecraft.item.ItemStack");
        Method gaze = loader.loadClass("thaumcraft.common.lib.WarpEvents").getMethod("checkDeathGaze", playerType);
        Method warp = loader.loadClass("thaumcraft.common.lib.WarpEvents").getMethod("checkWarpEvent", playerType);
        Field wuss = loader.loadClass("thaumcraft.common.config.Config").getField("wuss");
        // This legacy field is overwritten with the modern f_19797_ before each legacy check.
        Field ticks = loader.loadClass("net.minecraft.entity.Entity").getField("field_70173_aa");
        Class<?> handlerType = loader.loadClass("thaumcraft.common.lib.events.EventHandlerEntity");
        // One handler instance is created here and shared by every finish event.
        Object handler = handlerType.getConstructor().newInstance();
        Class<?> finishType = loader.loadClass(
                "net.minecraftforge.event.entity.player.PlayerUseItemEvent$Finish");
        Method finish = handlerType.getMethod("finishedUsingItem", finishType);

        LegacyModAdapter.withHostContext(() -> {
            MinecraftForge.EVENT_BUS.addListener((TickEvent.PlayerTickEvent modern) -> {
                // Only END-phase ticks of server players are handled, and only when f_19797_ is a
                // positive multiple of 10. For example, 20 passes, while 0 and 25 return.
                if (modern.phase != TickEvent.Phase.END || !(modern.player instanceof ServerPlayer player)
                        || player.f_19797_ <= 0 || player.f_19797_ % 10 != 0) {
                    return;
                }
                ModernContentBridge content = ModernContentBridge.active();
                // The hooks are skipped when the bridge is absent, belongs to another services
                // object, is not registered, or is already forwarding LIVING_UPDATE.
                if (content == null || content.services() != services || !content.registered()
                        || content.players().forwarding(LegacyEvents.Kind.LIVING_UPDATE)) {
                    return;
                }
                boolean gazeDue = player.m_21023_(content.potions().effect("thaumcraft:deathgaze"));
                // 2000 is a multiple of 10, so the earlier filter never hides these ticks. At tick
                // 4000 warp is due unless the warpward effect is active, and at tick 3990 it is
                // not due.
                boolean warpDue = player.f_19797_ % 2000 == 0
                        && !player.m_21023_(content.potions().effect("thaumcraft:warpward"));
                if (!gazeDue && !warpDue) {
                    return;
                }
                try {
                    content.players().callback(player, actor -> {
                        // The tick counter is synced before either legacy check runs.
                        ticks.setInt(actor, player.f_19797_);
                        // The config flag is read on every call, so changing it takes effect
                        // without a reinstall, and when it is true warp is skipped.
                        if (warpDue && !wuss.getBoolean(null)) {
                            warp.invoke(null, actor);
                            // After a warp event, the actor's legacy data is read back and stored
                            // under mfcl_legacy_entity in the player's persistent data.
                            player.getPersistentData().m_128382_("mfcl_legacy_entity",
                                    services.playerData().read(actor));
                        }
                        if (gazeDue) {
                            gaze.invoke(null, actor);
                        }
                    });
                } catch (Exception failure) {
                    // The exception is rethrown unchecked, so it leaves the listener instead of
                    // being swallowed.
                    throw new IllegalStateException("Original TC4 potion/warp tick failed", failure);
                }
            });
            MinecraftForge.EVENT_BUS.addListener((LivingEntityUseItemEvent.Finish modern) -> {
                if (!(modern.getEntity() instanceof ServerPlayer player)) {
                    return;
                }
                ModernContentBridge content = ModernContentBridge.active();
                if (content == null || !player.m_21023_(content.potions().effect("thaumcraft:unhunger"))) {
                    return;
                }
                try {
                    // The modern stack is converted here, outside the callback, and the legacy
                    // item is built from it inside.
                    LegacyClientData.Stack used = content.gameplayStack(modern.getItem());
                    content.players().callback(player, actor -> {
                        Object item = services.items().materialize(used);
                        // The materialized item is passed as both stack arguments, with the modern
                        // use duration.
                        finish.invoke(handler, finishType.getConstructor(playerType, stack, int.class, stack)
                                .newInstance(actor, item, modern.getDuration(), item));
                    });
                } catch (Exception failure) {
                    throw new IllegalStateException("Original unnatural hunger cure failed", failure);
                }
            });
        });
    }
}
