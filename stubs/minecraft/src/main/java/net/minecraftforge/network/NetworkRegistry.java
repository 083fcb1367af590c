// Stand-in for Forge's NetworkRegistry, with the members the mod calls.
package net.minecraftforge.network;

public class NetworkRegistry {
}
