// Stand-in for Minecraft's RegistryAccess, with the members the mod calls.
package net.minecraft.core;

public class RegistryAccess {
}
