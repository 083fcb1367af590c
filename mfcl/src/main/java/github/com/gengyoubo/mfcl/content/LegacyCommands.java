package github.com.gengyoubo.mfcl.content;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import github.com.gengyoubo.mfcl.bridge.LegacyBlockLogic;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * Adds the client command /legacy &lt;command line&gt;, which runs the line through the original
 * client's command handler as the original client player, on the client thread where that client
 * lives, so the client commands the legacy mods registered there can be used on the host. What the
 * command says to the player is shown in chat.
 */
final class LegacyCommands {
    private LegacyCommands() {
    }

    static void install(ModernContentBridge content) {
        MinecraftForge.EVENT_BUS.addListener((RegisterClientCommandsEvent event) -> event.getDispatcher().register(
                Commands.m_82127_("legacy").then(Commands.m_82129_("command", StringArgumentType.greedyString())
                        .executes(context -> run(content, context)))));
    }

    private static int run(ModernContentBridge content, CommandContext<CommandSourceStack> context) {
        String line = StringArgumentType.getString(context, "command");
        int result;
        List<String> said;
        try (LegacyBlockLogic.ChatCapture chat = new LegacyBlockLogic.ChatCapture()) {
            result = content.withApiClientPlayer(player -> execute(player, line));
            said = chat.messages();
        } catch (Exception failure) {
            context.getSource().m_81352_(Component.m_237113_("Original command failed: " + failure));
            return 0;
        }
        said.forEach(message -> context.getSource().m_288197_(() -> Component.m_237113_(message), false));
        // The handler answers 0, and says nothing, for a line that names none of its commands.
        if (result == 0 && said.isEmpty()) context.getSource().m_81352_(Component.m_237113_("No original client command ran: " + line));
        return result;
    }

    /** Runs the line with Forge's client command handler; its result is the command's success count. */
    private static int execute(Object player, String line) {
        try {
            ClassLoader loader = player.getClass().getClassLoader();
            Object handler = loader.loadClass("net.minecraftforge.client.ClientCommandHandler").getField("instance").get(null);
            Object count = loader.loadClass("net.minecraft.command.ICommandManager")
                    .getMethod("func_71556_a", loader.loadClass("net.minecraft.command.ICommandSender"), String.class)
                    .invoke(handler, player, line);
            return (Integer) count;
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot reach the original client command handler", failure);
        }
    }
}
