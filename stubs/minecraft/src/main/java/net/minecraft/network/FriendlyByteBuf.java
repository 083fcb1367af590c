// Stand-in for Minecraft's FriendlyByteBuf, with the members the mod calls.
package net.minecraft.network;

public class FriendlyByteBuf {
}
