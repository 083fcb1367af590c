// Stand-in for Forge's NetworkHooks, with the members the mod calls.
package net.minecraftforge.network;

public class NetworkHooks {
}
