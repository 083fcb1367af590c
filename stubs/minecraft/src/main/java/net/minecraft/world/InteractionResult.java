// Stand-in for Minecraft's InteractionResult, with the members the mod calls.
package net.minecraft.world;

public enum InteractionResult {
}
