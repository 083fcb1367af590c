// Stand-in for Forge's ChunkEvent, with the members the mod calls.
package net.minecraftforge.event.level;

public class ChunkEvent {
}
