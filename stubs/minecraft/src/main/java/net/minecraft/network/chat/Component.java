// Stand-in for Minecraft's Component, with the members the mod calls.
package net.minecraft.network.chat;

public interface Component {
}
