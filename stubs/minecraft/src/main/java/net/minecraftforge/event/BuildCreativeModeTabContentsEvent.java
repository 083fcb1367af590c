// Stand-in for Forge's BuildCreativeModeTabContentsEvent, with the members the mod calls.
package net.minecraftforge.event;

public class BuildCreativeModeTabContentsEvent {
}
