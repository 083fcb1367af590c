// Stand-in for Forge's RegistryManager, with the members the mod calls.
package net.minecraftforge.registries;

public class RegistryManager {
}
