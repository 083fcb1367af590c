// Stand-in for Forge's AttachCapabilitiesEvent, with the members the mod calls.
package net.minecraftforge.event;

public class AttachCapabilitiesEvent<T> {
}
