// Stand-in for Minecraft's InteractionHand, with the members the mod calls.
package net.minecraft.world;

public enum InteractionHand {
}
