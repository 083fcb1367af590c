// Stand-in for Minecraft's InteractionResultHolder, with the members the mod calls.
package net.minecraft.world;

public class InteractionResultHolder<T> {
}
