// Stand-in for Forge's ForgeHooks, with the members the mod calls.
package net.minecraftforge.common;

public class ForgeHooks {
}
