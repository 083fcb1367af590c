// Stand-in for Forge's EntityJoinLevelEvent, with the members the mod calls.
package net.minecraftforge.event.entity;

public class EntityJoinLevelEvent {
}
