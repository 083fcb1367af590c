package github.com.gengyoubo.mfcl.content;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import github.com.gengyoubo.mfcl.bridge.LegacyTravel;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * Adds /legacy &lt;command line&gt;, which runs the line through the original server's command
 * manager as the player's original actor, so the commands the legacy mods registered there can be
 * used on the host.
 */
final class LegacyCommands {
    private LegacyCommands() {
    }

    static void install(ModernContentBridge content) {
        MinecraftForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> event.getDispatcher().register(
                Commands.m_82127_("legacy").then(Commands.m_82129_("command", StringArgumentType.greedyString())
                        .executes(context -> run(content, context)))));
    }

    private static int run(ModernContentBridge content, CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        String line = StringArgumentType.getString(context, "command");
        int[] result = {0};
        try {
            boolean bound = content.withServerActor(player, actor -> result[0] = execute(actor, line));
            if (!bound) {
                context.getSource().m_81352_(Component.m_237113_("No original world is bound to this level"));
                return 0;
            }
        } catch (Exception failure) {
            context.getSource().m_81352_(Component.m_237113_("Original command failed: " + failure));
            return 0;
        }
        return result[0];
    }

    /** Runs the line with the original command manager; its result is the command's success count. */
    private static int execute(Object actor, String line) throws Exception {
        ClassLoader loader = actor.getClass().getClassLoader();
        Object server = LegacyTravel.legacyServer(actor);
        if (server == null) throw new IllegalStateException("No original server is running");
        Object manager = loader.loadClass("net.minecraft.server.MinecraftServer").getMethod("func_71187_D").invoke(server);
        Object count = loader.loadClass("net.minecraft.command.ICommandManager")
                .getMethod("func_71556_a", loader.loadClass("net.minecraft.command.ICommandSender"), String.class)
                .invoke(manager, actor, line);
        return (Integer) count;
    }
}
