// Stand-in for Forge's EntityEvent, with the members the mod calls.
package net.minecraftforge.event.entity;

public class EntityEvent {
}
