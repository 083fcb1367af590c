// Stand-in for Forge's FMLPaths, with the members the mod calls.
package net.minecraftforge.fml.loading;

public class FMLPaths {
}
