// Stand-in for Minecraft's Commands: the builders of server command nodes.
package net.minecraft.commands;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

public class Commands {
    private final com.mojang.brigadier.CommandDispatcher<CommandSourceStack> dispatcher = new com.mojang.brigadier.CommandDispatcher<>();

    /** A server's command set; mods add their commands when it is made. */
    public Commands() {
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.RegisterCommandsEvent(dispatcher));
    }

    public com.mojang.brigadier.CommandDispatcher<CommandSourceStack> m_82094_() { return dispatcher; }

    /** Runs a command line, with or without its leading slash; a failure goes to the source and gives 0. */
    public int m_230957_(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(line, source);
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException failure) {
            source.m_81352_(net.minecraft.network.chat.Component.m_237113_(failure.getMessage()));
            return 0;
        }
    }

    /** A literal node. */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    /** An argument node. */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }
}
