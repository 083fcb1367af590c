// Stand-in for Forge's ForgeRegistry, with the members the mod calls.
package net.minecraftforge.registries;

public class ForgeRegistry<V> {
}
