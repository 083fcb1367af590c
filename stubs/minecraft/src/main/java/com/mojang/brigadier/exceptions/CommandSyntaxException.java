// Stand-in for Mojang's CommandSyntaxException, with the members the mod calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}
