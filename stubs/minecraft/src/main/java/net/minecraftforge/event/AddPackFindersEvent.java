// Stand-in for Forge's AddPackFindersEvent, with the members the mod calls.
package net.minecraftforge.event;

public class AddPackFindersEvent {
}
