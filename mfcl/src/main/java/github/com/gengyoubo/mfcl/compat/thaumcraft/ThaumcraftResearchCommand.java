/*
 * Resets a legacy Thaumcraft player's research from a modern debug command, working through the
 * active content bridge. register builds the command tree, and both branches end in the first
 * reset. That reset checks the bridge, runs the reflective reset inside the bridge's API player
 * context and reports the outcome to the sender. The second reset reaches the legacy proxy,
 * research tables and packet handler through the bridge's class loader. It clears completed
 * research, re-completes auto-unlock entries and sends sync packets.
 */
package github.com.gengyoubo.mfcl.compat.thaumcraft;

import com.mojang.brigadier.context.CommandContext;

import github.com.gengyoubo.mfcl.bridge.LegacyObjects;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * Adds /debug thaumcraft resetresearch [player] for permission level 2.
 */
final class ThaumcraftResearchCommand {
    private ThaumcraftResearchCommand() {
    }

    static void register(RegisterCommandsEvent event) {
        // Without the "player" argument, the player is taken from the command source itself; with
        // it, the named player is reset.
        event.getDispatcher().register(Commands.m_82127_("debug")
                .then(Commands.m_82127_("thaumcraft")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("resetresearch")
                                .executes(context -> reset(context, context.getSource().m_81375_()))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(context -> reset(context,
                                                EntityArgument.m_91474_(context, "player")))))));
    }

    /**
     * Returns 1 on success and 0 when the bridge is absent or the reset throws.
     */
    private static int reset(CommandContext<CommandSourceStack> context, ServerPlayer player) {
        ModernContentBridge content = ModernContentBridge.active();
        if (content == null) {
            context.getSource().m_81352_(Component.m_237113_("MFCL legacy runtime is unavailable"));
            // Returning 0 reports failure to the dispatcher.
            return 0;
        }
        // The loader is read once, before the callback, so the lambda can load legacy classes by
        // name.
        ClassLoader loader = content.services().loader();
        try {
            // Checked exceptions are wrapped so they can leave the callback. They are caught below
            // as RuntimeException and shown to the sender.
            int restored = content.withApiPlayer(player, actor -> {
                try {
                    return reset(loader, actor);
                } catch (Exception failure) {
                    throw new IllegalStateException(failure);
                }
            });
            // The count returned through the callback is shown in the feedback, for example "(4
            // initial entries)".
            context.getSource().m_288197_(() -> Component.m_237113_("Reset Thaumcraft research of "
                    + player.m_7755_().getString() + " (" + restored + " initial entries)"), true);
            return 1;
        } catch (RuntimeException failure) {
            context.getSource().m_81352_(Component.m_237113_("Thaumcraft research reset failed: " + failure));
            return 0;
        }
    }

    /**
     * Clears the player's completed research, re-grants auto-unlock entries, then sends the wipe
     * and warp sync packets to that player. Returns the re-grant count.
     */
    private static int reset(ClassLoader loader, Object actor) throws Exception {
        Object proxy = ThaumcraftReflection.proxy(loader);
        Object knowledge = proxy.getClass().getMethod("getPlayerKnowledge").invoke(proxy);
        // Completed research is keyed by player name, so removing that one entry drops all of the
        // player's completed research; an absent name leaves the map unchanged.
        String name = LegacyObjects.playerName(actor);
        ((Map<?, ?>) knowledge.getClass().getField("researchCompleted").get(knowledge)).remove(name);

        Object manager = proxy.getClass().getMethod("getResearchManager").invoke(proxy);
        // The method is found by its legacy parameter types, EntityPlayer and String, loaded
        // through the same loader.
        Method complete = manager.getClass().getMethod("completeResearch",
                loader.loadClass("net.minecraft.entity.player.EntityPlayer"), String.class);
        // researchCategories is a static field, so it is read with a null target.
        Map<?, ?> categories = (Map<?, ?>) loader.loadClass("thaumcraft.api.research.ResearchCategories")
                .getField("researchCategories").get(null);
        int restored = 0;
        for (Object category : categories.values()) {
            for (Object research : ((Map<?, ?>) category.getClass().getField("research").get(category)).values()) {
                // Every auto-unlock entry in every category counts. For example, categories
                // holding 3 and 1 such entries give 4.
                if ((Boolean) research.getClass().getMethod("isAutoUnlock").invoke(research)) {
                    // The entry's key field supplies the String argument of completeResearch.
                    complete.invoke(manager, actor, research.getClass().getField("key").get(research));
                    restored++;
                }
            }
        }

        Object wrapper = ThaumcraftReflection.packetHandler(loader);
        Method send = wrapper.getClass().getMethod("sendTo",
                loader.loadClass("cpw.mods.fml.common.network.simpleimpl.IMessage"),
                loader.loadClass("net.minecraft.entity.player.EntityPlayerMP"));
        String packets = "thaumcraft.common.lib.network.playerdata.";
        // The wipe packet is sent first, followed by the warp packets, all to the same actor.
        send.invoke(wrapper, loader.loadClass(packets + "PacketSyncWipe").getConstructor().newInstance(), actor);
        Constructor<?> warp = loader.loadClass(packets + "PacketSyncWarp")
                .getConstructor(loader.loadClass("net.minecraft.entity.player.EntityPlayer"), byte.class);
        // One PacketSyncWarp is sent for each type byte 0, 1 and 2, the same as in
        // ThaumcraftScanner.synchronize.
        for (byte type = 0; type < 3; ++type) {
            // The byte loop variable is boxed for the constructor's byte parameter.
            send.invoke(wrapper, warp.newInstance(actor, type), actor);
        }
        return restored;
    }
}
