// Stand-in for Forge's ForgeRegistries, with the members the mod calls.
package net.minecraftforge.registries;

public class ForgeRegistries {
}
