// Stand-in for Minecraft's SoundEvents, with the members the mod calls.
package net.minecraft.sounds;

public class SoundEvents {
}
