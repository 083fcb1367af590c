/*
 * Registers /debug thaumcraft resetresearch with an optional player argument, gated by m_6761_(2).
 * The command wipes a player's completed research in the legacy runtime, grants again every
 * research marked auto-unlock, and sends sync packets to that player. Without an argument, the
 * target is the source's m_81375_. The outer reset resolves the active bridge, maps the player to
 * a legacy actor through withApiPlayer and turns failures into chat errors. The inner reset does
 * the reflective work and returns the grant count.
 */
package github.com.gengyoubo.mfcl.compat.thaumcraft;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import github.com.gengyoubo.mfcl.bridge.LegacyObjects;
import github.com.gengyoubo.mfcl.content.ModernContentBridge;

import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

final class ThaumcraftResearchCommand {

    private ThaumcraftResearchCommand() {
    }

    /**
     * The casts through Object pin each builder to LiteralArgumentBuilder<CommandSourceStack>, so
     * that the nested then calls type-check.
     */
    @SuppressWarnings("unchecked")
    static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                (LiteralArgumentBuilder<CommandSourceStack>) (Object) Commands.m_82127_("debug")
                        .then((LiteralArgumentBuilder<CommandSourceStack>) (Object) Commands.m_82127_("thaumcraft")
                                .requires(source -> source.m_6761_(2))
                                .then((LiteralArgumentBuilder<CommandSourceStack>) (Object) Commands.m_82127_("resetresearch")
                                        .executes(context -> reset(context,
                                                context.getSource().m_81375_()))
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .executes(context -> reset(context,
                                                        EntityArgument.m_91474_(context, "player")))))));
    }

    /**
     * Returns 1 on success and 0 when no bridge is active or any RuntimeException escapes. Checked
     * reflection errors reach that catch because they are wrapped in IllegalStateException inside
     * the lambda.
     */
    private static int reset(CommandContext<CommandSourceStack> context, ServerPlayer player) {
        var bridge = ModernContentBridge.active();
        if (bridge == null) {
            context.getSource().m_81352_(Component.m_237113_("MFCL legacy runtime is unavailable"));
            return 0;
        }
        var loader = bridge.services().loader();
        try {
            int granted = bridge.withApiPlayer(player, actor -> {
                try {
                    return reset(loader, actor);
                } catch (Exception exception) {
                    throw new IllegalStateException(exception);
                }
            });
            // The true flag passes the success line on as a broadcast. For example, 12 grants
            // yield "(12 initial entries)".
            context.getSource().m_288197_(() -> Component.m_237113_(
                    "Reset Thaumcraft research of " + player.m_7755_().getString() + " ("
                            + granted + " initial entries)"), true);
            return 1;
        } catch (RuntimeException exception) {
            context.getSource().m_81352_(Component.m_237113_(
                    "Thaumcraft research reset failed: " + exception));
            return 0;
        }
    }

    /**
     * Order matters: the player's completed set is removed first, so completeResearch grants into
     * an empty record, and the packets go out only after all grants.
     */
    private static int reset(ClassLoader loader, Object actor) throws Exception {
        var proxy = ThaumcraftReflection.proxy(loader);
        var knowledge = proxy.getClass().getMethod("getPlayerKnowledge").invoke(proxy);
        // The legacy player name is the map key. Removing it drops every completed entry for that
        // player, and an absent name is a no-op.
        String playerName = LegacyObjects.playerName(actor);
        ((Map<?, ?>) knowledge.getClass().getField("researchCompleted").get(knowledge))
                .remove(playerName);

        var manager = proxy.getClass().getMethod("getResearchManager").invoke(proxy);
        var completeResearch = manager.getClass().getMethod("completeResearch",
                loader.loadClass("net.minecraft.entity.player.EntityPlayer"), String.class);
        int granted = 0;
        var categories = loader.loadClass("thaumcraft.api.research.ResearchCategories");
        // Walks every research in every category and grants each one whose isAutoUnlock is true.
        // Two categories with 3 and 2 such entries give granted = 5, and a key listed in two
        // categories is granted and counted twice.
        for (Object category : ((Map<?, ?>) categories.getField("researchCategories").get(null))
                .values()) {
            for (Object research : ((Map<?, ?>) category.getClass()
                    .getField("research").get(category)).values()) {
                if ((Boolean) research.getClass().getMethod("isAutoUnlock")
                        .invoke(research)) {
                    completeResearch.invoke(manager, actor, research.getClass().getField("key")
                            .get(research));
                    granted++;
                }
            }
        }

        // A PacketSyncWipe goes to the actor first, then the warp packets, all through the same
        // sendTo.
        var wrapper = ThaumcraftReflection.packetHandler(loader);
        var message = loader.loadClass("cpw.mods.fml.common.network.simpleimpl.IMessage");
        var sendTo = wrapper.getClass().getMethod("sendTo", message,
                loader.loadClass("net.minecraft.entity.player.EntityPlayerMP"));
        String prefix = "thaumcraft.common.lib.network.playerdata.";
        sendTo.invoke(wrapper, loader.loadClass(prefix + "PacketSyncWipe")
                .getConstructor().newInstance(), actor);
        var warp = loader.loadClass(prefix + "PacketSyncWarp").getConstructor(
                loader.loadClass("net.minecraft.entity.player.EntityPlayer"), byte.class);
        // The byte loop runs for type 0, 1 and 2, so it sends exactly three PacketSyncWarp
        // messages.
        for (byte type = 0; type < 3; type++) {
            sendTo.invoke(wrapper, warp.newInstance(actor, type), actor);
        }
        return granted;
    }
}
