// Stand-in for Minecraft's SoundSource, with the members the mod calls.
package net.minecraft.sounds;

public enum SoundSource {
}
