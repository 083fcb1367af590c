// Stand-in for Minecraft's SoundEvent, with the members the mod calls.
package net.minecraft.sounds;

public class SoundEvent {
}
