// Stand-in for Forge's MissingMappingsEvent, with the members the mod calls.
package net.minecraftforge.registries;

public class MissingMappingsEvent {
}
