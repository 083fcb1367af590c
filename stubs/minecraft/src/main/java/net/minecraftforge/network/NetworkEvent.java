// Stand-in for Forge's NetworkEvent, with the members the mod calls.
package net.minecraftforge.network;

public class NetworkEvent {
}
