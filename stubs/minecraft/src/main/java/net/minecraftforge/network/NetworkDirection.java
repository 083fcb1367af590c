// Stand-in for Forge's NetworkDirection, with the members the mod calls.
package net.minecraftforge.network;

public enum NetworkDirection {
}
