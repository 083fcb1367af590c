// Stand-in for Forge's FMLEnvironment, with the members the mod calls.
package net.minecraftforge.fml.loading;

public class FMLEnvironment {
}
