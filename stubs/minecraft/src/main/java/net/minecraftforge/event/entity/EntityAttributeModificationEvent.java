// Stand-in for Forge's EntityAttributeModificationEvent, with the members the mod calls.
package net.minecraftforge.event.entity;

public class EntityAttributeModificationEvent {
}
