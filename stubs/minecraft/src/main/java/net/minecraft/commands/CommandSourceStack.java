// Stand-in for Minecraft's CommandSourceStack: who runs a command, with what permission, and where its answers go.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final int permissionLevel;
    private final ServerPlayer player;
    private final Consumer<String> feedback;
    private final Consumer<String> failures;

    /** A source for the given player (null for the console); answers go to feedback, failures to failures. */
    public CommandSourceStack(int permissionLevel, ServerPlayer player, Consumer<String> feedback, Consumer<String> failures) {
        this.permissionLevel = permissionLevel;
        this.player = player;
        this.feedback = feedback;
        this.failures = failures;
    }

    /** The same source with the given permission level. */
    public CommandSourceStack m_81325_(int level) {
        return new CommandSourceStack(level, player, feedback, failures);
    }

    /** Whether the source has at least the given permission level. */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** Sends a failure message. */
    public void m_81352_(Component message) {
        failures.accept(message.getString());
    }

    /** Sends a success message; the stand-in has no other operators to tell. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        feedback.accept(message.get().getString());
    }

    /** The player running the command. */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

}
