// Stand-in for Forge's RecipesUpdatedEvent, with the members the mod calls.
package net.minecraftforge.client.event;

public class RecipesUpdatedEvent {
}
