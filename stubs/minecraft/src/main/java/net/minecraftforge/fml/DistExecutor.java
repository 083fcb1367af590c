// Stand-in for Forge's DistExecutor, with the members the mod calls.
package net.minecraftforge.fml;

public class DistExecutor {
}
