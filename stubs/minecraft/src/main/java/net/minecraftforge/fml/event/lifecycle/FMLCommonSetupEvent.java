// Stand-in for Forge's FMLCommonSetupEvent, with the members the mod calls.
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent {
}
