// Stand-in for Forge's PacketDistributor, with the members the mod calls.
package net.minecraftforge.network;

public class PacketDistributor {
}
