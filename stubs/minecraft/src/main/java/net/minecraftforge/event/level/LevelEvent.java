// Stand-in for Forge's LevelEvent, with the members the mod calls.
package net.minecraftforge.event.level;

public class LevelEvent {
}
