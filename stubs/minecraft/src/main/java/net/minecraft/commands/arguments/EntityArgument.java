// Stand-in for Minecraft's EntityArgument: a player argument; the stand-in knows only the player running the command.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<String> {
    private EntityArgument() {}

    /** One player. */
    public static EntityArgument m_91466_() {
        return new EntityArgument();
    }

    @Override public String parse(String word) {
        return word;
    }

    /** The player the argument names: the selector @s or @p names the source's own player. */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String target = context.getArgument(name, String.class);
        if (target.equals("@s") || target.equals("@p")) return context.getSource().m_81375_();
        throw new CommandSyntaxException("No player was found: " + target);
    }
}
