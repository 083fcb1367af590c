// Stand-in for Mojang's CommandSyntaxException: input that a command or parser could not read.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) { super(message); }
}
