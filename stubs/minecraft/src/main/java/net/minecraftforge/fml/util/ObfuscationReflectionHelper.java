// Stand-in for Forge's ObfuscationReflectionHelper, with the members the mod calls.
package net.minecraftforge.fml.util;

public class ObfuscationReflectionHelper {
}
