// Stand-in for Forge's PlayLevelSoundEvent, with the members the mod calls.
package net.minecraftforge.event;

public class PlayLevelSoundEvent {
}
