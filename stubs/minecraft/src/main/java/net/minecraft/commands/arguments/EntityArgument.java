// Stand-in for Minecraft's EntityArgument: a player argument, by name or as @s/@p for the player running the command.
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

    /** The player the argument names: @s or @p is the source's own player, a name is looked up on its server. */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String target = context.getArgument(name, String.class);
        ServerPlayer self = context.getSource().m_81375_();
        if (target.equals("@s") || target.equals("@p")) return self;
        for (ServerPlayer player : self.f_8924_.m_6846_().m_11314_()) {
            if (player.m_36316_().getName().equals(target)) return player;
        }
        throw new CommandSyntaxException("No player was found: " + target);
    }
}
