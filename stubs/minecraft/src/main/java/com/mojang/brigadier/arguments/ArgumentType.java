// Stand-in for Mojang's brigadier ArgumentType: reads one word of a command line as a value.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(String word) throws CommandSyntaxException;

    /** Whether the argument takes the rest of the line rather than one word. */
    default boolean greedy() { return false; }
}
